// Stand-in for the AdWhirl SDK's utilities: it keeps the tag it is given.
package com.adwhirl.util;

public class AdWhirlUtil {
	private static String sTag;

	public static void setNNTag(String tag) {
		sTag = tag;
	}
}
