/*
 * Runs on a timer thread to try loading an ad of the host's ad type, and stores the result in the
 * controller's shared adResource field. A loaded ad is handed to AdReadyRunnable on the UI thread.
 * Otherwise ElapsedCheckRunnable adds this delay to the controller's wait and either retries or
 * gives up.
 */
package com.elmelia.client.android;

import java.util.TimerTask;

final class AdCheckTask extends TimerTask {
    final InterstitialAdController controller;
    /**
     * Passed on unchanged, so each retry waits the same interval and adds that interval to the
     * elapsed total.
     */
    private final long delayMillis;

    AdCheckTask(InterstitialAdController controller, long delayMillis) {
        this.controller = controller;
        this.delayMillis = delayMillis;
    }

    public final void run() {
        this.controller.adResource = AdLoader.load(this.controller.activity.getApplicationContext(), this.controller.host.adType, false);
        if (this.controller.adResource != null) {
            try {
                this.controller.activity.runOnUiThread(new AdReadyRunnable(this));
            } catch (Exception e) {
                ElmeliaUtils.VdoLog.info(this, "caught expception:" + e.toString());
                this.controller.activity.finish();
            }
        } else {
            try {
                this.controller.activity.runOnUiThread(new ElapsedCheckRunnable(this, this.delayMillis));
            } catch (Exception e) {
                ElmeliaUtils.VdoLog.info(this, "caught expception:" + e.toString());
                this.controller.host.activity.finish();
            }
        }
    }
}
