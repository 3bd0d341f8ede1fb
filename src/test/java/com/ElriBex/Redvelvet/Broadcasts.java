package com.ElriBex.Redvelvet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Records the app's local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** The actions received so far, each without its prefix up to the last '.'. */
	List<String> names() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent intent : received) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return names;
	}

	/** The last intent received whose action ends with name, or null. */
	Intent last(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).getAction().endsWith("." + name)) return received.get(i);
		return null;
	}
}
