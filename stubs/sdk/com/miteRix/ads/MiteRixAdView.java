// Stand-in for the MiteRix SDK's ad view: it shows the given MiteRixAdContainer for an ad with no
// image.
package com.miteRix.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MiteRixAdView extends RelativeLayout {
	public MiteRixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(new MiteRixAdContainer(new MiteRixAd(), context),
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setRefreshInterval(int seconds) {
	}
}
