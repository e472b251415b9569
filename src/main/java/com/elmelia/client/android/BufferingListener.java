/*
 * Copies MediaPlayer buffering progress into the AdVideoView's bufferedPercent field and logs it
 * under the view's tag.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	
	private AdVideoView videoPlayer;
	
	BufferingListener(AdVideoView avv) {
		videoPlayer = avv;	
	}
	
	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		videoPlayer.bufferedPercent = percent;
		Log.v(videoPlayer.tag, "MP Buffer:" + percent);
	}

}
