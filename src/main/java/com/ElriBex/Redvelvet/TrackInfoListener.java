package com.ElriBex.Redvelvet;

/**
 * Receives what a track info fetch found.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
