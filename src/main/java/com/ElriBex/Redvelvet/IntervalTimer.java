package com.ElriBex.Redvelvet;

/**
 * Holds a task to run at intervals.
 */
final class IntervalTimer {
	private final Runnable task;

	IntervalTimer(Runnable task) {
		this.task = task;
	}
}
