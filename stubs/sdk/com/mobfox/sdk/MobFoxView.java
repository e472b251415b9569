// Stand-in for the MobFox SDK's banner view: an empty view that loads no banner.
package com.mobfox.sdk;

import android.content.Context;
import android.view.View;

public class MobFoxView extends View {
	public MobFoxView(Context context, String publisherId, Mode mode, boolean includeLocation, boolean animation) {
		super(context);
	}

	public void setBannerListener(BannerListener listener) {
	}

	public void pause() {
	}

	public void resume() {
	}
}
