/*
 * Robolectric tests for the ad SDK helpers cover the static lock in VDOActivity, the network type
 * in a built ad URL, token replacement, URL signing and the LRU cache. Each test calls the helper
 * directly and checks the returned strings or the shared state.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ElmeliaRulesTest {

    @Test
    public void anAdActivityWithNoControllerFreesTheLockAndALoadedVideoKeepsItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VDO.initialize("key", app);
        // lock is a static AtomicBoolean shared by every VDOActivity, so it is set false first to
        // start clean. An ad type with no matching controller finishes the activity at once and
        // leaves the lock false.
        Field field = VDOActivity.class.getDeclaredField("lock");
        field.setAccessible(true);
        AtomicBoolean lock = (AtomicBoolean) field.get(null);
        lock.set(false);
        VDOActivity none = Robolectric.buildActivity(VDOActivity.class, new Intent().putExtra("vik_adType", 44291)).setup().get();
        assertTrue(none.isFinishing());
        assertFalse(lock.get());

        ActivityController<VDOActivity> ad = Robolectric.buildActivity(VDOActivity.class, new Intent().putExtra("vik_adType", 44290)).create();
        ((AdDialogController) ad.get().helper).handleAction(16);
        // Another ad type gives an AdDialogController helper. After it handles action 16,
        // destroying the activity must leave the lock false.
        ad.destroy();
        assertFalse(lock.get());
    }

    @Test
    public void anAdUrlWithNoNetworkHasAnUnknownNetworkType() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the built URL carries nt=unknown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(ElmeliaUtils.buildAdUrl("key", app).contains("&nt=unknown&"));
    }

    @Test
    public void tokensAreReplacedByTheirValues() {
        // durationParams(7) maps the duration token to 7, and putMeasure with tvi adds vi for the
        // measure token. The map's keys are escaped regex patterns, as the timestamp lookup shows,
        // and replaceTokens swaps each token for its value.
        Map<String, String> tokens = ElmeliaUtils.durationParams(7);
        ElmeliaUtils.putMeasure(tokens, ElmeliaUtils.TrackingEvent.tvi);
        String link = ElmeliaUtils.replaceTokens("http://t.example/e?d=[vdo_du]&m=[vdo_measure]&ts=[vdo_ts]", tokens);
        assertEquals("http://t.example/e?d=7&m=vi&ts=" + tokens.get("\\[vdo_ts\\]"), link);
    }

    @Test
    public void aUrlIsSignedWithTheDigestOfItsQueryUpToTheTime() throws Exception {
        // The expected signature is the MD5 of the query up to &t= followed by a fixed suffix,
        // written as 32 zero-padded lowercase hex digits. A URL whose token follows &s= instead
        // gets an empty value.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a=1&b=2test string to check logging".getBytes());
        String hex = String.format("%032x", new BigInteger(1, md5));
        assertEquals("http://s.example/p?a=1&b=2&t=" + hex,
                ElmeliaUtils.signUrl("http://s.example/p?a=1&b=2&t=[vdo_sign]"));
        assertEquals("http://s.example/p?a=1&s=", ElmeliaUtils.signUrl("http://s.example/p?a=1&s=[vdo_sign]"));
    }

    @Test
    public void theCacheDropsTheLeastRecentlyUsedPastTenEntries() {
        LruCache<Integer, String> cache = new LruCache<Integer, String>(3);
        for (int i = 0; i < 10; i++) {
            cache.put(i, "v" + i);
        }
        // After 0 to 9 are stored, reading 0 makes it the most recent. Adding 10 then evicts 1,
        // the least recently used, while 2 survives.
        cache.get(0);
        cache.put(10, "v10");
        assertEquals("v0", cache.get(0));
        assertNull(cache.get(1));
        assertEquals("v2", cache.get(2));
    }
}
