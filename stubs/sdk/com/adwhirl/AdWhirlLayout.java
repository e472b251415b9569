// Stand-in for the AdWhirl SDK's AdWhirlLayout: a plain placeholder banner. Like AdWhirl, it
// rotates through its rations from the moment it is created, one every 30 seconds: the
// interface's generic ad, then its custom events, called by name. No ad network is contacted.
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public static class AdWhirlManager {
		public void resetRollover() {
		}
	}

	private static final String[] RATIONS = { "adWhirlGeneric", "showNotice", "showMobFox", "showMiterix",
			"showPubmatic", "showIvdopia", "showLeadBolt", "showMojiva", "showEJam", "showAdMarvel" };

	public final AdWhirlManager adWhirlManager = new AdWhirlManager();

	private AdWhirlInterface mInterface;
	private int mNextRation = 0;

	private final Runnable mRotate = new Runnable() {
		public void run() {
			rollover();
		}
	};

	/**
	 * The key is ignored here; the real AdWhirlLayout uses it to fetch its ration settings from
	 * the AdWhirl servers.
	 */
	public AdWhirlLayout(Activity activity, String key) {
		super(activity);
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(0xFF2E9E44);
		banner.setGravity(Gravity.CENTER);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		post(mRotate);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		mInterface = i;
	}

	public void rotateThreadedDelayed() {
		removeCallbacks(mRotate);
		postDelayed(mRotate, 30000);
	}

	public void rollover() {
		String ration = RATIONS[mNextRation];
		mNextRation = (mNextRation + 1) % RATIONS.length;
		rotateThreadedDelayed();
		if (mInterface != null) {
			try {
				Method event = mInterface.getClass().getMethod(ration);
				event.setAccessible(true);
				event.invoke(mInterface);
			} catch (Exception e) {
				Log.e("AdWhirlLayout", "custom event " + ration + " failed", e);
			}
		}
	}
}
