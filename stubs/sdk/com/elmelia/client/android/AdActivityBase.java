// Stand-in for the video ad SDK's base of the controllers that VDOActivity drives.
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

abstract class AdActivityBase {
	Activity activity;
	AdType adType;

	AdActivityBase() {
	}

	AdActivityBase(Activity activity, AdType adType) {
		this.activity = activity;
		this.adType = adType;
	}

	abstract void setupLayout();

	abstract Dialog createDialog(int id);

	abstract boolean onKeyDown(int keyCode, KeyEvent event);

	abstract void onStart();

	abstract void onResume();

	abstract void onPause();
}
