package com.ElriBex.Redvelvet;

import android.content.Context;

/**
 * Gives the dashboard's items: the activities they open and how a card is filled.
 */
public interface DashboardBindingProvider {
	String[] getClassNamesArray(Context context);

	ItemBindingUtils getItemBindingUtils();
}
