/*
 * Ends an ad after playback. It passes action 3 to the host, then sends the tae trackers at the
 * current playback second.
 */
package com.elmelia.client.android;

final class AdEndRunnable implements Runnable {
    private AdEndTask task;

    AdEndRunnable(AdEndTask task) {
        this.task = task;
    }

    public final void run() {
        this.task.controller.host.handleAction(3);
        InterstitialAdController.reportEvent(this.task.controller.adResource, this.task.controller.videoView, ElmeliaUtils.TrackingEvent.tae);
    }
}
