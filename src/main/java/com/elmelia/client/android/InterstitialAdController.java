package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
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
    AdLoader.AdItem adResource;
    Activity activity;
    Map<String, View> buttons = new HashMap();
    long elapsedMillis = 0;
    private FileInputStream adFileStream;
    private LinearLayout rootLayout;
    private final AtomicBoolean preparing = new AtomicBoolean(false);
    AdVideoView videoView;

    InterstitialAdController(Activity paramActivity, AdDialogController paramAdDialogController) {
        this.activity = paramActivity;
        this.host = paramAdDialogController;
        paramAdDialogController.setListener(this);
        this.rootLayout = new LinearLayout(paramActivity);
        this.rootLayout.setOrientation(1);
        this.rootLayout.setGravity(1);
        this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        this.rootLayout.setBackgroundColor(-16777216);
    }

    private void addButton(String text, String buttonId, boolean isClickable) {
        Button button = new Button(this.activity);
        button.setText(text);
        GradientDrawable gradient1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-1433892728, -1439485133});
        gradient1.setCornerRadius(10.0F);

        GradientDrawable gradient2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-13421773, -7829368});
        gradient2.setCornerRadius(10.0F);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{16842919}, gradient2);
        states.addState(new int[0], gradient1);

        button.setBackgroundDrawable(states);
        button.setTextSize(15.0F);
        button.setPadding(10, 0, 10, 0);
        button.setTextColor(-1426063361);
        this.buttons.put(buttonId, button);
        button.setClickable(isClickable);
    }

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

    final void buildLayout() {
        String str = "";
        if (this.host.adType == AdType.preapp)
        {
            str = "Loading app ...";
        }
        addButton("Ads by iAdnexa", "bElmelia", false);
        addButton(str, "bSkip", false);
        addButton("Learn more", "bLearnMore", true);
        ((Button) this.buttons.get("bLearnMore")).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View paramView) {
                InterstitialAdController.reportEvent(InterstitialAdController.this.adResource, InterstitialAdController.this.videoView, ElmeliaUtils.TrackingEvent.tcl);
                InterstitialAdController.this.host.handleAction(2);
            }
        });
        new LinearLayout(this.activity).setOrientation(0);
        TableLayout localTableLayout = new TableLayout(this.activity);
        localTableLayout.setStretchAllColumns(true);
        localTableLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        TableRow localTableRow = new TableRow(this.activity);
        localTableRow.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        localTableRow.addView((View) this.buttons.get("bElmelia"));
        localTableRow.addView((View) this.buttons.get("bSkip"));
        localTableLayout.addView(localTableRow);
        this.rootLayout.addView(localTableLayout);
        this.videoView = new AdVideoView(this.activity);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, 10);
        localLayoutParams.setMargins(1, 2, 1, 2);
        localLayoutParams.weight = 1.0F;
        this.videoView.setLayoutParams(localLayoutParams);
        this.videoView.setPreparedListener(this);
        this.videoView.setCompletionListener(this);
        this.videoView.setErrorListener(this);
        this.rootLayout.addView(this.videoView);
        this.rootLayout.addView((View) this.buttons.get("bLearnMore"));
        int secondsInMiliseconds = (ElmeliaUtils.skipSecs.get() * 1000);
        new Timer("ChangeSkipButton", true).schedule(new SkipEnableTask(this, this), secondsInMiliseconds);
        ElmeliaUtils.VdoLog.debug(this, "Allow skip after " + ElmeliaUtils.skipSecs.get() * 1000 + "ms.");
        boolean bool = playAd();
        if (!bool) {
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

    void scheduleAdCheck(long paramLong) {
        new Timer("AdCheckTimer", true).schedule(new AdCheckTask(this, paramLong), paramLong);
    }

    @Override
    public final void onResume() {
        resumeVideo();
    }

    @Override
    public final void onPause() {
        pauseVideo();
    }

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

            final FileInputStream finalAdFileStream = this.adFileStream;
            final String url = this.adResource.url;
            this.activity.runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    try {
                        if (finalAdFileStream != null) {
                            ElmeliaUtils.VdoLog.info(this, "requested file=" + InterstitialAdController.this.activity.getFilesDir().getAbsolutePath() + "/" + InterstitialAdController.this.adResource.fileName);
                            InterstitialAdController.this.videoView.setVideoFile(finalAdFileStream.getFD());
                        } else {
                            ElmeliaUtils.VdoLog.info(this, "requested url=" + url);
                            InterstitialAdController.this.videoView.setVideoUri(Uri.parse(url));
                        }
                        InterstitialAdController.reportEvent(InterstitialAdController.this.adResource, InterstitialAdController.this.videoView, ElmeliaUtils.TrackingEvent.tvi);
                    } catch (Exception localException) {
                        ElmeliaUtils.VdoLog.info(this, localException.toString());
                    }
                }
            });
        } catch (Exception localException) {
            isAdPlayed = false;
            ElmeliaUtils.VdoLog.info(this, "Error setting up video to run. " + localException.toString());
        }
        return isAdPlayed;
    }

    @Override
    public final boolean onError(MediaPlayer paramMediaPlayer, int paramInt1, int paramInt2) {
        ElmeliaUtils.VdoLog.error(this, "OnError called");
        this.activity.finish();
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer paramMediaPlayer) {
        ElmeliaUtils.VdoLog.verbose(this, "Prepared called");
        this.preparing.set(false);
        resumeVideo();
    }

    @Override
    public final void onCompletion(MediaPlayer paramMediaPlayer) {
        ElmeliaUtils.VdoLog.verbose(this, "Completion called");
        new Timer("WaitForABitAtEnd", true).schedule(new AdEndTask(this), 1000L);
    }

    @Override
    public final boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        switch (paramInt) {
            default:
                ElmeliaUtils.VdoLog.verbose(this, "Ignoring " + paramKeyEvent.toString() + "button");
                return true;
            case 25:
            case 24:
            case 91:
                return false;
            case 3:
        }
        this.activity.finish();
        return false;
    }

    @Override
    public final void onStart() {
        if ((this.videoView != null) && (this.videoView.isPlaying()))
            this.videoView.stopVideo();
        if (this.adFileStream != null) {
            try {
                this.adFileStream.close();
            } catch (Exception localException) {
                ElmeliaUtils.VdoLog.info(this, "Error while closing the ad's file input stream: " + localException);
            }
            this.adFileStream = null;
        }
    }

    @Override
    public final Dialog createDialog(int paramInt) {
        Object localObject = null;
        switch (paramInt) {
            default:
                break;
            case 7:
                localObject = new ProgressDialog(this.activity);
                ((ProgressDialog) localObject).setMessage("Loading...");
                ((ProgressDialog) localObject).setIndeterminate(true);
                ((ProgressDialog) localObject).setCancelable(false);
        }
        return (Dialog) localObject;
    }

    final void pauseVideo() {
        this.activity.runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    if ((InterstitialAdController.this.videoView != null) && (InterstitialAdController.this.videoView.isPlaying()))
                        InterstitialAdController.this.videoView.pause();
                    return;
                } catch (Exception localException) {
                    ElmeliaUtils.VdoLog.info(this, "Caught exception trying to resume video - " + localException);
                }
            }
        });
    }

    private void resumeVideo() {
        this.activity.runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    if ((InterstitialAdController.this.videoView != null) && (!InterstitialAdController.this.videoView.isPlaying()) && (!InterstitialAdController.this.preparing.get()))
                        InterstitialAdController.this.videoView.start();
                    return;
                } catch (Exception localException) {
                    ElmeliaUtils.VdoLog.verbose(this, "Caught exception trying to resume video - " + localException);
                }
            }
        });
    }

    @Override
    public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
        try {
            this.activity.runOnUiThread(new Runnable() {
                public final void run() {
                    try {
                        if (InterstitialAdController.this.videoView.isPlaying())
                            InterstitialAdController.this.videoView.pause();
                        else
                            InterstitialAdController.this.videoView.start();
                    } catch (Exception localException) {
                        ElmeliaUtils.VdoLog.verbose(this, "Caught exception trying to respond to touch - " + localException);
                    }
                }
            });
        } catch (Exception localException) {
            ElmeliaUtils.VdoLog.info(this, "caught expception:" + localException.toString());
        }
        return false;
    }

    final View getRootLayout() {
        return this.rootLayout;
    }

    // Sends the tracking URLs registered for the event, stamped with the current playback second and signed.
    static void reportEvent(AdLoader.AdItem paramAdItem,
            AdVideoView paramAdVideoView, ElmeliaUtils.TrackingEvent paramTrackingEvent) {
        if ((paramAdItem != null) && (paramAdItem.trackers != null) && (paramAdItem.trackers.get(paramTrackingEvent) != null)) {
            int secs = paramAdVideoView.getCurrentPosition() / 1000;
            if (secs < 0) {
                secs = 0;
            }
            Iterator localIterator = paramAdItem.trackers.get(paramTrackingEvent).iterator();
            while (true) {
                if (!localIterator.hasNext()) {
                    return;
                }
                String urlStr = ElmeliaUtils.replaceTokens((String) localIterator.next(), ElmeliaUtils.durationParams(secs));
                urlStr = ElmeliaUtils.signUrl(urlStr);
                new TrackerSender().send(new String[]{urlStr});
            }
        }

    }
}
