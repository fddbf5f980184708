/*
 * Keeps one concurrent int count per string key: increment creates a key's counter on first use,
 * decrement leaves unknown keys absent, and getValue reports them as 0.
 */
package co.obvanex.model.dataexchange.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadSafeMultiCounter {

	private ConcurrentHashMap<String, AtomicInteger> counterMap = new ConcurrentHashMap<String, AtomicInteger>();

	public void increment(String key) {
		AtomicInteger counter = counterMap.get(key);
		if (counter == null) {
			// putIfAbsent returns the existing counter if another thread stored one first
			counter = counterMap.putIfAbsent(key, new AtomicInteger(1));
		}
		// Null means this call stored the new counter, whose initial 1 already counts it.
		if (counter != null)
			counter.incrementAndGet();
	}

	public void decrement(String key) {
		AtomicInteger counter = counterMap.get(key);
		if (counter != null)
			counter.decrementAndGet();
	}

	public int getValue(String key) {
		AtomicInteger value = counterMap.get(key);
		if (value != null)
			return value.intValue();
		else
			return 0;
	}

}
