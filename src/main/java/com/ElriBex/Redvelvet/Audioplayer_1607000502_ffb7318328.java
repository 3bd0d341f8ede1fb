/*
 * Shows a list of audio tracks and plays them through a bound audio service, with a second bound
 * cache service for downloads. onCreate either builds the playlist straight from resource arrays
 * or asks the playlist manager service to load or expand it; the outcome comes back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new Playlist, syncs it into the audio
 * service and redraws the RecyclerView. onStart binds both services and registers three receivers,
 * and onStop unbinds and unregisters them, so service fields and receivers are live only between
 * those calls. Context-menu actions set a track as ringtone, notification or alarm sound after a
 * write-settings step and a storage-permission step, share it, download it or control playback,
 * while a managed progress dialog runs a background loader whose result fills a track-info dialog.
 * The playlist, audioService and audioCacheService fields are the state all these paths share.
 */
package com.ElriBex.Redvelvet;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshPlaylistView is given this activity three times, matching the two
 * adapter listener interfaces it implements, so row taps arrive in onItemClick and row context
 * menus are built in onCreateItemContextMenu; transport button taps arrive in onClick.
 */
public class Audioplayer_1607000502_ffb7318328 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs: showDialog and removeDialog take them, and onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission;
	 * onActivityResult matches it. It differs from the codes 1 to 3 used for the
	 * storage-permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static boolean autoStartEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable is its only use here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text given to setTrackTitle; saved under "StatusText" and shown again by onCreate after
	 * recreation.
	 */
	private String statusText;
	/**
	 * Set when audioServiceConnection connects and cleared only in onDestroy; most callers check
	 * it for null before use, and the cache task reads it from a background thread.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service connection until onStop unbinds or the service disconnects;
	 * onStop unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set on connection; when it is null the download, delete and queue paths fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created anew on every cache-service connection and cancelled in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Inflated once in onCreateDialog for the managed track-info dialog, then looked into by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text; set to 0 for new info, saved across recreation and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Together with the next five strings this holds the track-info dialog text; setTrackInfoText
	 * fills them, onPrepareDialog shows each non-empty one and onSaveInstanceState keeps them
	 * across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; onPrepareDialog reads it to start the loader, and it
	 * is saved as a parcelable under "GettingTrackInfo" so it survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running loader; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo once its callback arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri for which no fetch is started; isNewBadHtml compares against it. Volatile, so a
	 * value written on another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resource arrays need expanding by the playlist manager; decides the load
	 * path in onCreate, the save in onStop and the reload in onRestart, and is kept in saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not from a notification; makes track 0 start once both the
	 * service and the playlist are ready, then is cleared so it fires once.
	 */
	private boolean refreshOnStart;
	/**
	 * Set when the activity is retained for a configuration change and reset in onPause; while
	 * true, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu is not built yet or the item was removed;
	 * updateRefreshMenu and hideRefreshAction expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress request made before refreshMenuItem existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be open; its OK button and cancel clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCache cacheBindingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 means not read yet; onCreate fills it from ThemeUtils, and the share fallback text uses
	 * it.
	 */
	int themeIndex = -1;
	private int pendingWriteRequestCode = -1;
	private int pendingWriteTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int pendingSeekPosition = -536870913;
	private int lastSeekPosition = -536870913;
	/**
	 * serviceBound turns true only inside onServiceConnected, while serviceBindRequested turns
	 * true as soon as bindService is called; onStop unbinds when either is set, and both keep
	 * onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These five flags gate the context-menu entries with their handlers and the share action in
	 * the options menu; no code in this class changes them.
	 */
	private boolean allowRingtoneMenu = true;
	private boolean allowNotificationMenu = true;
	private boolean allowAlarmMenu = true;
	private boolean allowShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Flips on each blink-timer run.
	 */
	private boolean timeBlinkState = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; loader
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; played once when the service
	 * connects or the playlist view refreshes, then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder carries a reference to the service instance; the audioService null check
			// below covers a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// An idle service with no tracks takes this activity's playlist; when the service
				// already holds the same playlist, the activity adopts the service's instance
				// instead, so both share one object and its current index, and the adapter shows
				// it. When a different playlist is in the service nothing is replaced.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackMode = 1;
					audioService.setStopAfterCurrent(false);
				} else if (playlist.isSameAs(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.trackMode = 1;
					audioService.setStopAfterCurrent(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// An intent-requested track wins over refreshOnStart, and both are cleared
				// afterwards so a later reconnection does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					refreshOnStart = false;
				} else if (refreshOnStart) {
					playTrackAt(0);
					refreshOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			// Names the cache data files and asks the cache service to load them, then starts the
			// task that reconciles each playlist item's cache record with the files on disk and
			// with what is playing.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Audioplayer_1607000502_ffb7318328_cache.dat");

			// The task keeps a reference to this activity and reads its fields from a background
			// thread.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audioplayer_1607000502_ffb7318328.this;
			cacheRefreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBindingTask = null;
		}
	};
	// Toggles the visibility of the current time text.
	private IntervalTimer timeBlinkTimer = new IntervalTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Shows the text when the flag is set and hides it otherwise, then flips the flag,
				// so with the flag starting false the first run hides it and the next shows it.
				if (timeBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkState = !timeBlinkState;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once a second only while it reports playing; once playback stops
			// the chain ends and must be posted again to restart. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audioplayer_1607000502_ffb7318328.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Artist, album and composer are joined with ", " inside
	 * parentheses in that order, skipping blank ones, and for a link the uri follows after a
	 * space. Example: title "Song", artist "A", no album, composer "C" gives "Song (A, C)". With
	 * an empty title the uri alone is used, and with neither the listening_to string gets an empty
	 * argument.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			String audioItemText = audioItem.title;

			if (audioItemText != null && audioItemText.length() > 0) {
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String composerName = audioItem.composer;
				boolean artistPresent = artistName != null && artistName.length() > 0;
				boolean albumPresent = albumName != null && albumName.length() > 0;
				boolean composerPresent = composerName != null && composerName.length() > 0;

				if (artistPresent || albumPresent || composerPresent) {
					audioItemText += " (";

					if (artistPresent) {
						audioItemText += artistName;

						if (albumPresent) {
							audioItemText += ", " + albumName;

							if (composerPresent) {
								audioItemText += ", " + composerName;
							}
						} else if (composerPresent) {
							audioItemText += ", " + composerName;
						}
					} else if (albumPresent) {
						audioItemText += albumName;

						if (composerPresent) {
							audioItemText += ", " + composerName;
						}
					} else if (composerPresent) {
						audioItemText += composerName;
					}

					audioItemText += ")";
				}

				if (audioItem.isLink()) {
					if (audioItemText.length() > 0) {
						audioItemText += " ";
					}

					audioItemText += audioItem.uri;
				}

				nowPlaying = audioItemText;
			} else {
				audioItemText = audioItem.uri;

				if (audioItemText != null && audioItemText.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of setting a sound, after write-settings access. pendingWriteRequestCode and
	 * pendingWriteTrackIndex keep the sound type (1 ringtone, 2 notification, 3 alarm) and the
	 * track index while a permission request is in flight. Every other path resets them to -1.
	 */
	private void setAsSoundWithPermission(int requestCode, final int contextMenuItemId) {
		pendingWriteRequestCode = requestCode;
		pendingWriteTrackIndex = contextMenuItemId;

		// Check whether we already have WRITE_EXTERNAL_STORAGE permission.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Without the grant, a rationale dialog comes first when the platform asks for one;
			// otherwise the request goes straight out.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first, then request the permission again.
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored sound type becomes the request code, so
										// onRequestPermissionsResult can tell which sound to set.
										// Any other button or a cancel drops the pending request.
										ActivityCompat.requestPermissions(Audioplayer_1607000502_ffb7318328.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingWriteRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingWriteRequestCode = -1;
										pendingWriteTrackIndex = -1;
										break;

									default:
										pendingWriteRequestCode = -1;
										pendingWriteTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingWriteRequestCode = -1;
								pendingWriteTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission.
			switch (requestCode) {
				case 1:    // Set ringtone
					setAsSound(contextMenuItemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:    // Set notification sound
					setAsSound(contextMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:    // Set alarm sound
					setAsSound(contextMenuItemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared here because no permission result will follow when the grant already exists.
			pendingWriteRequestCode = -1;
			pendingWriteTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing an age limit in
	 * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * actions, expanding the playlist on the second.
	 */
	private void loadPlaylistIfStale(long maxPlaylistAge) {
		Intent loadIntent = new Intent("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1607000502_ffb7318328_PlaylistManager.class);

		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.FILENAME",
				"Audioplayer_1607000502_ffb7318328_playlist.json");
		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(loadIntent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playback broadcasts filtered in onStart; everything is ignored while the service
	 * holds a playlist other than this activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.ElriBex.Redvelvet.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.ElriBex.Redvelvet.extra.STATE");
				intent.getIntExtra("com.ElriBex.Redvelvet.extra.PLAYER_TYPE", 0);

				// A state change redraws every row so their shown state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ElriBex.Redvelvet.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as 0 and moves the bar to the start.
					int position = intent.getIntExtra("com.ElriBex.Redvelvet.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ElriBex.Redvelvet.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ElriBex.Redvelvet.extra.ERROR_MESSAGE");

				// The error text replaces the track title and is kept in statusText.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ElriBex.Redvelvet.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ElriBex.Redvelvet.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist-manager results. A loaded or expanded playlist replaces the field, keeps
	 * the repeat and shuffle modes already in effect, is synced into the audio service and
	 * redrawn; a playlist not loaded from file triggers expansion, and an expanding error stops
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// We need to load a saved playlist into the UI.
				boolean duringPlay = false;

				// duringPlay is true when the service has no playlist or still holds the one being
				// replaced, so the service may be moved to the new object; a different playlist in
				// the service is left alone. An unbound service gives false.
				if (audioService != null) {
					Playlist savedPlaylist = audioService.getPlaylist();
					duringPlay = (savedPlaylist == null || savedPlaylist.isSameAs(playlist));
				}

				// Modes are read before the field is replaced, because getRepeatMode falls back to
				// the current playlist.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1607000502_ffb7318328_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Keep the current repeat and shuffle modes.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// syncPlaylist runs first so the new playlist takes the service's current
					// track index, then the view is redrawn and the result written back to the
					// saved file.
					syncPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (duringPlay) {
						// audioService is non-null here because duringPlay can only be true when
						// it was.
						audioService.setPlaylist(playlist);
						audioService.trackMode = 1;
					}
				}
			} else if ("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// We need to expand the playlist.
				expandPlaylist();
			} else if ("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// We need to load a new expanded playlist into the UI.
				boolean duringPlay = false;

				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					duringPlay = (oldPlaylist == null || oldPlaylist.isSameAs(playlist));
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audioplayer_1607000502_ffb7318328_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					// Keep the current repeat and shuffle modes.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Same steps as the load case but without saving; the expansion request
					// already asks the manager to save.
					syncPlaylist(playlist);
					refreshPlaylistView();

					if (duringPlay) {
						audioService.setPlaylist(playlist);
						audioService.trackMode = 1;
					}
				}

				// The spinner stops whether or not an expanded playlist arrived.
				hideRefreshAction();
			} else if ("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String playlistStatusValue =
						intent.getStringExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.STATUS");
				PlaylistStatus playlistStatus = null;

				if (playlistStatusValue != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh spinner.
					playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; otherwise the tapped row starts playing.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called from a loader's callback. Task references are cleared right away, and the dialog
	 * switch is posted to the handler so the progress dialog is removed and the info dialog shown
	 * on the main thread, scrolled to the top.
	 */
	private void showTrackInfo(AudioItem item, DownloadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
							setTrackInfoText(item, result);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewBadHtml(item.uri);
						}
					}
			);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null every non-null
	 * uri counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Built by onCreateDialog; cancelling it cancels the running loader and removes the managed
	 * dialog, so the next request builds a fresh one.
	 */
	private ProgressDialog getProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);

		dialog.setMessage(getString(R.string.getting_track_info));
		dialog.setIndeterminate(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					pendingTrackItem = null;
					removeDialog(DIALOG_PROGRESS);
				}
			}
		});

		return dialog;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// The group id carries the action and the item id carries the track index, which
		// onContextItemSelected reads back. Nothing is added for an invalid index, and the
		// ringtone entry also needs a device with telephony.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtoneMenu && isTelephonyAvailable()) {
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationMenu) {
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmMenu) {
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShareMenu) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Remembers the request, then explains why write-settings access is needed. OK opens the
	 * system screen for this package with REQUEST_WRITE_SETTINGS so onActivityResult can resume;
	 * cancel, any other button or dismissing drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int contextMenuItemId) {
		pendingWriteRequestCode = requestCode;
		pendingWriteTrackIndex = contextMenuItemId;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								// "package:" plus the application id points the settings screen at
								// this app's own switch.
								intent.setData(Uri.parse("package:com.ElriBex.Redvelvet"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingWriteRequestCode = -1;
								pendingWriteTrackIndex = -1;
								break;

							default:
								pendingWriteRequestCode = -1;
								pendingWriteTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingWriteRequestCode = -1;
						pendingWriteTrackIndex = -1;
					}
				});
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemIndex = menuItem.getItemId();

		if (itemIndex != -1) {
			String toastMessage = null;

			switch (menuItem.getGroupId()) {
				case 1:    // Ringtone
					if (allowRingtoneMenu) {
						// Setting a sound takes two grants in order: write-settings access first,
						// then storage permission inside setAsSoundWithPermission.
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}

					break;

				case 2:    // Notification sound
					if (allowNotificationMenu) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}

					break;

				case 3:    // Alarm sound
					if (allowAlarmMenu) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}

					break;

				case 4:    // Share
					if (allowShareMenu) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null) {
								String nowPlaying = formatNowPlaying(audioItem);

								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ThemeUtils.getTitle(this, themeIndex));
								}

								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								startActivity(sendIntent);
								// Leaves the switch here so the error toast below is skipped.
								break;
							} else {
								toastMessage = getString(R.string.error_could_not_get_selected_item);
							}
						} else {
							toastMessage = getString(R.string.error_no_playlist);
						}

						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}

					break;

				case 6:    // Show track information
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							// onPrepareDialog for DIALOG_PROGRESS reads pendingTrackItem to start
							// the loader, so it must be set before showDialog.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}

					break;

				case 11:	// Start download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						// Only downloadable items that are not live streams are fetched.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Builds a PendingIntent that plays this track, carrying the track
							// index, playlist id, manager prefix, title and a nested PendingIntent
							// that reloads the saved playlist. Each PendingIntent takes its own
							// RequestCodeGenerator.next() code, since PendingIntents that differ
							// only in extras and share a request code are matched as one.
							int requestCode = RequestCodeGenerator.next();
							Playlist callbackPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.ElriBex.Redvelvet.audio.action.PLAY",
									null, this, AudioService.class);

							playIntent.putExtra("com.ElriBex.Redvelvet.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.ElriBex.Redvelvet.extra.PLAYER_TYPE", 1);

							if (callbackPlaylist != null) {
								playIntent.putExtra("com.ElriBex.Redvelvet.extra.PLAYLIST_ID", callbackPlaylist.id);
							}

							playIntent.putExtra("com.ElriBex.Redvelvet.extra.PLAYLIST_MANAGER_PREFIX",
									Audioplayer_1607000502_ffb7318328_PlaylistManager.getPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ElriBex.Redvelvet.extra.TITLE", title);
							}

							Intent createLoadIntent =
									Audioplayer_1607000502_ffb7318328_PlaylistManager.createLoadIntent
											(this, "Audioplayer_1607000502_ffb7318328_playlist.json");
							PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
									RequestCodeGenerator.next(), createLoadIntent, 0);

							playIntent.putExtra("com.ElriBex.Redvelvet.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

							PendingIntent intent = PendingIntent.getService(this,
									requestCode, playIntent, 0);

							if (intent != null) {
								// If we have bound the download service, just add the request
								// to the download service queue; else, start the download service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, intent);
								} else {
									Intent downloadIntent = new Intent("com.ElriBex.Redvelvet.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY_INTENT", intent);
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								break;
							}

							// Reached only when getService returned null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					break;

				// Same checks as download-and-play, but no autoplay intent is attached.
				case 12:	// Queue download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.ElriBex.Redvelvet.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}

					break;

				case 13:	// Cancel download
					// Cancelling needs the bound cache service; nothing is sent otherwise.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;

				case 14:    // Play
				case 15:	// Play
					playTrackAt(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;

				case 16:    // Pause
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track; other rows do nothing.
					if (audioService != null && playlist != null) {
						if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))) {
							audioService.trackMode = 1;
							audioService.setStopAfterCurrent(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}

					break;

				case 17:    // Stop
					if (audioService != null && playlist != null) {
						if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))) {
							audioService.trackMode = 1;
							audioService.setStopAfterCurrent(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}

					break;

				case 18:    // Start over
					// On the current track the service seeks to 0 and the cached resume position
					// is reset; on any other row only the cached position is reset, which needs
					// the cache service. Rows are redrawn only when something changed.
					if (audioService != null && playlist != null) {
						boolean updated = false;

						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemIndex)) {
							audioService.trackMode = 1;
							audioService.setStopAfterCurrent(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemPosition(
										playlist.getUri(itemIndex), 0);
							}

							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPosition(
									playlist.getUri(itemIndex), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19:	// Remove download
					// Deletes the cached file through the bound service, or with a DELETE intent
					// when unbound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.ElriBex.Redvelvet.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", audioItem.uri);
								startService(downloadIntent);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Fills the track-info strings. With a result, a non-empty stream title goes under the track
	 * title after a blank line, so "Song" and "Live" give "Song", two newlines, "Live";
	 * trackInfoShoutcast lists the online state (status 0 picks offline), listener counts, peak,
	 * maximum and bitrate, one per line. Without a result only title and description remain.
	 * Artist, album and year are set blank, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfoText(AudioItem item, DownloadResult result) {
		if (result != null && result != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");

			if (result.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = getString((result.status == 0) ?
					R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
					getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Moves the playlist's current index, then plays only when the adapter has an item at that
	 * index and the service is bound. The playlist is handed to the service before the play
	 * intent, so the index extra refers to it, and trackTitleView is cleared so setTrackTitle
	 * looks the view up again.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackMode = 1;
			audioService.setStopAfterCurrent(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.ElriBex.Redvelvet.extra.TRACK_INDEX", index);

			startService(playIntent);
			trackTitleView = null;

			// Binds with the play intent when no connection is live.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onClick(View button) {
		if (button == null) {
			return;
		}

		switch (button.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackMode = 1;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.ElriBex.Redvelvet.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ElriBex.Redvelvet.extra.PLAYER_TYPE", 1);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}

				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}

				break;

			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.indicator_shuffle:
				Playlist.ShuffleMode sm = getShuffleMode();
				String toastMsg = null;

				if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
					sm = Playlist.ShuffleMode.SHUFFLE;
					toastMsg = getString(R.string.audio_shuffle_is_on);
				} else {
					sm = Playlist.ShuffleMode.SEQUENTIAL;
					toastMsg = getString(R.string.audio_shuffle_is_off);
				}

				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode rm = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step saved and
				// announced in a toast.
				switch (rm) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Keeps the text in statusText for saved state and looks the view up lazily; the lookup stays
	 * cached until playTrackAt or onStop clears it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Lazy lookup of the time view; a layout without it leaves the call doing nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1607000502_ffb7318328_activity_title);
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Starts expansion of the track resource arrays: a playlist with this activity's name, modes
	 * and owner class is set as the manager's current one, then the manager service receives the
	 * four resource array ids and the file name, with saving after expansion turned on.
	 * PlaylistManagerReceiver handles PLAYLIST_EXPANDED and ERROR, and the refresh spinner starts
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1607000502_ffb7318328_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.name = "Audioplayer_1607000502_ffb7318328/playlist_1";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audioplayer_1607000502_ffb7318328_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1607000502_ffb7318328_track_files);
		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1607000502_ffb7318328_track_titles);
		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1607000502_ffb7318328_track_descriptions);
		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1607000502_ffb7318328_track_types);
		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.FILENAME",
				"Audioplayer_1607000502_ffb7318328_playlist.json");
		loadIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved row. With a bound service, a pending autoplay track or refreshOnStart starts
	 * playback only when the service is stopped, or paused on another playlist, so audio already
	 * playing or paused here is not interrupted. Both are consumed whether or not playback
	 * started.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audioplayer_1607000502_ffb7318328));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSameAs(audioServicePlaylist);

					if (audioService.isStopped() ||
							(audioService.isPaused() && !currentPlaylist)) {
						playTrackAt(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;
				} else if (refreshOnStart) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSameAs(audioServicePlaylist);

					if (audioService.isStopped() ||
							(audioService.isPaused() && !currentPlaylist)) {
						playTrackAt(0);
					}
				} else {
					return;
				}

				refreshOnStart = false;
			}
		}
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are fallbacks for when
	 * no preference object exists. Since loadRepeatModePref defaults a missing key to OFF, an
	 * unset preference reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the playlist and saves it under "REPEAT_MODE" with
	 * commit, which writes synchronously. One Toast is reused so quick taps replace its text
	 * instead of queueing toasts; a null or empty message, as the options menu passes, shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences sharedPrefs =
				getSharedPreferences("com.ElriBex.Redvelvet.SoundBoardActivity",
						Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg != null && toastMsg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences sharedPrefs =
				getSharedPreferences("com.ElriBex.Redvelvet.SoundBoardActivity",
						Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;

		if (sharedPrefs != null) {
			String repeatModeName =
					sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, 0 when absent, and scrolls the list
	 * there.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, for
	 * restoreListPosition.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when the service is unbound or no playlist exists.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSameAs(audioService.getPlaylist());
			}
		}

		return false;
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. When the service's playlist
	 * neither matches the current one nor is the same as newPlaylist, nothing changes. In the
	 * same-but-not-matching case the index comes from the service's playlist while it still points
	 * at the playing item, else from finding that item in newPlaylist by item, then by uri; a
	 * playing track found at 5 sets index 5. A service without a playlist takes newPlaylist
	 * directly.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.refreshState();

				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					} else {
						int index = audioServicePlaylist.getCurrentIndex();
						boolean currentTrackFound =
								(index != -1 &&
										AudioItem.areSame(audioServicePlaylist.getItem(index),
												audioService.getCurrentItem()));

						if (!currentTrackFound) {
							AudioItem audioServiceAudioItem = audioService.getCurrentItem();

							if (audioServiceAudioItem != null) {
								index = newPlaylist.indexOfItem(audioServiceAudioItem);

								if (index == -1) {
									index = newPlaylist.indexOfUri
											(audioServiceAudioItem.uri);
								}
							} else {
								index = -1;
							}
						}

						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
				}

				newPlaylist.trackMode = audioService.getTrackMode();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.trackMode = 1;
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is placed as the manager's current
	 * one before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1607000502_ffb7318328_PlaylistManager.class);

		saveIntent.putExtra("com.ElriBex.Redvelvet.PlaylistManager.extra.FILENAME",
				"Audioplayer_1607000502_ffb7318328_playlist.json");

		Audioplayer_1607000502_ffb7318328_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only media counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean mounted = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}

		return mounted;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone only, telephony exists; each failure shows its
	 * own toast. On success SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int contextMenuItemId, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(contextMenuItemId)
					? playlist.getItem(contextMenuItemId) : null;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone needs telephony.
				if (isTelephonyAvailable() || soundType != RingtoneManager.TYPE_RINGTONE) {
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

					setRingtoneIntent.putExtra("com.ElriBex.Redvelvet.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.ElriBex.Redvelvet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra(
							"com.ElriBex.Redvelvet.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
	 * missing.
	 */
	private boolean isTelephonyAvailable() {
		boolean telephonyAvailable = true;
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);

		if (telephony != null) {
			int phoneType = telephony.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				telephonyAvailable = false;
			}
		}

		return telephonyAvailable;
	}

	/**
	 * Accepts only the three RingtoneManager types setAsSound uses; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resourceId);
	}

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, reads the launch
	 * extras, then builds or requests the playlist. The bundle is read before the playlist step
	 * because an open or pending track-info dialog changes the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1607000502_ffb7318328_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeUtils.getIndex(this);
		}

		boolean startProgress = false;

		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState, including the spelling
			// "LastBad7Html".
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			startProgress = (pendingTrackItem != null);
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startProgress = false;
		}

		boolean enableRefreshWhenStarted = false;
		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrackIndex =
					intent.getIntExtra("AutoPlayTrack", -1);
			enableRefreshWhenStarted =
					intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a cold launch from the app gives true; a launch with "fromNotification" or any
		// recreation gives false, so playback does not restart.
		refreshOnStart = (savedInstanceState == null && !enableRefreshWhenStarted);

		// Load or build the playlist unless the playlist manager is already loading it.
		if (!Audioplayer_1607000502_ffb7318328_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1607000502_ffb7318328_track_types,
					R.array.Audioplayer_1607000502_ffb7318328_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Age limit in milliseconds: one day, and 0 while a track-info dialog is open or
				// pending.
				loadPlaylistIfStale(showingTrackInfo || startProgress ?
						0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A playlist that needs no expansion is built here straight from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.name = "Audioplayer_1607000502_ffb7318328/playlist_1";
				expander = expander.fromResources(this,
						R.array.Audioplayer_1607000502_ffb7318328_track_files,
						R.array.Audioplayer_1607000502_ffb7318328_track_titles,
						R.array.Audioplayer_1607000502_ffb7318328_track_descriptions,
						R.array.Audioplayer_1607000502_ffb7318328_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy: flags come from the bundle on recreation and are
			// computed only on a fresh start, and the spinner resumes if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1607000502_ffb7318328_track_types,
						R.array.Audioplayer_1607000502_ffb7318328_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audioplayer_1607000502_ffb7318328_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout)
				findViewById(R.id.contentAdLayout));

		// Remember the rotation so that onPause() can tell a rotation
		// from leaving the activity.
		Display display =
				((WindowManager)getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_PROGRESS:
				dialog = getProgressDialog();
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);

				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;

			case DIALOG_PROGRESS:
				// Starts the fetch for pendingTrackItem. A live stream whose uri equals
				// lastBadHtml skips the fetch and shows the dialog with an empty result; other
				// streams use StreamInfoLoader, assets use LocalTrackLoader with an opened
				// AssetFileDescriptor, and everything else uses RemoteTrackLoader. Each callback
				// leads to showTrackInfo.
				final AudioItem finalItem = pendingTrackItem;

				if (finalItem != null) {
					if (finalItem.type.isLiveStream()) {
						// Only fetch when the uri is not the last bad HTML response.
						if (isNewBadHtml(finalItem.uri)) {
							pendingTrackItem = finalItem;

							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public final void onFinish(TrackInfoTask task, DownloadResult result) {
									showTrackInfo(finalItem, result);
								}
							};

							StreamInfoLoader streamInfoLoader = new StreamInfoLoader(callback);
							trackInfoTask = streamInfoLoader;
							streamInfoLoader.execute(new String[]{finalItem.uri});
						} else {
							showTrackInfo(finalItem, DownloadResult.empty());
						}
					} else {
						pendingTrackItem = finalItem;

						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public final void onFinish(TrackInfoTask task, DownloadResult result) {
								showTrackInfo(finalItem, result);
							}
						};

						if (finalItem.isAsset()) {
							LocalTrackLoader localTrackLoader = new LocalTrackLoader(callback);

							trackInfoTask = localTrackLoader;

							try {
								String filename = finalItem.uri;
								String folder = playlist.folder;

								// Asset paths are relative to the playlist folder: folder "sounds"
								// and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder
								// leaves the uri as it is.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}

								AssetFileDescriptor assetFD = getAssets().openFd(filename);

								localTrackLoader.execute(new AssetFileDescriptor[]{assetFD});
							} catch (IOException e) {
								// An asset that cannot be opened ends the fetch and removes the
								// progress dialog without an info dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public final void run() {
													removeDialog(DIALOG_PROGRESS);
												}
											}
									);
								}
							}
						} else {
							RemoteTrackLoader remoteTrackLoader = new RemoteTrackLoader(callback);

							trackInfoTask = remoteTrackLoader;
							remoteTrackLoader.execute(new String[]{finalItem.uri});
						}
					}
				} else {
					// With no item pending, both dialogs are removed so the progress dialog does
					// not stay up with nothing to load.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS);
								removeDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}

				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					break;
				}

				return true;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					break;
				}

				return true;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					break;
				}

				return true;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;

				break;

			case R.id.shuffle_mode_on:
				sm = Playlist.ShuffleMode.SHUFFLE;
				break;

			case R.id.share:
				String nowPlaying = "";

				if (audioService != null && audioService.isActive()) {
					String audioServiceNowPlaying = audioService.getNowPlayingText();

					if (audioServiceNowPlaying != null && audioServiceNowPlaying.length() > 0 &&
							!audioServiceNowPlaying.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, audioServiceNowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isLink()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();

					nowPlaying = formatNowPlaying(audioItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ThemeUtils.getTitle(this, themeIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				return true;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}

				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchIndex) {
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	/**
	 * With the menu item built, its action view is expanded now; otherwise progressWhenReady
	 * records the request for onCreateOptionsMenu. Either way the flag ends up telling whether a
	 * spinner is still owed.
	 */
	private void updateRefreshMenu() {
		boolean startProgress = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgress = true;
		}

		progressWhenReady = startProgress;
	}

	/**
	 * Clears any owed spinner as well as collapsing a shown one.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.ElriBex.Redvelvet.soundboard.action.START",
					null, this, SoundboardService.class);
			startIntent.putExtra("com.ElriBex.Redvelvet.extra.PLAYER_TYPE", 1);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.ElriBex.Redvelvet.broadcast.STATE_CHANGED");

			broadcastFilter.addAction("com.ElriBex.Redvelvet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.ElriBex.Redvelvet.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.ElriBex.Redvelvet.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.ElriBex.Redvelvet.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.ElriBex.Redvelvet.SetRingtoneService.RINGTONE_SET");

			broadcastFilter.addAction("com.ElriBex.Redvelvet.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, broadcastFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_LOADED");

			broadcastFilter.addAction("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, broadcastFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus playlistStatus = Audioplayer_1607000502_ffb7318328_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null) {
			if (audioService.isPlaying()) {
				// Stop playback unless the activity is only being rotated.
				Display display =
						((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
								getDefaultDisplay();

				// Example: created at ROTATION_0 and paused at ROTATION_90, playback keeps going;
				// the same rotation means the user left, so playback stops.
				if (display != null) {
					int currentRotation = display.getRotation();

					if (lastRotation == currentRotation) {
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
			}
		}

		saveListPosition();
		// Reset so a later teardown that is not a configuration change stops playback.
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audioplayer_1607000502_ffb7318328_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind still waiting for its connection is dropped too. The flags are reset so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (audioService != null) {
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the track info dialog state and the refresh state.
	 *
	 * @param outState Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll position is read from the live view only while the dialog shows; otherwise no
		// scroll is saved and onCreate reads 0. Keys must match those read in onCreate.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks the activity as being recreated for a configuration change.
	 *
	 * @return Object containing activity state
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onDestroy and onUserLeaveHint read the flag to keep playback running through the
		// recreation.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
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

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout)
				findViewById(R.id.contentAdLayout));
	}

	/**
	 * Maps the uri to its cache path through the service and checks that the file exists; false
	 * without the service or with an empty path.
	 */
	private boolean hasCachedFile(String filePath) {
		if (audioCacheService != null && filePath != null && filePath.length() > 0) {
			return new File(audioCacheService.getItemPath(filePath)).exists();
		}

		return false;
	}

	/**
	 * Codes 1 to 3 come from setAsSoundWithPermission, with the track index in
	 * pendingWriteTrackIndex. A denied or empty result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
												 String[] permissions,
												 int[] grantResults) {
		switch (requestCode) {
			case 1:    // Ringtone
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingWriteTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:    // Notification sounds
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingWriteTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:    // Alarm sounds
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingWriteTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingWriteRequestCode = -1;
		pendingWriteTrackIndex = -1;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument; dismissal
	 * with back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);
		AlertDialog dialog = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingWriteRequestCode != -1 &&
							pendingWriteTrackIndex != -1) {
						setAsSoundWithPermission(pendingWriteRequestCode, pendingWriteTrackIndex);
					}
				} else {
					pendingWriteRequestCode = -1;
					pendingWriteTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Write-settings access needs a user grant only from API 23 (M); earlier versions report true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and, when the playback
	 * service is bound, with what it plays. doInBackground reads the activity's fields off the
	 * main thread; onPostExecute redraws the rows on the main thread when anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audioplayer_1607000502_ffb7318328 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean contentUpdated = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isEnabled();
				boolean queueDownloadsEnabled = CachePreferences.isQueueDownloadsEnabled();

				if (activity.audioService != null) {
					boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Items outside the service's playlist compare against AudioItem.empty(), so
					// none of them counts as current.
					AudioItem currentItem = onCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);

						if (item == null) {
							continue;
						}

						String filePath = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.isReady(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filePath);

							// A record marked downloaded loses the flag when caching is off or its
							// file is gone. A record in DOWNLOADED state without the flag gains it
							// when the file exists and otherwise drops back to NONE.
							if (cacheItem.downloaded) {
								// Check that the downloaded file still exists.
								if (!(cacheEnabled && activity.hasCachedFile(cacheItem.filePath))) {
									activity.audioCacheService.setItemDownloaded(filePath, false);
									contentUpdated = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
									activity.audioCacheService.setItemDownloaded(filePath, true);
								} else {
									activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
								}

								contentUpdated = true;
							}

							CacheItem.CacheState cacheState = cacheItem.status;

							// Queued items restart downloading when queueing is enabled; a PLAYING
							// or STREAMING record that is no longer the service's current item
							// becomes STOPPED.
							if (queueDownloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!onCurrentPlaylist || !isCurrent)) {
								// This item is no longer the one being played.
								activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.STOPPED);
								contentUpdated = true;
							}
						}

						// The current item's state follows the service: STREAMING or PLAYING while
						// it plays, PAUSED while paused.
						if (onCurrentPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(filePath,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(filePath,
											CacheItem.CacheState.PLAYING);
								}

								contentUpdated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(filePath,
										CacheItem.CacheState.PAUSED);
								contentUpdated = true;
							}
						}
					}
				} else {
					// Without the service only the downloaded-file checks run; rows skipped by
					// continue leave contentUpdated unchanged.
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);

						if (item == null) {
							continue;
						}

						String filePath = item.uri;

						if (activity.audioCacheService.isReady(filePath)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filePath);

							if (cacheItem.downloaded) {
								// Check that the downloaded file still exists.
								if (cacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
									continue;
								}

								activity.audioCacheService.setItemDownloaded(filePath, false);
							} else {
								if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheEnabled && activity.hasCachedFile(cacheItem.filePath)) {
									activity.audioCacheService.setItemDownloaded(filePath, true);
								} else {
									activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
								}
							}

							contentUpdated = true;
						}
					}
				}
			}

			return contentUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when the task was not cancelled and a record changed.
			Boolean contentUpdated = (Boolean)result;

			if (!isCancelled() && contentUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
