package com.elmelia.client.android;

import android.view.View;
import android.widget.Button;

final class SkipEnableRunnable implements Runnable {
    final SkipEnableTask task;
    private final View.OnTouchListener listener;

    SkipEnableRunnable(SkipEnableTask paramSkipEnableTask, View.OnTouchListener paramOnTouchListener) {
        this.task = paramSkipEnableTask;
        this.listener = paramOnTouchListener;
    }

    public final void run() {
        this.task.controller.videoView.setOnTouchListener(this.listener);
        ((Button) this.task.controller.buttons.get("bSkip")).setText("Skip");
        ((Button) this.task.controller.buttons.get("bSkip")).setClickable(true);
        ((Button) this.task.controller.buttons.get("bSkip")).setOnClickListener(new View.OnClickListener() {
            private SkipEnableRunnable owner;

            {
                this.owner = SkipEnableRunnable.this;
            }

            public final void onClick(View paramView) {
                this.owner.task.controller.host.handleAction(1);
                InterstitialAdController.reportEvent(this.owner.task.controller.adResource, this.owner.task.controller.videoView, ElmeliaUtils.TrackingEvent.tsk);
                this.owner.task.controller.pauseVideo();
            }
        });
    }
}
