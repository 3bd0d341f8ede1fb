package com.ElriBex.Redvelvet;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens a player screen from the dashboard and does the system's part for it: binds the services
 * it asks for and runs what it asks of them. Every track plays for a second.
 */
abstract class PlayerScreens<A extends Activity> {
	final Application app = RuntimeEnvironment.getApplication();
	SoundboardService audio;
	AudioCacheService cache;
	Audioplayer_1607000502_ffb7318328_PlaylistManager soundboardManager;
	Audioplayer_1607001217_d5121e45e2_PlaylistManager radioManager;
	ActivityController<A> controller;
	A screen;
	/** Started intents for other services, which serve() leaves for the test. */
	final List<Intent> others = new ArrayList<>();

	@Before
	public void services() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audio = Robolectric.buildService(SoundboardService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		soundboardManager = Robolectric.buildIntentService(Audioplayer_1607000502_ffb7318328_PlaylistManager.class).create().get();
		radioManager = Robolectric.buildIntentService(Audioplayer_1607001217_d5121e45e2_PlaylistManager.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.ElriBex.Redvelvet.soundboard.action.START", null, app, SoundboardService.class),
				new ComponentName(app, SoundboardService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@After
	public void destroy() {
		if (controller != null) controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
	}

	/** Runs what the screen asked of the playlist managers and the audio service. */
	void serve() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> started = new ArrayList<>();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) started.add(intent);
			if (started.isEmpty()) return;
			for (Intent request : started) {
				String service = request.getComponent().getClassName();
				if (service.equals(Audioplayer_1607000502_ffb7318328_PlaylistManager.class.getName())) soundboardManager.onHandleIntent(request);
				else if (service.equals(Audioplayer_1607001217_d5121e45e2_PlaylistManager.class.getName())) radioManager.onHandleIntent(request);
				else if (service.equals(SoundboardService.class.getName())) audio.onStartCommand(request, 0, 1);
				else others.add(request);
			}
		}
	}

	/** Opens the screen as the dashboard's card does. */
	A open(int card, Class<A> type) {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		dashboard.recyclerView.findViewHolderForAdapterPosition(card).itemView.performClick();
		controller = Robolectric.buildActivity(type, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		serve();
		return screen;
	}

	RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	List<String> rows() {
		List<String> titles = new ArrayList<>();
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i)).getText().toString());
		return titles;
	}

	AudioItem track(int row) {
		return ((AudioListAdapter) list().getAdapter()).getItem(row);
	}

	/** What the screen does for a context menu item of that group on that row. */
	void choose(int group, int row) {
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, row, 0, ""));
		serve();
	}

	Intent other(Class<?> service) {
		for (Intent intent : others) if (intent.getComponent().getClassName().equals(service.getName())) return intent;
		return null;
	}

	/** The text of the latest dialog's view, or null when it is hidden. */
	String dialogText(int id) {
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
	}
}
