// Stand-in for the video ad SDK's timer task that ends the ad on the UI thread.
package com.elmelia.client.android;

import java.util.TimerTask;

final class AdEndTask extends TimerTask {
	final InterstitialAdController controller;

	AdEndTask(InterstitialAdController controller) {
		this.controller = controller;
	}

	public final void run() {
		controller.activity.runOnUiThread(new AdEndRunnable(this));
	}
}
