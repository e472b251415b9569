/*
 * Static helpers shared by the ad client. Channel settings are read once from the local database
 * into atomic fields. Request and tracking URLs are built by replacing bracketed [vdo_*] tokens
 * and then signing the result. The file helpers all resolve names inside one cache subdirectory,
 * and there is a tagged logger. initialize has to run before buildAdParams or buildAdUrl if the
 * device id is to hold the Android ID rather than its placeholder.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class ElmeliaUtils {

    ///////////////////////////////////////////////////////////////
    //        Tracking Events                                    //
    ///////////////////////////////////////////////////////////////
    // the constant names are sent as the [vdo_measure] value without their leading "t"
    static enum TrackingEvent {
        /**
         * reportEvent looks up tracker URLs by these constants. The controller sends tvi when the
         * video source is set, tcl on Learn more, tsk on Skip and tae after playback ends.
         */
        tvi, tcl, tsk, tae;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    static String skipSecsKey = "skipas";
    /**
     * skipSecsKey and these two keys are database keys read by initialize. getMaxCachedKeyFor adds
     * a dot and the ad type to maxCachedKey, giving one key per type.
     */
    static String channelIdKey = "channelid";
    static String maxCachedKey = "maxcached";
    /**
     * These defaults hold until initialize finds a stored value. skipSecs is the number of seconds
     * before skip is allowed, channelId stays -1 until it is set, and bannerSecs is turned into
     * milliseconds by getBannerMillis.
     */
    static AtomicInteger skipSecs = new AtomicInteger(5);
    static AtomicInteger channelId = new AtomicInteger(-1);
    static AtomicInteger bannerSecs = new AtomicInteger(30);
    /**
     * Holds a placeholder until initialize stores the Android ID. buildAdParams copies whatever
     * value is current at call time into [vdo_di].
     */
    private static String deviceId = "noinit";
    /**
     * Set after the first initialize run even when reading the database failed, so every later
     * call returns at once.
     */
    private static boolean initialized = false;
    private static String cacheDirName = "vdo_239vhqeqf";
    static String cachePrefix = cacheDirName + '_';

    /**
     * ******************************************************************************************************
     *
     * HELPER METHODS
     *
     * ****************************************************************************************************
     */
    static String simpleNameOf(Object object) {

        // Builds the logger's prefix. A String is used as it is, and any other object yields its
        // class name after the last dot, so an anonymous runnable in the controller gives
        // InterstitialAdController$1. A null object yields an empty name.
        String name = "";
        if (object == null) {
            return name;
        }

        if (object instanceof String) {
            name = (String) object;
        } else {
            String nameO = object.getClass().getName();
            name = nameO.substring(nameO.lastIndexOf('.') + 1);

        }
        return name;
    }

    static String stackTraceOf(Exception exception) {
        // Closing the PrintWriter flushes it, so the buffer holds the whole trace before it is
        // read.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exception.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    // the map keys are regular expressions
    static String replaceTokens(String str, Map<String, String> tokensMap) {
        // Each key is applied with replaceAll in the HashMap's iteration order, which is
        // unspecified. The replacement text is also parsed for $ group references and backslashes,
        // and a later key can match text that an earlier key inserted.
        String workStr = str;


        for (String token : tokensMap.keySet()) {
            String replacement = tokensMap.get(token);
            workStr = workStr.replaceAll(token, replacement);
        }

        return workStr;
    }

    static Map<String, String> buildAdParams(String channelId, String adxId, AdType type, String accessKey) {
        // The keys are escaped patterns that match literal placeholders such as [vdo_ak]. Only the
        // device model is URL-encoded here, with an A_ prefix, so a model named Nexus 5 becomes
        // A_Nexus+5. UTF-8 is required on every Java platform, so the empty catch is not expected
        // to run; if it did, [vdo_dt] would be left unreplaced.
        HashMap<String, String> tokensMap = new HashMap<String, String>();
        tokensMap.put("\\[vdo_ver\\]", "2_6_A");
        tokensMap.put("\\[vdo_ak\\]", accessKey);
        tokensMap.put("\\[vdo_ci\\]", channelId);
        tokensMap.put("\\[vdo_ai\\]", adxId);
        try {
            tokensMap.put("\\[vdo_dt\\]", URLEncoder.encode("A_" + android.os.Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        tokensMap.put("\\[vdo_di\\]", deviceId);
        tokensMap.put("\\[vdo_at\\]", type.toString());

        return tokensMap;
    }

    static Map<String, String> durationParams(int seconds) {
        // [vdo_du] gets the given playback second and [vdo_ts] the current time in whole seconds.
        // For example, 12345678 ms becomes 12345.
        HashMap<String, String> tokensMap = new HashMap<String, String>();
        tokensMap.put("\\[vdo_du\\]", new Integer(seconds).toString());
        tokensMap.put("\\[vdo_ts\\]", new Long(System.currentTimeMillis() / 1000L).toString());
        return tokensMap;
    }

    static void putMeasure(Map<String, String> tokensMap, TrackingEvent event) {
        // Only the first t is removed, so tcl is sent as cl and tae as ae.
        tokensMap.put("\\[vdo_measure\\]", event.toString().replaceFirst("t", ""));
    }

    /**
     * The method is synchronized and checks the initialized flag, so the database is read only on
     * the first call. Each stored value overrides its default: skip seconds, channel id, maxCached
     * for each ad type, and banner seconds. A missing key keeps the default. A non-numeric value
     * makes parseInt throw inside the try, which stops the remaining reads, is logged, and still
     * lets initialization complete.
     */
    static synchronized void initialize(Context context) {
        if (ElmeliaUtils.initialized) {
            return;
        }

        DbHelper dbHelper = null;
        String value = "";
        try {
            dbHelper = new DbHelper(context).open();
            value = dbHelper.getValue(skipSecsKey);
            if (value != null) {
                ElmeliaUtils.skipSecs.set(Integer.parseInt(value));
                value = "Using DB value for skipSecs - " + ElmeliaUtils.skipSecs.get();
            } else {
                value = "Keeping default value for skipSecs - " + ElmeliaUtils.skipSecs.get();
            }
            value = dbHelper.getValue(channelIdKey);
            if (value != null) {
                ElmeliaUtils.channelId.set(Integer.parseInt(value));
                value = "Using DB value for chId - " + ElmeliaUtils.channelId.get();
            } else {
                value = "Keeping default value for chId - " + ElmeliaUtils.skipSecs.get();
            }

            for (AdType adType : AdType.values()) {
                value = dbHelper.getValue(getMaxCachedKeyFor(adType));
                if (value != null) {
                    adType.maxCached.set(Integer.parseInt(value));
                    value = "Using DB value for maxCached: " + adType + " - " + adType.maxCached.get();
                } else {
                    value = "Keeping default value for maxCached: " + adType + " - " + adType.maxCached.get();
                }
            }
            value = dbHelper.getValue("bannersec");
            if (value != null) {
                bannerSecs.set(Integer.parseInt(value));
            }
        } catch (Throwable t) {
            VdoLog.info("Adnexa.initialize", "Exception while updating channel settings. " + t);
        } finally {
            // Closes the database whether the reads succeeded or threw.
            if (dbHelper != null) {
                dbHelper.closeDb();
            }
        }
        ElmeliaUtils.initialized = true;

        // ANDROID_ID can come back null, and in that case a fixed marker string is used instead.
        deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = "NO_ID_FROM_ANDROID";
        }

        new DbHelper(context).open().closeDb();
    }

    static int getBannerMillis() {
        // The default of 30 seconds gives 30000 ms.
        return bannerSecs.get() * 1000;
    }

    static String getMaxCachedKeyFor(AdType type) {
        return maxCachedKey + "." + type;
    }

    // Puts an MD5 digest of the query part (up to "&t=") in place of [vdo_sign].
    static String signUrl(String url) {
        // startPos points just past the first ? and endPos at the first &t=. If &t= does not come
        // after the ?, or leaves nothing between them, the signature stays empty. For
        // ...?a=1&t=[vdo_sign], the text a=1 plus a fixed suffix is hashed with MD5 into 32
        // lowercase hex digits.
        int startPos = url.indexOf('?') + 1;
        int endPos = url.indexOf("&t=");
        String signature = "";

        if ((startPos >= 0) && (startPos < url.length()) && (endPos > startPos) && (endPos < url.length())) {
            String signedPart = url.substring(startPos, endPos) + "test string to check logging";
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // getBytes uses the platform's default charset, so any non-ASCII query text is
                // hashed in that encoding.
                signature = toHex(digest.digest(signedPart.getBytes()));
            } catch (Exception e) {
                VdoLog.info("Adnexa", "Exception while creating digest");
            }
        }

        // When no digest was made, the placeholder becomes an empty string. Only the first
        // [vdo_sign] is replaced.
        return url.replaceFirst("\\[vdo_sign\\]", signature);
    }

    static FileInputStream openCachedFile(Context context, String filename) throws FileNotFoundException {
        // Returns null instead of throwing when the file cannot be opened, so callers check for
        // null, as playAd and isAdFileValid do.
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        File cacheFile = new File(cacheDir, filename);

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(cacheFile);
        } catch (Exception ex) {
        }

        return stream;
    }

    static void deleteCachedFile(Context context, String filename) {
        // Ignores both the boolean result of delete and any exception, so a missing file is not
        // treated as an error.
        try {
            File cacheDir = new File(context.getCacheDir(), cacheDirName);
            File cacheFile = new File(cacheDir, filename);
            cacheFile.delete();
        } catch (Exception ex) {
        }
    }

    static void renameCachedFile(Context context, String fileIn, String fileOut) {
        // Both names resolve inside the cache subdirectory, so the file stays in that folder.
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        File oldFile = new File(cacheDir, fileIn);
        File newFile = new File(cacheDir, fileOut);
        oldFile.renameTo(newFile);
    }

    static FileOutputStream createCachedFile(Context context, String filename) throws FileNotFoundException {
        // mkdir creates only the last directory level and simply returns false when the directory
        // already exists, so repeated calls work. Opening the FileOutputStream truncates any
        // existing file with the same name.
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        try {
            cacheDir.mkdir();
        } catch (Exception e) {
            VdoLog.warn("", "Exception while creating Adnexa cache dir: " + cacheDir);
        }

        File cacheFile = new File(cacheDir, filename);
        return new FileOutputStream(cacheFile);
    }

    static boolean isAdFileValid(Context context, String filename) {
        // An existing file makes res true; the stream is then closed and a Throwable is thrown.
        // Only the final catch takes that Throwable, so the lines that clear res are skipped and
        // the method returns true. A missing file, or a failure in close, gives false, and the
        // file is deleted.
        boolean res = false;
        try {
            FileInputStream stream = ElmeliaUtils.openCachedFile(context, filename);
            if (stream != null) {
                // the file exists; its signature is not checked
                res = true;
                stream.close();
                throw new Throwable("We won't check the signature for the file.");
            }
            VdoLog.debug("checkAdFileValidity", "fileValid=" + false + ". bytes = " + 0);
            res = false;
        } catch (Exception e) {
            VdoLog.info("checkAdFileValidity", "Exception while checking file " + filename + ": " + e);
            res = false;
        } catch (Throwable t) {
        }

        if (!res) {
            // remove the unusable file from the cache
            ElmeliaUtils.deleteCachedFile(context, filename);
        }
        return res;
    }

    private static String toHex(byte[] bytes) {
        // Each byte is masked to the range 0 to 255 and written as two lowercase hex digits, with
        // a leading 0 below 16. For example, 0x0A gives 0a and 0xFF gives ff.
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            if ((bytes[i] & 0xFF) < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(bytes[i] & 0xFF));
        }
        return hex.toString();
    }

    static File getVdoCacheDir(Context context) {
        // The same subdirectory that the file helpers above resolve names against.
        return new File(context.getCacheDir(), cacheDirName);
    }

    /**
     * Fills the request template with buildAdParams plus the network type, session start second,
     * seconds since start and OS release, then signs it. Channel and ad id are passed as the fixed
     * texts cid and adid. The template has no [vdo_ci], [vdo_ai] or [vdo_at] tokens, so only the
     * other tokens take effect.
     */
    static String buildAdUrl(String accessKey, Context context) {

        Map<String, String> paramsMap = buildAdParams("cid", "adid", AdType.preapp, accessKey);

        String networkType = "mobile";
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the type is unknown.
        switch (network == null ? -1 : network.getType()) {
            // All mobile subtypes are reported as mobile; any type not listed here falls to the
            // default, unknown.
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                networkType = "mobile";
                break;
            case ConnectivityManager.TYPE_WIFI:
                networkType = "wifi";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                networkType = "wimax";
                break;
            default:
                networkType = "unknown";
        }
        VdoLog.debug("ADNEXA", android.os.Build.VERSION.RELEASE);
        VdoLog.debug("ADNEXA", "network type = " + networkType);
        VdoLog.debug("ADNEXA", "StartTime = " + VDO.getStartTimeSec(context));
        VdoLog.debug("ADNEXA", "Duration " + (System.currentTimeMillis() / 1000 - VDO.getStartTimeSec(context)));
        paramsMap.put("\\[vdo_nt\\]", networkType);
        paramsMap.put("\\[vdo_st\\]", VDO.getStartTimeSec(context) + "");
        // A start of 1000 s and a current time of 1090 s give du=90. The start time is read again
        // on each call, not cached here.
        paramsMap.put("\\[vdo_du\\]", (System.currentTimeMillis() / 1000 - VDO.getStartTimeSec(context)) + "");
        paramsMap.put("\\[vdo_os\\]", android.os.Build.VERSION.RELEASE);
        String workStr = "http://adserver.example/adserver/iphone.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]" + "&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]";
        workStr = replaceTokens(workStr, paramsMap);

        // Signing runs after token replacement, so the hash covers the filled-in query from ver=
        // up to &t=.
        workStr = signUrl(workStr);
        return workStr;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * ******************************************************************************************************
     *
     * LOGGER
     *
     * ****************************************************************************************************
     */
    static final class VdoLog {

        /**
         * Messages below INFO are dropped, so debug and verbose calls print nothing unless this
         * level is lowered.
         */
        private static int minLevel = Log.INFO;

        private static void log(int priority, Object context, String message) {
            // Every line is written under the tag VDO with the caller's simple name in front. For
            // example, info(this, "x") from the controller prints InterstitialAdController:x.
            if (priority >= minLevel) {
                String msg = simpleNameOf(context) + ":" + message;
                Log.println(priority, "VDO", msg);
            }
        }

        static void error(Object context, String message) {
            log(Log.ERROR, context, message);
        }

        static void warn(Object context, String message) {
            log(Log.WARN, context, message);
        }

        static void info(Object context, String message) {
            log(Log.INFO, context, message);
        }

        static void debug(Object context, String message) {
            log(Log.DEBUG, context, message);
        }

        static void verbose(Object context, String message) {
            log(Log.VERBOSE, context, message);
        }
    }
}
