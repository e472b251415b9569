/*
 * A plain field holder for one story preview, with IDs defaulting to -1 and URLs to empty strings.
 */
package com.cyvivik.WhatsForDinner.support;

import java.util.Date;

public class PreviewData
{
    public long storyID = -1;
    public long imageID = -1;
    public Date time;
	public String teaser;
    public String headline;
    public int relatedCount;
	public String source;
	public String url = "";
	public String origUrl = "";
	public String movieUrl = "";

	public int pos;
}
