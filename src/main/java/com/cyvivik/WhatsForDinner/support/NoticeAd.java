/*
 * Wraps one ad's JSON object and reads it as either an image ad or an icon-and-title ad. isValid
 * checks that the URL and the fields each kind needs are present and non-empty.
 */
package com.cyvivik.WhatsForDinner.support;

import android.util.Log;

import org.json.JSONObject;

public class NoticeAd{
	
	public static final String URL = "url";
	public static final String IMAGE = "image";
	public static final String ICON = "icon";
	public static final String TITLE = "title";
	
	public static final int TYPE_ERROR = -1;
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_ICON_TITLE = 1;

	private JSONObject mAd = null;
		
	/**
	 * Unparseable text leaves mAd null, which isValid reports as invalid; getType and getValue
	 * expect a non-null object.
	 */
	public NoticeAd(String json) {
		try {
			mAd = new JSONObject(json);
		} catch (Exception e) {
			mAd = null;
		}
	}
	
	public NoticeAd(JSONObject json) {
		mAd = json;
	}

	/**
	 * An image key takes precedence over the others. An icon without a title gives TYPE_ERROR.
	 */
	public int getType() {
		int type = TYPE_ERROR;
		if (mAd.has(IMAGE)) {
			type = TYPE_IMAGE;
		} else if (mAd.has(ICON) && mAd.has(TITLE)) {
			type = TYPE_ICON_TITLE;
		}
		return type;
	}
	
	public boolean isValid() {
		boolean valid = false;
		if (mAd != null) {
			try {
				// All ads require a URL.
				String url = getValue(URL);
				// The URL must be a non-empty string; a missing key makes getValue return null.
				if (url != null && url.length() != 0) {
				
					// Depending on the type, there may be other parameters required.
					switch (getType()) {
					case TYPE_IMAGE:
						String img = getValue(IMAGE);
						if (img == null || img.length() == 0) {
							return false;
						}
						break;
					case TYPE_ICON_TITLE:
						String icon = getValue(ICON);
						if (icon == null || icon.length() == 0) {
							return false;
						}
						String title = getValue(TITLE);
						if (title == null || title.length() == 0) {
							return false;
						}
						break;
					// Ads of TYPE_ERROR are never valid.
					default:
						return false;
					}
					
					// The ad is valid.
					valid = true;
				}
			} catch (Exception x) {
				
			}
		}
		return valid;
	}
	
	/**
	 * Returns null and logs when the key is missing or its value cannot be read as a string.
	 */
	public String getValue(String key) {
		String val = null;
		try {
			val = mAd.getString(key);
		} catch (Exception e) {
			Log.e("NoticeAd.getValue()", "NOTICE SOFTWARE - ERROR PARSING AD VALUE");
		}
		return val;
	}
}
