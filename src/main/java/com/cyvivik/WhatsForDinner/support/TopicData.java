/*
 * Holds one integer rank and one string tag, initially zero and empty.
 */
package com.cyvivik.WhatsForDinner.support;

public class TopicData
{
	public int rank = 0;
	public String tag = "";
}
