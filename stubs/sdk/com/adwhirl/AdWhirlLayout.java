// Stand-in for the AdWhirl SDK's AdWhirlLayout: a plain placeholder banner. Rotation and rollover
// ask the AdWhirl interface for its generic ad; no ad network is contacted.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public static class AdWhirlManager {
		public void resetRollover() {
		}
	}

	public final AdWhirlManager adWhirlManager = new AdWhirlManager();

	private AdWhirlInterface mInterface;

	public AdWhirlLayout(Activity activity, String key) {
		super(activity);
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(0xFF2E9E44);
		banner.setGravity(Gravity.CENTER);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		mInterface = i;
	}

	public void rotateThreadedDelayed() {
		postDelayed(new Runnable() {
			public void run() {
				rollover();
			}
		}, 30000);
	}

	public void rollover() {
		if (mInterface != null) {
			mInterface.adWhirlGeneric();
		}
	}
}
