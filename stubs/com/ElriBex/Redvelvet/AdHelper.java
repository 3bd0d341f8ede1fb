// Stand-in for the ad service, which is not rebuilt here: it shows no ad, so the ad layout stays
// empty.
package com.ElriBex.Redvelvet;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
	static void showContentAd(Activity activity, LinearLayout layout) {
	}

	static void onActivityRestart() {
	}
}
