/*
 * The one player kind, which PodcastPreferences.getPlayerType always returns.
 */
package com.ElriBex.Redvelvet;

public enum PlayerType {
	STREAM
}
