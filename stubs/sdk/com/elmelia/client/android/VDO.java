// Stand-in for the entry point of the video ad SDK: it keeps the key, the start time and the
// listener, and passes adShown and noAdsAvailable on to that listener.
package com.elmelia.client.android;

import android.content.Context;

public class VDO {
	public interface AdEventListener {
		void adShown(int adType);

		void noAdsAvailable(int adType, int willCheckAgainAfterSeconds);
	}

	private static String sApiKey;
	private static long sStartTimeSec;
	private static AdEventListener sListener;

	public static void initialize(String apiKey, Context context) {
		sApiKey = apiKey;
		sStartTimeSec = System.currentTimeMillis() / 1000;
	}

	public static boolean isInitialized(Context context) {
		return sApiKey != null;
	}

	public static String getApiKey(Context context) {
		return sApiKey;
	}

	public static long getStartTimeSec(Context context) {
		return sStartTimeSec;
	}

	public static void setListener(AdEventListener listener) {
		sListener = listener;
	}

	static void adShown(int adType) {
		if (sListener != null) {
			sListener.adShown(adType);
		}
	}

	static void noAdsAvailable(int adType, int willCheckAgainAfterSeconds) {
		if (sListener != null) {
			sListener.noAdsAvailable(adType, willCheckAgainAfterSeconds);
		}
	}
}
