// Stand-in for the MiteRix SDK's manager: there is no ad server to name content for.
package com.miteRix.ads;

public class MiteRixAdManager {
	public static void setContentName(String name) {
	}
}
