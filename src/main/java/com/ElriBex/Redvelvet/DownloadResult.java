package com.ElriBex.Redvelvet;

/**
 * What a track info fetch found: a stream server's status, or the title a track gives itself.
 */
public class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult();

	/**
	 * 1 while the stream is on air, 0 when it is off.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String streamTitle = "";

	/**
	 * @return the title of what plays, or "" when there is none
	 */
	public String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * @return the one result that holds nothing
	 */
	public static DownloadResult empty() {
		return EMPTY;
	}
}
