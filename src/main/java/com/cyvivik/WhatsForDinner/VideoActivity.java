/*
 * Plays a movie whose URL arrives in the launching intent, falling back to a local copy in the
 * external storage download folder when the stream can't be played progressively, and asking
 * NoticeServer to download that copy when none exists. onResume reads the URL and starts playback,
 * onNewIntent swaps the extra so the next resume plays the new movie, and onPause stops any
 * pending download. Errors flow through onError, the download handler and playFile, and failures
 * end in a dialog that returns to ReaderActivity.
 */
package com.cyvivik.WhatsForDinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyvivik.WhatsForDinner.support.NoticeServer;

import java.io.File;

public class VideoActivity extends NNActivity implements MediaPlayer.OnErrorListener {

	public static final String MOVIE_KEY = "movie_url";
	
	private MediaController mController;	
	private VideoView mVideoView;
	private LinearLayout mProg;
	private ImageButton mDoneButton;

	private Uri mMovieUri = null;
	/**
	 * Receives the download outcome: a non-success code, or a finished download that still can't
	 * be read, shows the error dialog, and isDead keeps anything from happening after the activity
	 * is gone.
	 */
	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(!isDead()) {
				if(msg.what != NoticeServer.RESULT_SUCCESS || !playFile()) { // if we couldn't download or still can't play, we're toast
					showVideoError();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.video);
		mVideoView = (VideoView)findViewById(R.id.video_view);
		mController = new VideoController(this);
		mVideoView.setMediaController(mController);
		mVideoView.setOnErrorListener(this);
		mProg = (LinearLayout)findViewById(R.id.video_prog_panel);
		mDoneButton = (ImageButton)findViewById(R.id.done_button);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The progress panel shown in onResume stays up until the media is ready.
				mProg.setVisibility(View.INVISIBLE);
				mp.setLooping(false);
			}
		});
		
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				goBack();
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String movie_url = getIntent().getStringExtra(MOVIE_KEY);
		if(movie_url != null) {
			mMovieUri = Uri.parse(movie_url);
			mVideoView.setVideoURI(mMovieUri);
			mVideoView.requestFocus();
			mVideoView.start();
		}
		// The controller may have left the done button disabled, so each resume re-enables it and
		// shows the progress panel again.
		mDoneButton.setEnabled(true);
		mProg.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		NoticeServer.instance(getApplicationContext()).stopVideoDownload();
		super.onPause();
	}
	
	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// make sure our incoming intent is in place, so onResume picks up the new movie url
		String url = i.getStringExtra(MOVIE_KEY);
		// The old extra is removed first so that a new intent without a URL leaves none behind;
		// otherwise onResume would replay the previous movie.
		getIntent().removeExtra(MOVIE_KEY);
		if(url != null) {
			getIntent().putExtra(MOVIE_KEY, url);
		}
	}
	
	@Override
	public void goBack() {
		Intent intent = new Intent(this, ReaderActivity.class);
		startActivity(intent);
		finish();
	}
	
	// always returns true to mark the error as handled
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only this error code gets the local-file or download fallback; every other code goes
		// straight to the error dialog.
		if(what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			// can't stream it: play a local copy, or download one first
			try {
				if(!playFile()) {
					// When the download finishes, mDownloadHandler retries playFile, which stops
					// the progress started on the next line.
					NoticeServer.instance(getApplicationContext()).downloadVideoAsync(mMovieUri, mDownloadHandler);
					startProgress(getResources().getString(R.string.video_downloading_title), getResources().getString(R.string.video_downloading));
				}
			} catch(Exception e) {
				Log.e("VideoActivity.onError", "*** Problem with movie uri: "+mMovieUri+" ***");
				showVideoError();
			}
		} else {
			showVideoError();
		}
		return true;
	}
	
	// play a pre-downloaded local file
	private boolean playFile() {
		try {
			// For a movie URL ending in /clip.mp4 this looks for download/clip.mp4 under external
			// storage; a missing or unreadable file, or any exception, returns false.
			File f = new File(Environment.getExternalStorageDirectory(), "download/"+mMovieUri.getLastPathSegment());
			if(f.canRead()) {
				mVideoView.setVideoURI(Uri.fromFile(f));
				mVideoView.requestFocus();
				mVideoView.start();
				stopProgress();
				return true;
			}
		} catch(Exception e) {
			// nothing to do, let's just fail quietly
		}
		return false;
	}
	
	private void showVideoError() {
		if(!isDead()) {
			stopProgress();
			// The dialog is built on the activity returned by getLastSelected rather than on this
			// one.
			AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected()).
			setTitle(getResources().getString(R.string.error_video_title)).
			setMessage(getResources().getString(R.string.error_video)).
			setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					goBack();
				}
			});
			dlg.show();
		}
	}
	
	// disables the done button while the playback controls are showing
	private class VideoController extends MediaController {
		public VideoController(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
				
		public VideoController(Context context, boolean useFastForward) {
			super(context, useFastForward);
		}
		
		public VideoController(Context context) {
			super(context);
		}
		
		@Override
		public void show() {
			super.show();
			// While the playback controls are visible the done button is disabled; hide re-enables
			// it before the controls disappear.
			mDoneButton.setEnabled(false);
		}
		
		@Override
		public void show(int timeout) {
			super.show(timeout);
			mDoneButton.setEnabled(false);
		}
		
		@Override
		public void hide() {
			mDoneButton.setEnabled(true);
			super.hide();
		}
	}
	
}
