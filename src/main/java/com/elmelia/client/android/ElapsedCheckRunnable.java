/*
 * Counts the time spent waiting for a preapp ad that is still loading. It then either gives up,
 * closing the loading dialog and the activity and sending action 5, or schedules another check.
 */
package com.elmelia.client.android;

final class ElapsedCheckRunnable implements Runnable {
    private final long delayMillis;
    private AdCheckTask task;

    ElapsedCheckRunnable(AdCheckTask task, long delayMillis) {
        this.task = task;
        this.delayMillis = delayMillis;
    }

    public final void run() {
        // With the 300 ms delay that startAd uses, the totals run 300, 600 and so on up to 2100.
        // The seventh check is the first one above 2000, so it ends the wait.
        this.task.controller.elapsedMillis += this.delayMillis;
        // give up waiting for an ad after two seconds
        if (this.task.controller.elapsedMillis > 2000L) {
            this.task.controller.host.dismissDialog(7);
            this.task.controller.host.activity.finish();
            this.task.controller.host.handleAction(5);
        } else {
            this.task.controller.scheduleAdCheck(this.delayMillis);
        }
    }
}
