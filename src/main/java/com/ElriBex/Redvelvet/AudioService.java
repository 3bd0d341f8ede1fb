package com.ElriBex.Redvelvet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays a playlist with a MediaPlayer. Its actions (PLAY, PAUSE, STOP, NEXT, PREVIOUS) arrive as
 * started intents; a bound client sets the playlist and reads the state. Changes are broadcast
 * locally, and while a track plays the service runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String EXTRA_PREFIX = "com.ElriBex.Redvelvet.extra.";
	private static final String BROADCAST_PREFIX = "com.ElriBex.Redvelvet.broadcast.";
	/**
	 * The audio cache map that keeps downloaded tracks and where each track was left.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	private enum State {
		STOPPED, PREPARING, PLAYING, PAUSED
	}

	/**
	 * The services running now, so that a playlist loaded elsewhere reaches the one waiting for it.
	 */
	private static final Set<AudioService> runningServices = new HashSet<>();

	public int trackMode;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.STOPPED;
	private AudioItem currentItem;
	private boolean stopAfterCurrent;
	private int playerType;
	private String waitingPlaylistId;
	private int waitingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @return the start of this service's actions
	 */
	protected String getActionPrefix() {
		return "com.ElriBex.Redvelvet.audio.action.";
	}

	public String getPlayAction() {
		return getActionPrefix() + "PLAY";
	}

	public String getPauseAction() {
		return getActionPrefix() + "PAUSE";
	}

	public String getStopAction() {
		return getActionPrefix() + "STOP";
	}

	public String getNextAction() {
		return getActionPrefix() + "NEXT";
	}

	public String getPreviousAction() {
		return getActionPrefix() + "PREVIOUS";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		synchronized (runningServices) {
			runningServices.add(this);
		}
	}

	@Override
	public void onDestroy() {
		synchronized (runningServices) {
			runningServices.remove(this);
		}
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction())) {
				play(intent);
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getNextAction()) && playlist != null) {
				playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
				startTrack();
			} else if (action.equals(getPreviousAction()) && playlist != null) {
				playlist.previous();
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX, or resumes the paused track. A PLAYLIST_ID that the service lacks is asked
	 * for with PLAYLIST_LOAD_INTENT, and played once a manager hands it over.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitingPlaylistId = playlistId;
			waitingTrackIndex = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					waitingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null)
			return;
		if (state == State.PAUSED && (index == -1 || playlist.isCurrentIndex(index))
				&& AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
			player.start();
			setState(State.PLAYING);
			return;
		}
		if (index != -1) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(0);
		}
		startTrack();
	}

	/**
	 * Starts the playlist's current track: an asset from the playlist's folder, a downloaded
	 * track from the audio cache, anything else from its uri.
	 */
	private void startTrack() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
			return;
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(
						(playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				AudioCacheMap cache = AudioCacheService.findCache(AUDIO_CACHE_FILENAME);
				String source = item.uri;
				if (!item.type.isLiveStream() && cache != null && cache.isDownloaded(item.uri)
						&& new File(cache.getPath(item.uri)).exists()) {
					source = cache.getPath(item.uri);
				}
				player.setDataSource(source);
			}
			setState(State.PREPARING);
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		AudioCacheMap cache = AudioCacheService.findCache(AUDIO_CACHE_FILENAME);
		int position = (cache != null) ? cache.getItem(currentItem.uri).position : 0;
		if (position > 0 && !currentItem.type.isLiveStream()) {
			mediaPlayer.seekTo(position);
		}
		mediaPlayer.start();
		setState(State.PLAYING);
	}

	/**
	 * The track ended, so it starts from its beginning next time: the next one plays as the repeat
	 * mode says, unless playback is to stop after this track.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		keepPosition(0);
		if (!stopAfterCurrent && playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK)) {
			startTrack();
		} else {
			releasePlayer();
			setState(State.STOPPED);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail("MediaPlayer error " + what + ", " + extra);
		return true;
	}

	private void fail(String reason) {
		releasePlayer();
		setState(State.STOPPED);
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track,
				(currentItem != null) ? currentItem.title : "", reason));
		broadcast(intent);
	}

	private void pause() {
		if (state == State.PLAYING) {
			player.pause();
			keepPosition(player.getCurrentPosition());
			setState(State.PAUSED);
		}
	}

	private void stop() {
		if (state == State.PLAYING || state == State.PAUSED) {
			keepPosition(player.getCurrentPosition());
		}
		releasePlayer();
		setState(State.STOPPED);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Keeps where the current track was left in the audio cache, to start from there next time.
	 */
	private void keepPosition(int position) {
		AudioCacheMap cache = AudioCacheService.findCache(AUDIO_CACHE_FILENAME);
		if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
			cache.setPosition(currentItem.uri, position);
		}
	}

	/**
	 * Broadcasts the new state; the service is in the foreground only while it plays.
	 */
	private void setState(State newState) {
		state = newState;
		if (state == State.PLAYING) {
			startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "audio_playback")
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(getNowPlayingText())
					.setContentIntent(getOwnerIntent())
					.setOngoing(true)
					.build());
		} else if (state != State.PREPARING) {
			stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	/**
	 * @return what opens the playlist's screen from the notification, or null without one
	 */
	private PendingIntent getOwnerIntent() {
		if (playlist == null || playlist.ownerClassName == null)
			return null;
		Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The running service that waits for this playlist takes it and plays the track it was asked
	 * for. Managers call this from their worker threads.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		synchronized (runningServices) {
			for (final AudioService service : runningServices) {
				service.handler.post(new Runnable() {
					@Override
					public void run() {
						service.adopt(loaded);
					}
				});
			}
		}
	}

	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private void adopt(Playlist loaded) {
		if (loaded != null && waitingPlaylistId != null && waitingPlaylistId.equals(loaded.id)) {
			waitingPlaylistId = null;
			playlist = loaded;
			playlist.setCurrentIndex(Math.max(waitingTrackIndex, 0));
			startTrack();
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public int getTrackMode() {
		return trackMode;
	}

	public void setStopAfterCurrent(boolean stopAfterCurrent) {
		this.stopAfterCurrent = stopAfterCurrent;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * @return the playing or paused position in milliseconds, or -1 when there is none
	 */
	public int getCurrentPosition() {
		return (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (state == State.PLAYING || state == State.PAUSED) {
			player.seekTo(position);
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		broadcast(intent);
	}

	public boolean isPlaying() {
		return state == State.PLAYING;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isStopped() {
		return state == State.STOPPED;
	}

	/**
	 * @return true while a track is preparing, playing or paused
	 */
	public boolean isActive() {
		return state != State.STOPPED;
	}

	public boolean isStreaming() {
		return isActive() && currentItem != null && currentItem.type.isLiveStream();
	}

	/**
	 * @return the track that plays, or played last; null before the first
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		if (currentItem == null)
			return getString(R.string.no_track);
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}
}
