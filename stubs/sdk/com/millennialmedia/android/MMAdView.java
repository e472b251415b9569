// Stand-in for the Millennial Media SDK's ad view: every ad call fails, so callers fall back.
package com.millennialmedia.android;

import android.app.Activity;
import android.view.View;

public class MMAdView extends View {
	public interface MMAdListener {
		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToNewBrowser(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);
	}

	private MMAdListener mListener;

	public MMAdView(Activity activity, String apid, String adType, int refreshInterval) {
		super(activity);
	}

	public void setListener(MMAdListener listener) {
		mListener = listener;
	}

	public void callForAd() {
		if (mListener != null) {
			mListener.MMAdFailed(this);
		}
	}
}
