package org.galrenia.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Computable that caches the results of another one.
 * Each distinct argument is computed once, even when several threads ask for it at once;
 * a computation that fails is dropped, so a later call computes it again.
 * @param <A> input of the computation
 * @param <V> output of the computation
 */
public class Memoizer<A, V> implements Computable<A, V> {
	private final ConcurrentMap<A, Future<V>> cache = new ConcurrentHashMap<A, Future<V>>();
	private final Computable<A, V> computable;

	public Memoizer(Computable<A, V> computable) {
		this.computable = computable;
	}

	public V compute(final A arg) throws InterruptedException {
		Future<V> future = cache.get(arg);
		if (future == null) {
			FutureTask<V> task = new FutureTask<V>(new Callable<V>() {
				public V call() throws InterruptedException {
					return computable.compute(arg);
				}
			});
			// Only the thread whose task goes into the map runs it. A thread that loses the race
			// gets the stored future and waits on that one, so each argument is computed once.
			future = cache.putIfAbsent(arg, task);
			if (future == null) {
				future = task;
				task.run();
			}
		}
		try {
			return future.get();
		} catch (final ExecutionException e) {
			// Removes the entry only while it still holds this failed future, so a newer attempt
			// stored by another thread stays.
			cache.remove(arg, future);
			// Interruption from the computation is rethrown as is; any other cause is wrapped
			// unchecked.
			if (e.getCause() instanceof InterruptedException) {
				throw (InterruptedException) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		}
	}
}
