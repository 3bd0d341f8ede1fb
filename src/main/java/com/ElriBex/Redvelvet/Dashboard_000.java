package com.ElriBex.Redvelvet;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ElriBex.Redvelvet.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages the behaviour of the dashboard activity.
 */
public class Dashboard_000 extends DashboardActivity implements DashboardItemClickListener, DashboardBindingProvider {
	/**
	 * Because this is always true, isParentReachable always returns false for this activity.
	 */
	private static final boolean rootDashboard = true;
	private boolean showAds = true;
	private boolean bindingEnabled = true;
	private static ItemBindingUtilsImpl itemBindingUtils = null;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		// If a dashboard already exists in the task, the activities above it are finished and it
		// comes to the front, so a second copy is never stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Walks the tree depth-first, clearing each background's callback so the drawable no longer
	 * references its view. Children are visited before removeAllViews, because removing first
	 * would make getChildCount zero and skip them. A null view is ignored.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Creates the adapter for the dashboard items.
	 */
	@Override
	protected DashboardAdapter createAdapter() {
		return new DashboardAdapter(this, this, "16:9");
	}

	/**
	 * Returns the name of the activity used for analytics.
	 *
	 * @return		The activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	/**
	 * Returns the type of the activity used for analytics.
	 *
	 * @return		Type of the activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	/**
	 * Returns the resource Id of the background image of the activity.
	 *
	 * @return		Resource Id of the image.
	 */
	@Override
	protected int getBackgroundImageDrawableId() {
		// Zero is never a valid resource id, which agrees with getBackgroundImageEnabled returning
		// false.
		return 0;
	}

	/**
	 * Returns if a background image is enabled in the activity.
	 *
	 * @return		True if enabled, else false.
	 */
	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	/**
	 * Returns the given binding as a dashboard item binding.
	 *
	 * @return		The dashboard item binding.
	 */
	public DashboardItemBinding getBinding(ViewDataBinding binding) {
		// Throws ClassCastException if the binding is of another type; null passes through as
		// null.
		return DashboardItemBinding.class.cast(binding);
	}

	/**
	 * Returns class names for the sub-activities in the dashboard.
	 *
	 * @param	context		The context in use.
	 *
	 * @return		List of class names of the sub-activities corresponding to every dashboard item.
	 */
	@Override
	public String[] getClassNamesArray(Context context) {
		// The array order must match the item positions, because onItemClick indexes it by adapter
		// position.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the decoration size for the divider.
	 *
	 * @return		The decoration size.
	 */
	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}

	/**
	 * Returns the decoration type for the divider.
	 *
	 * @return		The decoration type.
	 */
	@Override
	protected int getDecorationType() {
		return 1;
	}

