// Stand-in for the video ad SDK's timer task that enables the skip button on the UI thread.
package com.elmelia.client.android;

import android.view.View;

import java.util.TimerTask;

final class SkipEnableTask extends TimerTask {
	final InterstitialAdController controller;
	private final View.OnTouchListener listener;

	SkipEnableTask(InterstitialAdController controller, View.OnTouchListener listener) {
		this.controller = controller;
		this.listener = listener;
	}

	public final void run() {
		controller.activity.runOnUiThread(new SkipEnableRunnable(this, listener));
	}
}
