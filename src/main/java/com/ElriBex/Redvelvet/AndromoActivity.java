package com.ElriBex.Redvelvet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Locale;

/**
 * Base of the app's screens: sets the content, makes the toolbar the action bar, adds the share
 * item and leads Up to the dashboard.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;
	/**
	 * Shared element transitions exist from Lollipop on.
	 */
	protected boolean transitionsEnabled;

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Called with the toolbar's colour, or -1 when it has none.
	 */
	protected void onToolbarSwatchReady(int color, int swatchIndex) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean isShareActionEnabled() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			onToolbarSwatchReady((toolbar.getBackground() instanceof ColorDrawable) ?
					((ColorDrawable) toolbar.getBackground()).getColor() : -1, 0);
		}

		TypedValue statusBarColor = new TypedValue();
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				getTheme().resolveAttribute(R.attr.colorPrimaryDark, statusBarColor, true)) {
			getWindow().setStatusBarColor(statusBarColor.data);
		}
	}

	protected void setToolbarTitle(int titleId) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/**
	 * Adds the share item when addShare is set and the screen enables sharing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShare) {
		if (addShare && isShareActionEnabled()) {
			menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share)
					.setIcon(R.drawable.ic_share_black_24dp)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				startActivity(Dashboard_000.createIntent(this));
				return true;

			case R.id.share:
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
				startActivity(sendIntent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Tells whether the app's theme belongs to a family, such as "material", by its style name.
	 */
	public static class ThemeHelper {
		public boolean usesTheme(Context context, String family) {
			int theme = context.getApplicationInfo().theme;
			return theme != 0 && context.getResources().getResourceEntryName(theme)
					.toLowerCase(Locale.US).contains(family);
		}
	}

	/**
	 * A screen can go Up to the dashboard when the app uses the theme family and the dashboard
	 * lists the screen.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String family) {
			return new ThemeHelper().usesTheme(activity, family) &&
					Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}
}
