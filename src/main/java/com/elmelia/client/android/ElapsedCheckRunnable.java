package com.elmelia.client.android;

final class ElapsedCheckRunnable implements Runnable {
    private final long delayMillis;
    private AdCheckTask task;

    ElapsedCheckRunnable(AdCheckTask paramAdCheckTask, long paramLong) {
        this.task = paramAdCheckTask;
        this.delayMillis = paramLong;
    }

    public final void run() {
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
