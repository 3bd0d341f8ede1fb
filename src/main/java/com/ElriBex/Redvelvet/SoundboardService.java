package com.ElriBex.Redvelvet;

/**
 * The audio service of the soundboard screen: AudioService under actions of its own. START, the
 * action of the screen's bind intent, does nothing more.
 */
public class SoundboardService extends AudioService {
	@Override
	protected String getActionPrefix() {
		return "com.ElriBex.Redvelvet.soundboard.action.";
	}
}
