package com.ElriBex.Redvelvet;

import android.content.Context;

final class ThemeUtils {
	/**
	 * @return the app's theme
	 */
	static int getIndex(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * @return the app's title, which is the same under every theme
	 */
	static String getTitle(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}
}
