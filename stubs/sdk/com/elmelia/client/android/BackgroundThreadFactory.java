// Stand-in for the video ad SDK's thread factory: numbered daemon threads for BackgroundTask.
package com.elmelia.client.android;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class BackgroundThreadFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger(1);

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "BackgroundTask #" + count.getAndIncrement());
		t.setDaemon(true);
		return t;
	}
}
