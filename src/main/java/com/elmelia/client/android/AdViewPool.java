/*
 * Shares banner AdItems through a static pool guarded by poolLock: acquire reuses the oldest
 * pooled item or loads a new banner when the pool is empty. release keeps an item only if it was
 * viewed for some time. fireTrackers fills tokens in and signs each URL registered for an event,
 * then sends it.
 */
package com.elmelia.client.android;

import android.content.Context;

import com.elmelia.client.android.ElmeliaUtils.TrackingEvent;

import java.util.Map;
import java.util.Vector;

final class AdViewPool
{
	private static Vector<AdLoader.AdItem> adPool = new Vector<AdLoader.AdItem>();

	private static final Object poolLock = new Object();

	static AdLoader.AdItem acquire(Context ctx) {
		AdLoader.AdItem result = null;
		synchronized (poolLock) {
			if (adPool.size() != 0) {
				result = adPool.remove(0);
			} else {
				result = AdLoader.load(ctx, AdType.banner, false);
			}
		}
		return result;
	}

	static void release(AdLoader.AdItem ad) {
		synchronized (poolLock) {
			// Items with viewedSeconds of 0 or less are dropped.
			if (ad.viewedSeconds > 0) {
				adPool.add(ad);
			}
		}
	}

	static void fireTrackers(AdLoader.AdItem ad, TrackingEvent event) {
		// The tvi event is skipped while viewedSeconds is below bannerSecs, e.g. 3 against 5.
		if (ad == null
				|| ad.trackers == null
				|| ad.trackers.get(event) == null
				|| (ad.viewedSeconds < ElmeliaUtils.bannerSecs.get() && event == TrackingEvent.tvi)) {
			return;
		}
		for (String url : ad.trackers.get(event)) {
			Map<String, String> pars = ElmeliaUtils.durationParams(-1);
			String link = ElmeliaUtils.replaceTokens(url, pars);
			link = ElmeliaUtils.signUrl(link);
			new TrackerSender().send(new String[] { link });
		}
	}
}
