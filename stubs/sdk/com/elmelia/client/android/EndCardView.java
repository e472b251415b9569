// Stand-in for the video ad SDK's end card: an empty page that closes the ad activity.
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

final class EndCardView implements AdDialogController.DialogListener {
	private final Activity activity;
	private final View view;

	EndCardView(Activity activity, AdDialogController host) {
		this.activity = activity;
		this.view = new View(activity);
	}

	View getView() {
		return view;
	}

	void close() {
		activity.finish();
	}

	public Dialog createDialog(int id) {
		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		close();
		return true;
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
