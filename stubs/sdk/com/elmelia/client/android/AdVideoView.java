// Stand-in for the video ad SDK's player view: a VideoView that takes the ad's file or url.
package com.elmelia.client.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.io.FileDescriptor;

final class AdVideoView extends VideoView {
	final String tag = "AdVideoView";
	int bufferedPercent = 0;

	AdVideoView(Context context) {
		super(context);
	}

	void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
		setOnPreparedListener(listener);
	}

	void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
		setOnCompletionListener(listener);
	}

	void setErrorListener(MediaPlayer.OnErrorListener listener) {
		setOnErrorListener(listener);
	}

	void setVideoFile(FileDescriptor fd) {
	}

	void setVideoUri(Uri uri) {
		setVideoURI(uri);
	}

	void stopVideo() {
		stopPlayback();
	}
}
