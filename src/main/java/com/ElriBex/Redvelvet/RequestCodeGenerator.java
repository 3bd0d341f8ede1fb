package com.ElriBex.Redvelvet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent a request code of its own.
 */
final class RequestCodeGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	static int next() {
		return last.incrementAndGet();
	}
}
