// Stand-in for the AdServer SDK's banner view: an empty view for the ad layout.
package com.adserver.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdServerView extends View {
	public AdServerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