	/**
	 * Returns whether the custom window colors should be applied automatically.
	 *
	 * @return		True if applied automatically, else false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	/**
	 * Returns the binding class of the item layout used in the activity.
	 *
	 * @return		Class object of the item binding.
	 */
	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created once and then shared by every instance through the static field.
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtilsImpl();
		}
		return itemBindingUtils;
	}

	/**
	 * Returns the number of columns in the grid layout.
	 *
	 * @return		The number of columns.
	 */
	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	/**
	 * Returns if the grid should match the natural span size of the items.
	 *
	 * @return		True if enabled. False if disabled.
	 */
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	/**
	 * Returns the maximum span size of an item in the grid.
	 *
	 * @return		Maximum span size.
	 */
	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	/**
	 * Returns the maximum number of columns in landscape mode.
	 *
	 * @return  Maximum spans allowed in a grid.
	 */
	@Override
	protected int getLayoutMaxSpansLandscape() {
		// Portrait is fixed at 4 columns, since the minimum and portrait maximum are both 4.
		// Landscape may widen to 5.
		return 5;
	}

	/**
	 * Returns the maximum number of columns in portrait mode.
	 *
	 * @return  Maximum spans allowed in a grid.
	 */
	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	/**
	 * Returns the minimum span size of an item in the grid.
	 *
	 * @return		Minimum span size.
	 */
	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	/**
	 * Returns the minimum number of columns.
	 *
	 * @return  	Minimum spans required in a grid.
	 */
	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	/**
	 * Returns the layout style used in the activity.
	 *
	 * @return		Layout style.
	 */
	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	/**
	 * Returns the class names of the dashboard item activities.
	 *
	 * @return		List of class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns if ads should be shown on the dashboard.
	 *
	 * @return		True if ads are shown, false otherwise.
	 */
	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	/**
	 * Returns if this is a detail activity.
	 *
	 * @return		True if flag is set, else false.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns whether this activity is hidden from the user.
	 *
	 * @return		True if flag is set, else false.
	 */
	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	/**
	 * Returns if the parent activity can be navigated to from this activity.
	 *
	 * @return	true if the parent is reachable, else false
	 */
	@Override
	protected boolean isParentReachable() {
		// A parent is reachable only from a non-root dashboard under a "material" theme, so the
		// root dashboard shows no up navigation.
		return !isRootDashboard() && themeHelper.usesTheme(this, "material");
	}

	/**
	 * Returns if this is the root dashboard.
	 *
	 * @return		True if flag is set, else false.
	 */
	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	/**
	 * Returns if share action is enabled in the activity.
	 *
	 * @return		True if enabled, else false.
	 */
	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	/**
	 * Returns if toolbar is enabled in the activity.
	 *
	 * @return		True if enabled, else false.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	/**
	 * Launches the activity of the clicked dashboard item.
	 *
	 * @param view				The view that was clicked.
	 * @param position			The adapter position of the item.
	 * @param id				The row id of the item that was clicked.
	 * @param binding			The binding object of the clicked item.
	 */
	public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
		getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		// No position (negative) and positions at or past the end of the class array launch
		// nothing and leave ListState untouched.
		if (position >= 0 && position < classes.length) {
			String targetClass = classes[position];
			Pair[] sharedElements = null;
			if (transitionsEnabled) {
				boolean noImageAppBar = true;
				boolean isCollapsingToolbar = false;
				int layoutRes = ActivityResolver.resolveAttribute(ActivityResolver.resolveActivity(this, targetClass), R.attr.app_bar_layout);
				// The target's app bar layout decides what the tapped item animates into. The
				// collapsing layouts mark a collapsing toolbar, and only the image variant clears
				// noImageAppBar. An unknown layout counts as a plain toolbar with an image.
				switch (layoutRes) {
					case R.layout.collapsing_app_bar_no_image:
						isCollapsingToolbar = true;
						break;
					case R.layout.collapsing_app_bar_with_image:
						isCollapsingToolbar = true;
						noImageAppBar = false;
						break;
					case R.layout.standard_app_bar_no_image:
						break;
					default:
						noImageAppBar = false;
						break;
				}
				final DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
				if (itemBinding.rootCard != null) {
					// The item id makes each card's transition names unique within the list, for
					// example "item_root_42".
					ViewCompat.setTransitionName(itemBinding.rootCard, "item_root_" + id);
				}
				if (itemBinding.image != null) {
					ViewCompat.setTransitionName(itemBinding.image, "item_image_" + id);
				}
				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navigationBar = findViewById(android.R.id.navigationBarBackground);
				// Create the transition participants required by the shared elements transition.
				List<Pair> transitionList = new ArrayList<>(8);
				if (itemBinding.image != null) {
					// The image becomes the target's "activity_image" only when it holds a real
					// picture, not a ColorDrawable, and the target's app bar shows an image. In
					// every other case it morphs into the target's "app_bar_layout".
					transitionList.add(Pair.create(itemBinding.image, ((!(itemBinding.image.getDrawable() instanceof ColorDrawable) && !noImageAppBar) ? "activity_image" : "app_bar_layout")));
				}
				if (itemBinding.title != null) {
					ViewCompat.setTransitionName(itemBinding.title, "item_title_" + id);
					// The title slides into a collapsing toolbar or a plain toolbar, matching what
					// the target uses.
					transitionList.add(Pair.create(itemBinding.title, (isCollapsingToolbar ? "collapsing_toolbar" : "toolbar")));
				}
				// The system bar backgrounds use the platform transition names so they are matched
				// as shared elements, not redrawn mid-transition.
				transitionList.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
				transitionList.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
				transitionList.add(Pair.create(toolbar, "toolbar"));

				targetClass = classes[position];
				sharedElements = transitionList.toArray(new Pair[transitionList.size()]);
			}
			ActivityLauncher.launch(this, targetClass, sharedElements);
			ListState.pending = false;
			ListState.position = 0;
		}
	}

	@Override
	public void onItemClick(View view, DashboardViewHolder holder) {
		// Uses the holder's current adapter position and item id, so the transition names match
		// those set on the card.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
}
