/*
 * Lays out a subclass's items as a grid of cards in a RecyclerView. Each subclass gives the column
 * limits, spacing, background and adapter through the abstract getters, and onCreate applies them
 * once. onPause saves the first visible card into the static ListState, and onResume scrolls back
 * to it.
 */
package com.ElriBex.Redvelvet;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen that shows its items as a grid of cards.
 */
public abstract class DashboardActivity extends AndromoActivity {
	protected RecyclerView recyclerView;

	protected abstract DashboardAdapter createAdapter();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract boolean isHiddenActivity();

	protected abstract boolean isRootDashboard();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The requested columns, at least the minimum and at most the orientation's maximum.
		int maxSpans = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
				getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// Requested columns are raised to the minimum, then capped by the orientation's maximum.
		// For example, 2 requested with a minimum of 3 and a maximum of 4 gives 3. When the
		// minimum exceeds the maximum, the maximum wins.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this,
				Math.min(Math.max(getLayoutColumns(), getLayoutMinSpans()), maxSpans)));

		// Only type 1 adds spacing, the same on all four sides. The size is in dp, so 8 dp at
		// density 2 gives 16 px.
		if (getDecorationType() == 1) {
			final int spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					getDecorationSize(), getResources().getDisplayMetrics()));
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.set(spacing, spacing, spacing, spacing);
				}
			});
		}

		if (getBackgroundImageEnabled()) {
			recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
		}

		if (getShowAdsOnDashboard()) {
			AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

		// Set last: the adapter reads the layout manager's span count when it creates cards.
		recyclerView.setAdapter(createAdapter());
	}

	/**
	 * Keeps the first visible card, so the list comes back there.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// ListState is static, so one position is shared by every dashboard screen.
		ListState.position = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		ListState.pending = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ListState.pending) {
			// Scrolls once per pause; the flag is cleared so later resumes do not scroll again.
			recyclerView.scrollToPosition(ListState.position);
			ListState.pending = false;
		}
	}
}
