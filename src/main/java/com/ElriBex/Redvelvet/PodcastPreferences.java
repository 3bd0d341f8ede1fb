package com.ElriBex.Redvelvet;

import android.content.Context;

final class PodcastPreferences {
	/**
	 * The app's players stream what they play.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
