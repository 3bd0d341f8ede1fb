/*
 * Called by DashboardAdapter with a tapped card's view and its holder.
 */
package com.ElriBex.Redvelvet;

import android.view.View;

public interface DashboardItemClickListener {
	void onItemClick(View view, DashboardViewHolder holder);
}
