/*
 * Shows a playlist in a RecyclerView, plays its tracks through a bound audio service, and shows a
 * dialog of track info. onCreate asks the playlist manager service to load PLAYLIST_FILE, and the
 * local broadcast that comes back either starts expandPlaylist or hands the current playlist to
 * the adapter. Row taps and player buttons send action intents to the service once it is
 * connected. The track info menu item shows a progress dialog and starts fetchTrackInfo. Each
 * completion path removes that dialog, and all but FetchFailed fill the shared trackInfo fields
 * that onPrepareDialog then renders.
 */
package com.ElriBex.Redvelvet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen: lists its playlist, plays a track on the audio service, and shows what a
 * track or its stream server tells of it.
 */
public class Audioplayer_1607001217_d5121e45e2 extends AndromoActivity
		implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Used as the context menu group id, so onContextItemSelected can tell its own item apart; the
	 * item id carries the track index.
	 */
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * The file the manager is asked to load, and to save the expanded playlist under.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1607001217_d5121e45e2_playlist.json";
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The sections of the track info dialog: heading, line and text of each.
	 */
	private static final int[][] TRACK_INFO_SECTIONS = {
			{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
			{R.id.album_heading, R.id.album_line, R.id.album_text},
			{R.id.year_heading, R.id.year_line, R.id.year_text},
			{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
			{R.id.description_heading, R.id.description_line, R.id.description_text}};

	/**
	 * The last page that a stream server's status could not be read from, or its error.
	 */
	String lastStatusFailure;
	/**
	 * The uri of the track whose info is being fetched, or "".
	 */
	String pendingTrackItem = "";
	/**
	 * The uri that the running fetch reads, or "".
	 */
	String trackInfoTask = "";
	/**
	 * The status page of a stream that told nothing; it is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Texts of the info dialog, set by the completion paths before showDialog and read by
	 * onPrepareDialog; a null or empty text hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Restored by onPrepareDialog; every path that shows the dialog sets it to 0 first.
	 */
	int trackInfoScrollY;
	/**
	 * Set when the info dialog is shown, and cleared by its OK button.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info was asked for.
	 */
	private AudioItem trackInfoItem;
	/**
	 * The running local or remote loader; set to null when a result is handled.
	 */
	private TrackInfoTask trackInfoLoader;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills nothing while it is null.
	 */
	private View trackInfoView;
	/**
	 * Built on the thread that creates the activity; results from other threads are posted to it.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;
	private boolean serviceBound;
	private LocalBroadcastManager localBroadcastManager;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The cast relies on the service returning a ServiceBinder, whose reference holds the
			// service.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; onStop reads it to decide whether to unbind.
			serviceBound = false;
		}
	};

	/**
	 * Fills the list once the manager has loaded or expanded the playlist; a playlist that is not
	 * saved yet is expanded from the track arrays and saved.
	 */
	private BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// NOT_LOADED means there is no saved playlist, so one is built from resources; LOADED
			// and EXPANDED both reach the else branch.
			if (Audioplayer_1607001217_d5121e45e2_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (Audioplayer_1607001217_d5121e45e2_PlaylistManager.getCurrentPlaylist() != null) {
				playlist = Audioplayer_1607001217_d5121e45e2_PlaylistManager.getCurrentPlaylist();
				((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1607001217_d5121e45e2_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts with no playlist and is filled once the manager broadcasts.
		recyclerView.setAdapter(new AudioListAdapter(this, this, this, null,
				R.layout.audio_list_row_audioplayer_1607001217_d5121e45e2));
		// The answer comes back as a local broadcast to the receiver that onStart registers.
		startService(Audioplayer_1607001217_d5121e45e2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding is asynchronous, so audioService stays null until onServiceConnected runs, and
		// onItemClick and onClick return early until then.
		bindService(new Intent("com.ElriBex.Redvelvet.soundboard.action.START", null, this, SoundboardService.class),
				audioServiceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(Audioplayer_1607001217_d5121e45e2_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1607001217_d5121e45e2_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1607001217_d5121e45e2_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered only between onStart and onStop, so broadcasts sent while the screen is
		// stopped are not received.
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		if (serviceBound) {
			unbindService(audioServiceConnection);
			// Reset so that a later onStop does not unbind a second time.
			serviceBound = false;
		}
	}

	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audioplayer_1607001217_d5121e45e2/playlist_1";
		// The built playlist becomes current before the expand request is sent.
		Audioplayer_1607001217_d5121e45e2_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent expandIntent = new Intent(Audioplayer_1607001217_d5121e45e2_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1607001217_d5121e45e2_PlaylistManager.class);
		expandIntent.putExtra(Audioplayer_1607001217_d5121e45e2_PlaylistManager.EXTRA_KEY_FILES_RESOURCE_ID,
				R.array.Audioplayer_1607001217_d5121e45e2_track_files);
		expandIntent.putExtra(Audioplayer_1607001217_d5121e45e2_PlaylistManager.EXTRA_KEY_TITLES_RESOURCE_ID,
				R.array.Audioplayer_1607001217_d5121e45e2_track_titles);
		expandIntent.putExtra(Audioplayer_1607001217_d5121e45e2_PlaylistManager.EXTRA_KEY_DESCRIPTIONS_RESOURCE_ID,
				R.array.Audioplayer_1607001217_d5121e45e2_track_descriptions);
		expandIntent.putExtra(Audioplayer_1607001217_d5121e45e2_PlaylistManager.EXTRA_KEY_TRACK_TYPES_RESOURCE_ID,
				R.array.Audioplayer_1607001217_d5121e45e2_track_types);
		expandIntent.putExtra(Audioplayer_1607001217_d5121e45e2_PlaylistManager.EXTRA_KEY_FILENAME, PLAYLIST_FILE);
		// The extras name the four resource arrays and the file, with the save flag set so the
		// expanded playlist is written under PLAYLIST_FILE.
		expandIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	@Override
	public void onItemClick(int index) {
		// A tap is ignored before the playlist has arrived, before the service is connected, or
		// for an index out of range.
		if (playlist == null || audioService == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The current index is set before the playlist goes to the service, and the intent carries
		// the same index.
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
				.putExtra("com.ElriBex.Redvelvet.extra.TRACK_INDEX", index));
		// Every row is redrawn, so the adapter can show the new current track.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * The player buttons of the layout act on the audio service.
	 */
	public void onClick(View button) {
		if (audioService == null) {
			return;
		}
		switch (button.getId()) {
			case R.id.play:
				// getCurrentIndex may be negative when no track is chosen, and Math.max turns -1
				// into 0. With no playlist, 0 is passed and onItemClick ignores it.
				onItemClick((playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
				break;

			case R.id.pause:
				// Pause, stop, previous and next only send the service's action to its own class.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;

			case R.id.stop:
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			case R.id.prev:
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				break;

			case R.id.next:
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			contextMenu.setHeaderTitle(playlist.getItem(itemIndex).title);
			// The group marks the entry as track info, and the item id is the track's index.
			contextMenu.add(MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getGroupId() != MENU_TRACK_INFO || playlist == null || !playlist.isValidIndex(menuItem.getItemId())) {
			// Other groups, or an index the playlist no longer has, go to the default handling.
			return super.onContextItemSelected(menuItem);
		}
		trackInfoItem = playlist.getItem(menuItem.getItemId());
		// The progress dialog is shown before the fetch starts, and every completion path removes
		// it.
		showDialog(DIALOG_PROGRESS);
		fetchTrackInfo(trackInfoItem);
		return true;
	}

	/**
	 * A stream's server page is read by a Downloader; another track tells its own title through a
	 * track loader. A stream whose page told nothing before has nothing to fetch.
	 */
	private void fetchTrackInfo(final AudioItem item) {
		// Marks which track is being fetched; the completion paths clear it.
		pendingTrackItem = item.uri;
		if (item.type.isLiveStream()) {
			if (item.html == null || item.html.equals(lastBadHtml)) {
				// A stream with no status page, or with the page that last told nothing, skips the
				// download. The result is posted, so the dialog opens after this call returns.
				handler.post(new NothingToFetch(this, item));
			} else {
				trackInfoTask = item.html;
				// The listener passes this item along, so the result is shown for the track that
				// was asked for.
				new Downloader(new StreamInfoListener(this, item)).start(item.html);
			}
			return;
		}

		final TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
		TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
			@Override
			public final void onFinish(TrackInfoTask task, DownloadResult result) {
				// For a file, the description comes from the item and the stream title from the
				// loaded result.
				TrackInfo info = new TrackInfo();
				info.description = item.description;
				info.shoutcast = result.getStreamTitle();
				// Empty, so that the listener clears pendingTrackItem.
				info.pendingItem = "";
				listener.onTrackInfo(info);
			}
		};
		trackInfoTask = item.uri;
		if (item.isAsset()) {
			try {
				LocalTrackLoader loader = new LocalTrackLoader(callback);
				// Assets are opened as folder/uri, for example "music/a.mp3". An IOException posts
				// FetchFailed, which leaves pendingTrackItem and trackInfoTask as they are set
				// here.
				loader.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
				trackInfoLoader = loader;
			} catch (IOException e) {
				handler.post(new FetchFailed(this));
			}
		} else {
			RemoteTrackLoader loader = new RemoteTrackLoader(callback);
			loader.execute(item.uri);
			trackInfoLoader = loader;
		}
	}

	/**
	 * Shows what a stream's server told of the stream. StreamInfoListener calls this on the
	 * Downloader's thread, so the dialog is shown from the main thread. A page that told nothing is
	 * not read again.
	 */
	static void showStreamInfo(final Audioplayer_1607001217_d5121e45e2 activity, final AudioItem item,
			final DownloadResult result) {
		// Everything below runs on the handler's thread, so the dialogs are touched only from
		// there.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.removeDialog(DIALOG_PROGRESS);
				dropTrackInfoLoader(activity);
				activity.trackInfoYear = item.year;
				activity.trackInfoDescription = item.description;
				activity.trackInfoShoutcast = "";
				// Compared by reference to the empty result. When it matches, the page is kept in
				// lastBadHtml so fetchTrackInfo skips it next time, and the status section stays
				// empty and hidden.
				if (result == DownloadResult.empty()) {
					activity.lastBadHtml = item.html;
				} else {
					// A status of 0 reads as offline and any other as online. Five lines follow,
					// joined by newlines: status, current and unique listeners, peak, maximum,
					// bitrate.
					activity.trackInfoShoutcast = activity.getString((result.status == 0) ?
							R.string.metadata_status_offline : R.string.metadata_status_online) + "\n" +
							activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + "\n" +
							activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + "\n" +
							activity.getString(R.string.metadata_max_listeners, result.maxListeners) + "\n" +
							activity.getString(R.string.metadata_bitrate, result.bitrate);
				}
				activity.pendingTrackItem = "";
				activity.trackInfoTask = "";
				// Names come from trackInfoItem, the track chosen in the menu, not from the item
				// passed in.
				takeTrackInfoNames(activity);
				if (result.getStreamTitle().length() > 0) {
					// The stream title goes below the name after a blank line; title "Radio" with
					// stream title "Song" gives "Radio\n\nSong".
					activity.trackInfoTitle += "\n\n" + result.getStreamTitle();
				}
				activity.showingTrackInfo = true;
				resetTrackInfoScroll(activity);
				activity.showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * Takes the title, artist and album of the chosen track.
	 */
	static void takeTrackInfoNames(Audioplayer_1607001217_d5121e45e2 activity) {
		// trackInfoItem must be set first; onContextItemSelected does this before any fetch
		// starts.
		activity.trackInfoTitle = activity.trackInfoItem.title;
		activity.trackInfoArtist = activity.trackInfoItem.artist;
		activity.trackInfoAlbum = activity.trackInfoItem.album;
	}

	/**
	 * Drops the finished fetch.
	 */
	static void dropTrackInfoLoader(Audioplayer_1607001217_d5121e45e2 activity) {
		activity.trackInfoLoader = null;
	}

	/**
	 * Shows the info from its top.
	 */
	static void resetTrackInfoScroll(Audioplayer_1607001217_d5121e45e2 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Listener bound to one AudioItem. The result goes back to the outer activity together with
	 * that item.
	 */
	static final class StreamInfoListener implements Downloader.DownloadListener {
		final Audioplayer_1607001217_d5121e45e2 activity;
		final AudioItem item;

		StreamInfoListener(Audioplayer_1607001217_d5121e45e2 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result) {
			showStreamInfo(activity, item, result);
		}

		@Override
		public final void onStatus(String data, int code) {
			// Only a page that could not be read, or could not be fetched, records data in
			// lastStatusFailure. Every other code is ignored.
			if (code == Downloader.STATUS_UNREADABLE || code == Downloader.STATUS_UNREACHABLE)
				activity.lastStatusFailure = data;
		}

	}

	/**
	 * Handles the loaded info of a file track; null info empties description, status and pending
	 * item.
	 */
	static final class TrackInfoLoadedListener implements TrackInfoListener {
		final Audioplayer_1607001217_d5121e45e2 activity;
		final AudioItem item;

		TrackInfoLoadedListener(Audioplayer_1607001217_d5121e45e2 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			activity.removeDialog(DIALOG_PROGRESS);
			dropTrackInfoLoader(activity);
			activity.trackInfoYear = item.year;
			if (info != null) {
				activity.trackInfoDescription = info.description;
				activity.trackInfoShoutcast = info.shoutcast;
				activity.pendingTrackItem = info.pendingItem;
			} else {
				activity.trackInfoDescription = "";
				activity.trackInfoShoutcast = "";
				activity.pendingTrackItem = "";
			}
			// Cleared on both paths, whatever info returned.
			activity.trackInfoTask = "";
			// lastBadHtml takes this item's page here too, which is null for an item that has
			// none.
			activity.lastBadHtml = item.html;
			takeTrackInfoNames(activity);
			activity.showingTrackInfo = true;
			resetTrackInfoScroll(activity);
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Opens the dialog with only the track's names and year, with no fetch done.
	 */
	static final class NothingToFetch implements Runnable {
		final Audioplayer_1607001217_d5121e45e2 activity;
		final AudioItem item;

		@Override
		final public void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			dropTrackInfoLoader(activity);
			resetTrackInfoScroll(activity);
			activity.trackInfoYear = item.year;
			activity.trackInfoDescription = "";
			activity.trackInfoShoutcast = "";
			activity.pendingTrackItem = "";
			activity.trackInfoTask = "";
			activity.lastBadHtml = item.html;
			takeTrackInfoNames(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		NothingToFetch(Audioplayer_1607001217_d5121e45e2 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Removes the progress dialog and shows a toast; the info dialog is not opened and the
	 * trackInfo fields are left as they were.
	 */
	static final class FetchFailed implements Runnable {
		final Audioplayer_1607001217_d5121e45e2 activity;

		@Override
		final public void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		FetchFailed(Audioplayer_1607001217_d5121e45e2 activity) {
			this.activity = activity;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Managed dialogs are created once per id and reused until removeDialog. Since the
			// progress dialog is removed after each fetch, it is built anew each time.
			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				return progress;

			case DIALOG_TRACK_INFO:
				// Kept in a field because onPrepareDialog fills this view each time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Runs only for OK; cancelling with back does not run it.
								showingTrackInfo = false;
							}
						})
						.create();

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Shows each section of the track info that has a text, with its heading and line.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != DIALOG_TRACK_INFO || trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				(trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
		// The order must match the rows of TRACK_INFO_SECTIONS, and index 2 of each row is the
		// text view.
		String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		for (int i = 0; i < texts.length; i++) {
			// A year of "" hides that section's heading, line and text.
			boolean shown = texts[i] != null && texts[i].length() > 0;
			for (int viewId : TRACK_INFO_SECTIONS[i]) {
				trackInfoView.findViewById(viewId).setVisibility(shown ? View.VISIBLE : View.GONE);
			}
			((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2])).setText(shown ? texts[i] : "");
		}
		((ScrollView) trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, trackInfoScrollY);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1607001217_d5121e45e2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are named in a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
