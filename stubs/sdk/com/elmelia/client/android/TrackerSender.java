// Stand-in for the video ad SDK's tracker: it requests each tracking url in the background.
package com.elmelia.client.android;

import java.net.HttpURLConnection;
import java.net.URL;

final class TrackerSender extends BackgroundTask<String, Void, Void> {

	void send(String[] urls) {
		execute(urls);
	}

	@Override
	public Void doInBackground(String... urls) {
		for (String url : urls) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				ElmeliaUtils.VdoLog.debug(this, url + " -> " + connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				ElmeliaUtils.VdoLog.info(this, "Tracker failed: " + url + " " + e);
			}
		}
		return null;
	}
}
