package com.ElriBex.Redvelvet;

import android.app.Activity;
import android.content.Intent;

final class ActivityLauncher {
	static void launch(Activity activity, String className) {
		activity.startActivity(new Intent().setClassName(activity, className));
	}
}
