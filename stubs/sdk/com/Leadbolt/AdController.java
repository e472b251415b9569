// Stand-in for the LeadBolt SDK's ad controller: it loads and destroys nothing.
package com.Leadbolt;

import android.app.Activity;

public class AdController {
	public AdController(Activity activity, String sectionId) {
	}

	public void loadAd() {
	}

	public void destroyAd() {
	}
}
