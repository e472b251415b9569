// Stand-in for the video ad SDK's ad types, each with the number of its ads to keep cached.
package com.elmelia.client.android;

import java.util.concurrent.atomic.AtomicInteger;

enum AdType {
	preapp, inapp, banner;

	final AtomicInteger maxCached = new AtomicInteger(1);
}
