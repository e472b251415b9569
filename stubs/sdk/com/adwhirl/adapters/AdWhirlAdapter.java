// Stand-in for the AdWhirl SDK's adapter settings: there is no AdSense to set up.
package com.adwhirl.adapters;

public class AdWhirlAdapter {
	public static void setGoogleAdSenseCompanyName(String name) {
	}

	public static void setGoogleAdSenseAppName(String name) {
	}

	public static void setGoogleAdSenseExpandDirection(String direction) {
	}
}
