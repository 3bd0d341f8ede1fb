package com.ElriBex.Redvelvet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class ActivityLauncher {
	/**
	 * Starts className; with shared elements, as a scene transition of those whose view exists
	 * (a system bar's background view may not).
	 */
	static void launch(Activity activity, String className, Pair<View, String>[] sharedElements) {
		Bundle options = null;
		if (sharedElements != null) {
			List<Pair<View, String>> present = new ArrayList<>();
			for (Pair<View, String> sharedElement : sharedElements) {
				if (sharedElement.first != null) {
					present.add(sharedElement);
				}
			}
			options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
					present.toArray(new Pair[present.size()])).toBundle();
		}
		activity.startActivity(new Intent().setClassName(activity, className), options);
	}
}
