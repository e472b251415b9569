// Stand-in for the MiteRix SDK's ad: it has no image and does no network activity.
package com.miteRix.ads;

import android.graphics.Bitmap;

public class MiteRixAd {
	public interface ConnectionListener {
		void onNetworkActivityStart();

		void onNetworkActivityEnd();
	}

	public void setConnectionListener(ConnectionListener listener) {
	}

	public Bitmap getImage() {
		return null;
	}

	public void clicked() {
	}
}
