// Stand-in for the MiteRix SDK's manager: it keeps the content name it is given.
package com.miteRix.ads;

public class MiteRixAdManager {
	private static String sContentName;

	public static void setContentName(String name) {
		sContentName = name;
	}
}
