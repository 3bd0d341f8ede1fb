/*
 * Holds a card's data binding so onBindViewHolder can fill it; the card's view is the binding's
 * root.
 */
package com.ElriBex.Redvelvet;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class DashboardViewHolder extends RecyclerView.ViewHolder {
	public final ViewDataBinding binding;

	public DashboardViewHolder(ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
