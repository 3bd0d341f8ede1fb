package com.ElriBex.Redvelvet;

/**
 * The dashboard's list position, kept while another screen is shown.
 */
final class ListState {
	static boolean pending;
	static int position;
}
