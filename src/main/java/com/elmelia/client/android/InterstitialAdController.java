/*
 * Drives one interstitial video ad inside an activity hosted by AdDialogController. startAd asks
 * the host for an ad. If none is ready, a preapp ad shows a loading dialog and polls through
 * AdCheckTask, while other types finish at once. buildLayout assembles the buttons and video view,
 * starts the skip timer and queues playback on the UI thread; MediaPlayer callbacks then start,
 * end or abort the ad, and reportEvent sends tracking URLs along the way. adResource, buttons,
 * videoView and elapsedMillis are package-visible and are written and read by the timer tasks and
 * runnables from timer and UI threads.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

final class InterstitialAdController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener, AdDialogController.DialogListener {
    AdDialogController host;
    /**
     * The current ad, set by startAd or by AdCheckTask on a timer thread. It stays null until an
     * ad is found, and reportEvent then sends nothing.
     */
    AdLoader.AdItem adResource;
    Activity activity;
    Map<String, View> buttons = new HashMap<String, View>();
    /**
     * Milliseconds already spent waiting for a preapp ad, increased by ElapsedCheckRunnable. Once
     * it passes 2000 the wait ends.
     */
    long elapsedMillis = 0;
    /**
     * The stream of the cached ad file. It stays open while the video plays from its descriptor
     * and is closed in onStart.
     */
    private FileInputStream adFileStream;
    private LinearLayout rootLayout;
    /**
     * True from playAd until onPrepared, so resumeVideo does not call start on a video that is
     * still preparing.
     */
    private final AtomicBoolean preparing = new AtomicBoolean(false);
    AdVideoView videoView;

    /**
     * Registers this controller as the host's dialog listener and builds an empty, full-size,
     * black vertical root. buildLayout adds the children later.
     */
    InterstitialAdController(Activity activity, AdDialogController host) {
        this.activity = activity;
        this.host = host;
        host.setListener(this);
        this.rootLayout = new LinearLayout(activity);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        this.rootLayout.setBackgroundColor(Color.BLACK);
    }

    /**
     * The button is stored under buttonId but not added to any layout here, so buildLayout places
     * it by id.
     */
    private void addButton(String text, String buttonId, boolean isClickable) {
        Button button = new Button(this.activity);
        button.setText(text);
        GradientDrawable gradient1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xAA888888, 0xAA333333});
        gradient1.setCornerRadius(10.0F);

        GradientDrawable gradient2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF333333, 0xFF888888});
        gradient2.setCornerRadius(10.0F);

        StateListDrawable states = new StateListDrawable();
        // Pressed is listed first because a state list uses the first entry that matches, and the
        // empty state set matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, gradient2);
        states.addState(new int[0], gradient1);

        button.setBackgroundDrawable(states);
        button.setTextSize(15.0F);
        button.setPadding(10, 0, 10, 0);
        button.setTextColor(0xAAFFFFFF);
        this.buttons.put(buttonId, button);
        // False for the label, and for skip until SkipEnableRunnable makes it clickable.
        button.setClickable(isClickable);
    }

    /**
     * With no ad ready, a preapp ad shows dialog 7 and waits for a background load, with the first
     * check after 300 ms. Any other type finishes the activity and sends action 5.
     */
    final void startAd() {
        this.adResource = host.selectAd();
        if (adResource != null) {
            buildLayout();
        } else {
            if (host.adType == AdType.preapp) {
                host.activity.showDialog(7);
                scheduleAdCheck(300L);
                return;
            } else {
                host.activity.finish();
                host.handleAction(5);
                return;
            }
        }
    }

    /**
     * The skip button starts as an unclickable label that reads Loading app ... for preapp ads and
     * is blank otherwise. From top to bottom the layout holds a table row with the label and the
     * skip button, then the video view, then Learn more.
     */
    final void buildLayout() {
        String skipText = "";
        if (this.host.adType == AdType.preapp)
        {
            skipText = "Loading app ...";
        }
        addButton("Ads by iAdnexa", "bElmelia", false);
        addButton(skipText, "bSkip", false);
        addButton("Learn more", "bLearnMore", true);
        this.buttons.get("bLearnMore").setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                reportEvent(adResource, videoView, ElmeliaUtils.TrackingEvent.tcl);
                host.handleAction(2);
            }
        });
        TableLayout table = new TableLayout(this.activity);
        table.setStretchAllColumns(true);
        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TableRow row = new TableRow(this.activity);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(this.buttons.get("bElmelia"));
        row.addView(this.buttons.get("bSkip"));
        table.addView(row);
        this.rootLayout.addView(table);
        this.videoView = new AdVideoView(this.activity);
        // A height of 10 with weight 1 lets the video take whatever height the table and Learn
        // more leave.
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 10);
        videoParams.setMargins(1, 2, 1, 2);
        videoParams.weight = 1.0F;
        this.videoView.setLayoutParams(videoParams);
        this.videoView.setPreparedListener(this);
        this.videoView.setCompletionListener(this);
        this.videoView.setErrorListener(this);
        this.rootLayout.addView(this.videoView);
        this.rootLayout.addView(this.buttons.get("bLearnMore"));
        // The default of 5 s gives 5000 ms. The timer thread is a daemon, so it does not keep the
        // process alive.
        int skipMillis = ElmeliaUtils.skipSecs.get() * 1000;
        new Timer("ChangeSkipButton", true).schedule(new SkipEnableTask(this, this), skipMillis);
        ElmeliaUtils.VdoLog.debug(this, "Allow skip after " + ElmeliaUtils.skipSecs.get() * 1000 + "ms.");
        // playAd only queues playback. False means setup failed before anything was queued, and
        // the activity then finishes without reporting the ad as shown.
        if (!playAd()) {
            this.activity.finish();
            return;
        } else {
            if (host.adType == AdType.preapp) {
                VDO.adShown(44289);
            } else {
                VDO.adShown(44290);
            }
            this.host.handleAction(4);
            return;
        }
    }

    void scheduleAdCheck(long delayMillis) {
        // Each call starts a new daemon Timer with a single task. AdCheckTask passes the same
        // delay on, so the polling interval stays fixed.
        new Timer("AdCheckTimer", true).schedule(new AdCheckTask(this, delayMillis), delayMillis);
    }

    @Override
    public final void onResume() {
        resumeVideo();
    }

    @Override
    public final void onPause() {
        pauseVideo();
    }

    /**
     * Prefers the cached file named by the ad and falls back to the ad's URL. If neither is
     * available it throws FileNotFoundException, which is caught below and makes it return false.
     * The video source and the tvi tracker are handled later on the UI thread.
     */
    private boolean playAd() {
        this.preparing.set(true);
        boolean isAdPlayed = true;
        try {
            if (adResource.fileName != null) {
                this.adFileStream = ElmeliaUtils.openCachedFile(this.activity, this.adResource.fileName);
            }
            if (this.adFileStream == null && this.adResource.url == null) {
                throw new FileNotFoundException(this.adResource.fileName);
            }

            // Copied into final locals for the runnable, which still reads the adResource and
            // videoView fields when it runs.
            final FileInputStream finalAdFileStream = this.adFileStream;
            final String url = this.adResource.url;
            this.activity.runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    try {
                        if (finalAdFileStream != null) {
                            ElmeliaUtils.VdoLog.info(this, "requested file=" + activity.getFilesDir().getAbsolutePath() + "/" + adResource.fileName);
                            // Plays from the open descriptor, so the stream has to stay open until
                            // onStart closes it.
                            videoView.setVideoFile(finalAdFileStream.getFD());
                        } else {
                            ElmeliaUtils.VdoLog.info(this, "requested url=" + url);
                            videoView.setVideoUri(Uri.parse(url));
                        }
                        reportEvent(adResource, videoView, ElmeliaUtils.TrackingEvent.tvi);
                    } catch (Exception e) {
                        // These failures happen after playAd has already returned true, so they
                        // are only logged.
                        ElmeliaUtils.VdoLog.info(this, e.toString());
                    }
                }
            });
        } catch (Exception e) {
            isAdPlayed = false;
            ElmeliaUtils.VdoLog.info(this, "Error setting up video to run. " + e.toString());
        }
        return isAdPlayed;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        ElmeliaUtils.VdoLog.error(this, "OnError called");
        this.activity.finish();
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        ElmeliaUtils.VdoLog.verbose(this, "Prepared called");
        // Cleared before resumeVideo, so its start is no longer blocked.
        this.preparing.set(false);
        resumeVideo();
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        ElmeliaUtils.VdoLog.verbose(this, "Completion called");
        // Waits one second on a daemon timer before AdEndTask ends the ad.
        new Timer("WaitForABitAtEnd", true).schedule(new AdEndTask(this), 1000L);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and mute keys return false, so the system still handles them. Home falls out of
        // the switch, finishes the activity and returns false. Every other key is consumed by
        // returning true.
        switch (keyCode) {
            default:
                ElmeliaUtils.VdoLog.verbose(this, "Ignoring " + event.toString() + "button");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_MUTE:
                return false;
            case KeyEvent.KEYCODE_HOME:
        }
        this.activity.finish();
        return false;
    }

    @Override
    public final void onStart() {
        // Stops a playing video and releases the cached file stream. The field is cleared, so a
        // second call does nothing.
        if ((this.videoView != null) && (this.videoView.isPlaying()))
            this.videoView.stopVideo();
        if (this.adFileStream != null) {
            try {
                this.adFileStream.close();
            } catch (Exception e) {
                ElmeliaUtils.VdoLog.info(this, "Error while closing the ad's file input stream: " + e);
            }
            this.adFileStream = null;
        }
    }

    @Override
    public final Dialog createDialog(int id) {
        // Only id 7, the loading spinner shown by startAd, gets a dialog, and it is indeterminate
        // and cannot be cancelled. Any other id returns null.
        ProgressDialog dialog = null;
        switch (id) {
            default:
                break;
            case 7:
                dialog = new ProgressDialog(this.activity);
                dialog.setMessage("Loading...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
        }
        return dialog;
    }

    final void pauseVideo() {
        // Posted to the UI thread so that skip clicks and the host's onPause can call it from
        // anywhere. Nothing happens if the view is absent or not playing.
        this.activity.runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    if ((videoView != null) && (videoView.isPlaying()))
                        videoView.pause();
                    return;
                } catch (Exception e) {
                    ElmeliaUtils.VdoLog.info(this, "Caught exception trying to resume video - " + e);
                }
            }
        });
    }

    private void resumeVideo() {
        // Starts only when the view exists, is not playing and is not preparing. onResume and
        // onPrepared both call this method, so playback begins when the later of the two arrives.
        this.activity.runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    if ((videoView != null) && (!videoView.isPlaying()) && (!preparing.get()))
                        videoView.start();
                    return;
                } catch (Exception e) {
                    ElmeliaUtils.VdoLog.verbose(this, "Caught exception trying to resume video - " + e);
                }
            }
        });
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Each touch toggles between pause and play on the UI thread. Returning false leaves the
        // touch event unconsumed.
        try {
            this.activity.runOnUiThread(new Runnable() {
                public final void run() {
                    try {
                        if (videoView.isPlaying())
                            videoView.pause();
                        else
                            videoView.start();
                    } catch (Exception e) {
                        ElmeliaUtils.VdoLog.verbose(this, "Caught exception trying to respond to touch - " + e);
                    }
                }
            });
        } catch (Exception e) {
            ElmeliaUtils.VdoLog.info(this, "caught expception:" + e.toString());
        }
        return false;
    }

    final View getRootLayout() {
        return this.rootLayout;
    }

    // Sends the tracking URLs registered for the event, stamped with the current playback second and signed.
    static void reportEvent(AdLoader.AdItem ad,
            AdVideoView videoView, ElmeliaUtils.TrackingEvent event) {
        // Nothing is sent when the ad, its tracker map or the event's list is missing. A negative
        // position is clamped to 0, and a position of 7400 ms gives 7 for [vdo_du]. Each URL gets
        // a fresh durationParams, so [vdo_ts] is the time of sending, and it is signed after
        // substitution.
        if ((ad != null) && (ad.trackers != null) && (ad.trackers.get(event) != null)) {
            int secs = videoView.getCurrentPosition() / 1000;
            if (secs < 0) {
                secs = 0;
            }
            Iterator<String> urls = ad.trackers.get(event).iterator();
            while (true) {
                if (!urls.hasNext()) {
                    return;
                }
                String urlStr = ElmeliaUtils.replaceTokens(urls.next(), ElmeliaUtils.durationParams(secs));
                urlStr = ElmeliaUtils.signUrl(urlStr);
                new TrackerSender().send(new String[]{urlStr});
            }
        }

    }
}
