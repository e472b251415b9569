/*
 * Shows full-screen video ads from one of two sources, an MMAdView or the VDO client, and
 * rate-limits them. showAd only proceeds when the stored last-shown time is older than the stored
 * timeout. It records the new time and then requests the configured type. Each source's failure
 * listener can fall back to the other source when the fallback preference is set. A per-instance
 * retry counter limits one showAd call to two requests. Timeout, fallback and last-shown time live
 * in the app's shared preferences, so they are shared across instances and persist.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;
import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.NNApplication;
import com.cyvivik.WhatsForDinner.R;
import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOActivity;

public class VideoAd
{
	public static final String MILLENNIAL_KEY = "millennial";
	public static final String IVDOPIA_KEY = "elmelia";
	
	public static final int DEFAULT_TIMEOUT = 600000; // 10 minutes
	
	private static final int NONE_TYPE = 0;
	private static final int IVDOPIA_TYPE = 1;
	private static final int MILLENNIAL_TYPE = 2;
	/**
	 * Caps attempts per showAd call: the first request plus at most one fallback request.
	 */
	private static final int NUM_TYPES = 2;
	/**
	 * Static, so setAdType affects every VideoAd. Until setAdType is called, ads come from
	 * MMAdView.
	 */
	private static int mAdType = MILLENNIAL_TYPE;
	private NNActivity mActivity = null;
	private MMAdView mMillennialAd;
	private int mRetries = 0;
	
	private static final String VIDEOUT_AD_TIMEOUT_KEY = "video_ad_timeout_key";
	private static final String VIDEOUT_AD_FALLBACK_KEY = "video_ad_fallback_key";
	
	private static final String VIDEOUT_AD_LAST_SHOWN_KEY = "video_ad_last_shown_key";
	
	/**
	 * The activity's layout must contain a RelativeLayout with id advertisement, because the
	 * constructor adds the ad view to it.
	 */
	public VideoAd(NNActivity a)
	{
		mActivity = a;
		mMillennialAd = new MMAdView(mActivity,
				mActivity.getResources().getString(R.string.millennial_id),
				"MMFullScreenAdTransition", -1);
		RelativeLayout adView = (RelativeLayout)
				mActivity.findViewById(R.id.advertisement);
		MMAdView.MMAdListener listener = new MMAdView.MMAdListener()
		  {
		    @Override
		    public void MMAdReturned(MMAdView adView)
		    {
		    }

		    @Override
		    public void MMAdFailed(MMAdView adView)
		    {
		      if ( getFallback() ) {
		    	  // fall back to ivdopia after millennial fails
		    	  showAdInternal(IVDOPIA_TYPE);
		      }
		    }

		    @Override
		    public void MMAdClickedToNewBrowser(MMAdView adView)
		    {
		    }

		    @Override
		    public void MMAdClickedToOverlay(MMAdView adView)
		    {
		    }

		    @Override
		    public void MMAdOverlayLaunched(MMAdView adView)
		    {
		    }
		  };
		mMillennialAd.setListener(listener);
		// Zero-size layout params keep the MMAdView invisible in the layout; its ad uses a
		// full-screen transition instead.
		adView.addView(mMillennialAd,
				new RelativeLayout.LayoutParams(0, 0));

		VDO.AdEventListener ivdopiaListener =
				new VDO.AdEventListener()
				{
					public void adStart(int adType)
					{
					}

					@Override
					public void adShown(int adType)
					{
					}

					@Override
					public void noAdsAvailable(int adType,
							int willCheckAgainAfterSeconds)
					{
						if ( getFallback() ) {
							// fall back to millennial after ivdopia fails
							showAdInternal(MILLENNIAL_TYPE);
						}
					}
				};
		VDO.setListener(ivdopiaListener);
	}
	
	/**
	 * Null, empty or unrecognised keys select NONE_TYPE. With NONE_TYPE, showAd still records the
	 * time and uses up an attempt, but requests nothing.
	 */
	public static void setAdType(String type)
	{
		if ( type == null ||type.equals("") )
		{
			mAdType = NONE_TYPE;
		} else if ( type.equals(IVDOPIA_KEY) ) {
			mAdType = IVDOPIA_TYPE;
		} else if ( type.equals(MILLENNIAL_KEY) ) {
			mAdType = MILLENNIAL_TYPE;
		} else {
			mAdType = NONE_TYPE;
		}
	}

	/**
	 * Timeout, fallback and last-shown values share the preferences file named by
	 * Settings.getPrefsString(). commit writes synchronously.
	 */
	public static void setTimeout(long timeout)
	{
		SharedPreferences prefs =
				NNApplication.mInstance.getSharedPreferences(
						Settings.getPrefsString(), 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(VIDEOUT_AD_TIMEOUT_KEY, timeout);
		editor.commit();
	}
	
	public static long getTimeout()
	{
		return NNApplication.mInstance.getSharedPreferences(
				Settings.getPrefsString(), 0).
				getLong(VIDEOUT_AD_TIMEOUT_KEY, DEFAULT_TIMEOUT);
	}

	public static void setFallback(boolean use)
	{
		SharedPreferences prefs =
				NNApplication.mInstance.getSharedPreferences(
						Settings.getPrefsString(), 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(VIDEOUT_AD_FALLBACK_KEY, use);
		editor.commit();
	}
	
	public static boolean getFallback()
	{
		return NNApplication.mInstance.getSharedPreferences(
				Settings.getPrefsString(), 0).
				getBoolean(VIDEOUT_AD_FALLBACK_KEY, false);
	}

	public void showAd()
	{
		if ( checkAdTime() )
		{
			// The time is stored before the request, so a failed or empty ad still starts a new
			// timeout window.
			setLastShown(System.currentTimeMillis());
			mRetries = 0;
			showAdInternal(mAdType);
		}
	}
	
	private void showAdInternal(int type)
	{
		// Example: showAd sets mRetries to 0, and the first request raises it to 1. A fallback
		// from a failure listener raises it to 2. Any further fallback returns here without a
		// request.
		if ( mRetries < NUM_TYPES )
		{
			++mRetries;
		} else {
			// give up
			return;
		}
		
		switch (type)
		{
		case IVDOPIA_TYPE:
			showIvdopia();
			break;
		case MILLENNIAL_TYPE:
			mMillennialAd.callForAd();
			break;
		case NONE_TYPE:
		default:
			break;
		}
	}
	
	private boolean checkAdTime()
	{
		// The last-shown time defaults to 0, so the first call ever passes. With the default
		// timeout, a call 300000 ms after the last ad fails, because 300000 is not greater than
		// 600000.
		long timeGap = System.currentTimeMillis() - getLastShown();
		return timeGap > getTimeout();
	}
	
	private static void setLastShown(long time)
	{
		SharedPreferences prefs =
				NNApplication.mInstance.getSharedPreferences(
						Settings.getPrefsString(), 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(VIDEOUT_AD_LAST_SHOWN_KEY, time);
		editor.commit();
	}
	
	private static long getLastShown()
	{
		return NNApplication.mInstance.getSharedPreferences(
				Settings.getPrefsString(), 0).
				getLong(VIDEOUT_AD_LAST_SHOWN_KEY, 0);
	}
	
	private void showIvdopia()
	{
		// VDOActivity finishes at once unless VDO is initialized, so initialization must come
		// before the activity starts.
		VDO.initialize(
			NNApplication.mInstance.getResources().getString(
					R.string.ivdopia_id), mActivity);

		Intent next = new Intent();
		next.setClass(mActivity, VDOActivity.class);
		// VDOActivity's onCreate maps this value to an AdDialogController of AdType.inapp.
		next.putExtra("vik_adType", 44290);
		mActivity.startActivity(next);
	}
}
