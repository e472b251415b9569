// Stand-in for the video ad SDK's playlist loader: no ad is ever cached, so load gives null, and
// a playlist read here holds no ads and no duration.
package com.elmelia.client.android;

import android.content.Context;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

final class AdLoader {

	final class AdItem {
		final String fileName;
		final String url;
		final String clickUrl;
		final Map<ElmeliaUtils.TrackingEvent, List<String>> trackers;
		final String endCardUrl;
		int viewedSeconds;

		AdItem(String id, String fileName, String url, String md5, String clickUrl, String imageUrl, int duration,
				Map<ElmeliaUtils.TrackingEvent, List<String>> trackers, String title, String endCardUrl) {
			this.fileName = fileName;
			this.url = url;
			this.clickUrl = clickUrl;
			this.trackers = trackers;
			this.endCardUrl = endCardUrl;
		}
	}

	AdLoader() {
	}

	AdLoader(InputStream playlist, Context context) {
	}

	long duration() {
		return 0;
	}

	static AdItem load(Context context, AdType type, boolean peek) {
		return null;
	}
}
