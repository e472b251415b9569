// Stand-in for the AdWhirl SDK's utilities: there is no ad server to tag requests for.
package com.adwhirl.util;

public class AdWhirlUtil {
	public static void setNNTag(String tag) {
	}
}
