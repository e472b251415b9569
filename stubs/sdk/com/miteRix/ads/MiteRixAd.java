// Stand-in for the MiteRix SDK's ad: it has no image and reports no network activity.
package com.miteRix.ads;

import android.graphics.Bitmap;

public class MiteRixAd {

	public interface ConnectionListener {
		void onNetworkActivityStart();

		void onNetworkActivityEnd();
	}

	private ConnectionListener mListener;

	public void setConnectionListener(ConnectionListener listener) {
		mListener = listener;
	}

	public Bitmap getImage() {
		return null;
	}

	public void clicked() {
	}
}
