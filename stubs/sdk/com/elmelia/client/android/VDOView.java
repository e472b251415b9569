// Stand-in for the video ad SDK's banner view: an empty view.
package com.elmelia.client.android;

import android.content.Context;
import android.view.View;

public class VDOView extends View {
	public VDOView(Context context) {
		super(context);
	}
}
