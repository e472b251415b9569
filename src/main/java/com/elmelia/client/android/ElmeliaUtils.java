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
        tvi, tcl, tsk, tae;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    static String simpleName = "skipas";
    static String channelIdKey = "channelid";
    static String maxCachedKey = "maxcached";
    static AtomicInteger skipSecs = new AtomicInteger(5);
    static AtomicInteger channelId = new AtomicInteger(-1);
    static AtomicInteger bannerSecs = new AtomicInteger(30);
    private static String deviceId = "noinit";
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
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        exception.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    // the map keys are regular expressions
    static String replaceTokens(String str, Map<String, String> tokensMap) {
        String workStr = str;


        for (String writer : tokensMap.keySet()) {
            String replacement = tokensMap.get(writer);
            workStr = workStr.replaceAll(writer, replacement);
        }

        return workStr;
    }

    static Map<String, String> buildAdParams(String channelId, String adxId, AdType type, String accessKey) {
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

    static Map<String, String> durationParams(int paramInt) {
        HashMap<String, String> tokensMap = new HashMap<String, String>();
        tokensMap.put("\\[vdo_du\\]", new Integer(paramInt).toString());
        tokensMap.put("\\[vdo_ts\\]", new Long(System.currentTimeMillis() / 1000L).toString());
        return tokensMap;
    }

    static void putMeasure(Map<String, String> tokensMap, TrackingEvent event) {
        tokensMap.put("\\[vdo_measure\\]", event.toString().replaceFirst("t", ""));
    }

    static synchronized void initialize(Context context) {
        if (ElmeliaUtils.initialized) {
            return;
        }

        DbHelper dbHelper = null;
        String counter = "";
        try {
            dbHelper = new DbHelper(context).open();
            counter = dbHelper.getValue(simpleName);
            if (counter != null) {
                ElmeliaUtils.skipSecs.set(Integer.parseInt(counter));
                counter = "Using DB value for skipSecs - " + ElmeliaUtils.skipSecs.get();
            } else {
                counter = "Keeping default value for skipSecs - " + ElmeliaUtils.skipSecs.get();
            }
            counter = dbHelper.getValue(channelIdKey);
            if (counter != null) {
                ElmeliaUtils.channelId.set(Integer.parseInt(counter));
                counter = "Using DB value for chId - " + ElmeliaUtils.channelId.get();
            } else {
                counter = "Keeping default value for chId - " + ElmeliaUtils.skipSecs.get();
            }

            for (AdType adType : AdType.values()) {
                counter = dbHelper.getValue(getMaxCachedKeyFor(adType));
                if (counter != null) {
                    adType.maxCached.set(Integer.parseInt(counter));
                    counter = "Using DB value for maxCached: " + adType + " - " + adType.maxCached.get();
                } else {
                    counter = "Keeping default value for maxCached: " + adType + " - " + adType.maxCached.get();
                }
            }
            counter = dbHelper.getValue("bannersec");
            if (counter != null) {
                bannerSecs.set(Integer.parseInt(counter));
            }
        } catch (Throwable localThrowable) {
            VdoLog.info("Adnexa.initialize", "Exception while updating channel settings. " + localThrowable);
        } finally {
            if (dbHelper != null) {
                dbHelper.closeDb();
            }
        }
        ElmeliaUtils.initialized = true;

        deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = "NO_ID_FROM_ANDROID";
        }

        new DbHelper(context).open().closeDb();
    }

    static int getBannerMillis() {
        return bannerSecs.get() * 1000;
    }

    static String getMaxCachedKeyFor(AdType type) {
        return maxCachedKey + "." + type;
    }

    // Puts an MD5 digest of the query part (up to "&t=") in place of [vdo_sign].
    static String signUrl(String paramString) {
        int startPos = paramString.indexOf('?') + 1;
        int endPos = paramString.indexOf("&t=");
        String str = "";

        if ((startPos >= 0) && (startPos < paramString.length()) && (endPos > startPos) && (endPos < paramString.length())) {
            String signedPart = paramString.substring(startPos, endPos) + "test string to check logging";
            try {
                MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
                str = toHex(localMessageDigest.digest(signedPart.getBytes()));

                String md5 = "substr:" + signedPart + ". md5:" + str + ". str:" + paramString;
            } catch (Exception localException) {
                VdoLog.info("Adnexa", "Exception while creating digest");
            }
        }

        return paramString.replaceFirst("\\[vdo_sign\\]", str);
    }

    static FileInputStream openCachedFile(Context context, String filename) throws FileNotFoundException {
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
        try {
            File cacheDir = new File(context.getCacheDir(), cacheDirName);
            File cacheFile = new File(cacheDir, filename);
            cacheFile.delete();
        } catch (Exception ex) {
        }
    }

    static void renameCachedFile(Context context, String fileIn, String fileOut) {
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        File oldFile = new File(cacheDir, fileIn);
        File newFile = new File(cacheDir, fileOut);
        oldFile.renameTo(newFile);
    }

    static FileOutputStream createCachedFile(Context context, String filename) throws FileNotFoundException {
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
            String message = "Throwable: " + t;
        }

        if (!res) {
            // remove the unusable file from the cache
            ElmeliaUtils.deleteCachedFile(context, filename);
        }
        return res;
    }

    private static String toHex(byte[] paramArrayOfByte) {
        StringBuffer localStringBuffer = new StringBuffer();
        for (int i = 0; i < paramArrayOfByte.length; ++i) {
            if ((paramArrayOfByte[i] & 0xFF) < 16) {
                localStringBuffer.append("0");
            }
            localStringBuffer.append(Integer.toHexString(paramArrayOfByte[i] & 0xFF));
        }
        return localStringBuffer.toString();
    }

    static File getVdoCacheDir(Context paramContext) {
        return new File(paramContext.getCacheDir(), cacheDirName);
    }

    static String buildAdUrl(String accessKey, Context context) {

        HashMap<String, String> paramsMap = (HashMap<String, String>) buildAdParams("cid", "adid", AdType.preapp, accessKey);

        String str = "mobile";
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the type is unknown.
        switch (network == null ? -1 : network.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case 2:
            case 3:
            case 4:
            case 5:
                str = "mobile";
                break;
            case ConnectivityManager.TYPE_WIFI:
                str = "wifi";
                break;
            case 6:
                str = "wimax";
                break;
            default:
                str = "unknown";
        }
        VdoLog.debug("ADNEXA", android.os.Build.VERSION.RELEASE);
        VdoLog.debug("ADNEXA", "network type = " + str);
        VdoLog.debug("ADNEXA", "StartTime = " + VDO.getStartTimeSec(context));
        VdoLog.debug("ADNEXA", "Duration " + (System.currentTimeMillis() / 1000 - VDO.getStartTimeSec(context)));
        paramsMap.put("\\[vdo_nt\\]", str);
        paramsMap.put("\\[vdo_st\\]", VDO.getStartTimeSec(context) + "");
        paramsMap.put("\\[vdo_du\\]", (System.currentTimeMillis() / 1000 - VDO.getStartTimeSec(context)) + "");
        paramsMap.put("\\[vdo_os\\]", android.os.Build.VERSION.RELEASE);
        String workStr = "http://adserver.example/adserver/iphone.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]" + "&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]";
        workStr = replaceTokens(workStr, paramsMap);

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

        private static int minLevel = 4;

        private static void log(int paramInt, Object context, String message) {
            if (paramInt >= minLevel) {
                String msg = simpleNameOf(context) + ":" + message;
                Log.println(paramInt, "VDO", msg);
            }
        }

        static void error(Object paramObject, String paramString) {
            log(6, paramObject, paramString);
        }

        static void warn(Object paramObject, String paramString) {
            log(5, paramObject, paramString);
        }

        static void info(Object paramObject, String paramString) {
            log(4, paramObject, paramString);
        }

        static void debug(Object paramObject, String paramString) {
            log(3, paramObject, paramString);
        }

        static void verbose(Object paramObject, String paramString) {
            log(2, paramObject, paramString);
        }
    }
}
