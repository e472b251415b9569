// Stand-in for the AdWhirl SDK's adapter settings: it keeps the AdSense values it is given.
package com.adwhirl.adapters;

public class AdWhirlAdapter {
	private static String sCompanyName;
	private static String sAppName;
	private static String sExpandDirection;

	public static void setGoogleAdSenseCompanyName(String name) {
		sCompanyName = name;
	}

	public static void setGoogleAdSenseAppName(String name) {
		sAppName = name;
	}

	public static void setGoogleAdSenseExpandDirection(String direction) {
		sExpandDirection = direction;
	}
}
