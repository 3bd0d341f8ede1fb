package com.ElriBex.Redvelvet;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Grid sizes taken from the display metrics.
 */
final class DisplayUtils {
	/**
	 * A grid adapts its columns to its width on large screens, whose shorter side is at least
	 * 600 dp.
	 */
	static boolean isAdaptiveGrid(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600;
	}

	/**
	 * The width in pixels that the grid's columns are chosen for: the display's shorter side, so
	 * that the cells keep their size when the display is turned.
	 */
	static int getPreferredGridWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
