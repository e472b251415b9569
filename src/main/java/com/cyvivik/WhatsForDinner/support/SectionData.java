/*
 * Caches one SectionData per section name in a static map. createSection returns the cached entry
 * after swapping in new previews, or else builds one. The constructor turns the name into a
 * resource key and loads a thumbnail, a URL and a description from drawable and string resources
 * named by convention.
 */
package com.cyvivik.WhatsForDinner.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;
import java.util.Vector;

public class SectionData
{
	/**
	 * Entries are only ever added, so each section's resources are looked up once per process.
	 */
	private static HashMap<String, SectionData> mList = new HashMap<String, SectionData>();

	/** The name of the section. */
	public String section;

	public Bitmap thumbnail;

	/** The section description. */
	public String desc;

	public String url;

	/** A list of previews that are related under the section. */
	public Vector <PreviewData> articlePreviews;

	// Cached per section name - can't access default constructor
	public static SectionData createSection(String sectionName, Context c, Vector<PreviewData> previews)
	{
		// A reused entry keeps the thumbnail, url and desc from its first creation, and the
		// context passed here is ignored; only articlePreviews changes.
		SectionData sd = mList.get(sectionName);
		if (sd == null)
		{
			sd = new SectionData(sectionName, c, previews);
			mList.put(sectionName, sd);
		}
		else
			sd.articlePreviews = previews;

		return sd;
	}

	private SectionData(String sectionName, Context context, Vector<PreviewData> previews)
	{
		section = sectionName;
		articlePreviews = previews;

		// Massage sectionName to match resources
		String sectionKey = section.replaceAll(" ","_").toLowerCase().replaceAll("\ufffd", "e").replaceAll("\ufffd", "i").replaceAll("\ufffd", "o").replaceAll("\ufffd", "u").replaceAll("\ufffd", "a");

		// Get objects
		Resources r = context.getResources();
		
		// The key is the name lowercased with spaces turned into underscores plus further
		// character swaps, for example "Main Dishes" becomes "cat_thumb_main_dishes".
		// getIdentifier returns 0 for a missing name, which triggers the fallback to the default
		// thumbnail.
		int thumbID = r.getIdentifier("cat_thumb_" + sectionKey, "drawable", "com.cyvivik.WhatsForDinner");
		if (thumbID == 0)
		{
			// Get default
			thumbID = r.getIdentifier("cat_thumb_default", "drawable", "com.cyvivik.WhatsForDinner");
		}

		// If the default is missing too, thumbnail stays null. The cast requires the drawable to
		// be a BitmapDrawable.
		if (thumbID != 0)
			thumbnail = ((BitmapDrawable)r.getDrawable(thumbID)).getBitmap();
		
		// Get url
		int urlID = r.getIdentifier("cat_url_" + sectionKey, "string", "com.cyvivik.WhatsForDinner");
		// url and desc stay null when no matching string resource exists.
		if (urlID != 0)
			url = r.getString(urlID);

		int descID = r.getIdentifier("cat_desc_" + sectionKey, "string", "com.cyvivik.WhatsForDinner");
		if (descID != 0)
			desc = r.getString(descID);
	}
}
