package com.ElriBex.Redvelvet;

/**
 * What a track info fetch found for a track: its description, what it tells of itself, and the
 * track still waiting for its info ("" when none).
 */
final class TrackInfo {
	String description;
	String shoutcast;
	String pendingItem;
}
