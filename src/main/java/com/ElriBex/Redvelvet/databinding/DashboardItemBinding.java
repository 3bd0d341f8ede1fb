/*
 * Holds the three views of one dashboard card, each looked up once by id when the card's layout is
 * inflated, so callers reach them as fields instead of searching the view tree again.
 */
package com.ElriBex.Redvelvet.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElriBex.Redvelvet.R;

/**
 * The views of one dashboard card (layout dashboard_item).
 */
public class DashboardItemBinding extends ViewDataBinding {
	public final View rootCard;
	public final ImageView image;
	public final TextView title;

	private DashboardItemBinding(View root) {
		super(root);
		rootCard = root.findViewById(R.id.root_card);
		image = (ImageView) root.findViewById(R.id.image);
		title = (TextView) root.findViewById(R.id.title);
	}

	/**
	 * With attachToParent true, LayoutInflater returns the parent rather than the inflated card,
	 * so the ids are then looked up under the parent.
	 */
	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
	}
}
