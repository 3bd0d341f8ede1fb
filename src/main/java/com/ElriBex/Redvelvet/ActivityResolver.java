package com.ElriBex.Redvelvet;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads what the manifest declares for the app's activities.
 */
final class ActivityResolver {
	/**
	 * @return the activity's manifest entry, or null when the manifest has none
	 */
	static ActivityInfo getActivityInfo(Context context, String className) {
		try {
			return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return a context themed with the activity's manifest theme, or context for an unknown class
	 */
	static Context resolveActivity(Context context, String className) {
		ActivityInfo info = getActivityInfo(context, className);
		return (info == null) ? context : new ContextThemeWrapper(context, info.getThemeResource());
	}

	/**
	 * @return the resource id that the context's theme gives attr, or 0
	 */
	static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}
}
