/*
 * Builds one card per class name from the provider. Each card is titled with its activity's label
 * and the icon resource, or the bare class name when the activity can't be resolved. Card image
 * height follows the grid's column width and the given aspect ratio. Taps go to the click
 * listener, which here is the same object as the provider.
 */
package com.ElriBex.Redvelvet;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ElriBex.Redvelvet.databinding.DashboardItemBinding;

/**
 * One card per activity that the provider names, showing the title and image that the manifest
 * gives the activity.
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardViewHolder> {
	private final Context context;
	private final DashboardItemClickListener clickListener;
	private final DashboardBindingProvider bindingProvider;
	private final String[] classNames;
	private final int ratioWidth;
	private final int ratioHeight;

	/**
	 * @param aspectRatio width and height of the card images, such as "16:9"
	 */
	public <T extends DashboardItemClickListener & DashboardBindingProvider> DashboardAdapter(
			Context context, T activity, String aspectRatio) {
		this.context = context;
		this.clickListener = activity;
		this.bindingProvider = activity;
		this.classNames = activity.getClassNamesArray(context);
		// "16:9" gives 16 and 9. A string without a colon or with a non-number throws.
		String[] ratio = aspectRatio.split(":");
		ratioWidth = Integer.parseInt(ratio[0]);
		ratioHeight = Integer.parseInt(ratio[1]);
		// Ids are positions, which stay stable because classNames does not change.
		setHasStableIds(true);
	}

	@Override
	public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		final DashboardViewHolder holder = new DashboardViewHolder(binding);
		// Column width is parent width over span count; 1080 px over 3 columns gives 360, and at
		// 16:9 the height is 360 * 9 / 16 = 202 with integer division.
		int cardWidth = parent.getWidth() / ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
		binding.image.getLayoutParams().height = cardWidth * ratioHeight / ratioWidth;
		binding.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The holder is passed, so the listener can find the tapped position.
				clickListener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(DashboardViewHolder holder, int position) {
		// When the activity can't be resolved, the class name is shown with icon 0.
		ActivityInfo info = ActivityResolver.getActivityInfo(context, classNames[position]);
		PackageManager packageManager = context.getPackageManager();
		bindingProvider.getItemBindingUtils().bind(holder.binding,
				(info != null) ? info.loadLabel(packageManager) : classNames[position],
				(info != null) ? info.getIconResource() : 0);
	}

	@Override
	public int getItemCount() {
		return classNames.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
