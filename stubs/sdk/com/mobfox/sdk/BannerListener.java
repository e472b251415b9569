// Stand-in for the MobFox SDK's banner callbacks.
package com.mobfox.sdk;

public interface BannerListener {
	void bannerLoadSucceeded();

	void bannerLoadFailed(RequestException e);

	void noAdFound();
}
