// Stand-in for the Facebook SDK's request runner: a request for a post made through the
// Facebook stand-in answers that post as JSON.
package com.facebook.android;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	/**
	 * Reads Facebook.POSTS instead of asking the Graph API: an unknown id gives onFacebookError,
	 * and a known post gives only its id and message.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				String message;
				synchronized (Facebook.POSTS) {
					message = Facebook.POSTS.get(graphPath);
				}
				if (message == null) {
					listener.onFacebookError(new FacebookError("unknown object " + graphPath));
				} else {
					try {
						listener.onComplete(new JSONObject().put("id", graphPath).put("message", message).toString());
					} catch (Exception e) {
						listener.onFacebookError(new FacebookError(e.toString()));
					}
				}
			}
		}).start();
	}
}
