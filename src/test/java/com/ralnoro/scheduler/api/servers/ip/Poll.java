/*
 * Polls a value every 50 ms and returns the first one the predicate accepts. It fails the test
 * with the last value once 30 seconds have passed.
 */
package com.ralnoro.scheduler.api.servers.ip;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.Predicate;
import java.util.function.Supplier;

/** Waits for a condition with a deadline instead of fixed sleeps. */
public class Poll {
	public static <T> T until(Supplier<T> value, Predicate<T> done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		T last;
		// The value is tested before the deadline is checked, so one that becomes ready at the
		// last moment still passes; the supplier is called on every round.
		while (!done.test(last = value.get())) {
			if (System.currentTimeMillis() > deadline)
				fail("Condition not reached; last value: " + last);
			Thread.sleep(50);
		}
		return last;
	}
}
