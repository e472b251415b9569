// Stand-in for the Facebook SDK: login always completes, and the stream.publish dialog posts the
// message it is given to a wall kept in memory and returns the new post's id.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** The posts made through the dialog, by post id. */
	public static final Map<String, String> POSTS = new LinkedHashMap<String, String>();

	private String mAppId;

	public boolean isSessionValid() {
		return mAppId != null;
	}

	public void authorize(Context context, String appId, String[] permissions, DialogListener listener) {
		// Ignores the permissions and completes at once, unlike the SDK, which first shows its
		// login.
		mAppId = appId;
		listener.onComplete(new Bundle());
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("not logged in"));
		} else if (!"stream.publish".equals(action)) {
			listener.onError(new DialogError("unknown dialog " + action));
		} else {
			Bundle values = new Bundle();
			synchronized (POSTS) {
				String postId = mAppId + "_" + (POSTS.size() + 1);
				POSTS.put(postId, parameters.getString("message"));
				values.putString("post_id", postId);
			}
			listener.onComplete(values);
		}
	}
}
