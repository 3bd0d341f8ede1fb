package com.ElriBex.Redvelvet;

import java.util.Locale;

final class TimeFormatter {
	/**
	 * @return ms as "m:ss", or as "h:mm:ss" from one hour on
	 */
	static String format(int ms) {
		int seconds = ms / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
