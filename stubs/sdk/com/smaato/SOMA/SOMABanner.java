// Stand-in for the Smaato SDK's banner view: an empty view that fetches no ad.
package com.smaato.SOMA;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SOMABanner extends View {
	public SOMABanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPubID(String id) {
	}

	public void setAdID(String id) {
	}

	public void setAutoRefresh(boolean on) {
	}

	public void setLocationUpdateEnabled(boolean on) {
	}

	public void setLocation(double latitude, double longitude) {
	}

	public void nextAd(int seconds) {
	}

	public void fetchDrawableOnThread() {
	}
}
