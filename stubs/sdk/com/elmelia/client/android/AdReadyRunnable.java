// Stand-in for the video ad SDK's step that shows an ad once it is ready.
package com.elmelia.client.android;

final class AdReadyRunnable implements Runnable {
	private final AdCheckTask task;

	AdReadyRunnable(AdCheckTask task) {
		this.task = task;
	}

	public final void run() {
		task.controller.host.dismissDialog(7);
		task.controller.buildLayout();
	}
}
