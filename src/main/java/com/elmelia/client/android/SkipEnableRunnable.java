/*
 * Enables skipping. It turns the skip label into a clickable Skip button and attaches the given
 * touch listener to the video view, so that taps can pause and resume playback. A skip click sends
 * action 1 to the host, reports the tsk tracker at the current playback second and then pauses the
 * video.
 */
package com.elmelia.client.android;

import android.view.View;
import android.widget.Button;

final class SkipEnableRunnable implements Runnable {
    final SkipEnableTask task;
    private final View.OnTouchListener listener;

    SkipEnableRunnable(SkipEnableTask task, View.OnTouchListener listener) {
        this.task = task;
        this.listener = listener;
    }

    public final void run() {
        this.task.controller.videoView.setOnTouchListener(this.listener);
        ((Button) this.task.controller.buttons.get("bSkip")).setText("Skip");
        this.task.controller.buttons.get("bSkip").setClickable(true);
        this.task.controller.buttons.get("bSkip").setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                task.controller.host.handleAction(1);
                InterstitialAdController.reportEvent(task.controller.adResource, task.controller.videoView, ElmeliaUtils.TrackingEvent.tsk);
                task.controller.pauseVideo();
            }
        });
    }
}
