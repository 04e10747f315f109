/*
 * Checks Memoizer: concurrent requests for one argument share a single computation, and a failed
 * computation is dropped so the next call runs it again.
 */
package org.galrenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MemoizerTest {
	@Test
	public void computesEachArgumentOnceAcrossThreads() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		final Memoizer<String, String> memoizer = new Memoizer<String, String>(new Computable<String, String>() {
			public String compute(String arg) throws InterruptedException {
				calls.incrementAndGet();
				// The pause keeps the first computation running while other threads ask for the
				// same argument, so they must wait on it rather than compute.
				Thread.sleep(20);
				return arg + "!";
			}
		});
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int i = 0; i < 32; i++) {
			// The 32 tasks alternate between two arguments, s0 and s1.
			final String arg = "s" + (i % 2);
			results.add(pool.submit(new Callable<String>() {
				public String call() throws Exception {
					return memoizer.compute(arg);
				}
			}));
		}
		for (int i = 0; i < results.size(); i++) {
			assertEquals("s" + (i % 2) + "!", results.get(i).get());
		}
		pool.shutdown();
		// Two calls in all, one per distinct argument.
		assertEquals(2, calls.get());
	}

	@Test
	public void computesAgainAfterAFailureAndKeepsInterruption() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		Memoizer<String, String> memoizer = new Memoizer<String, String>(new Computable<String, String>() {
			public String compute(String arg) throws InterruptedException {
				if (calls.incrementAndGet() == 1) {
					throw new InterruptedException();
				}
				return arg + "!";
			}
		});
		try {
			// The first computation throws InterruptedException, which Memoizer unwraps from the
			// ExecutionException instead of wrapping it in a RuntimeException.
			memoizer.compute("s");
			fail();
		} catch (InterruptedException e) {
			// expected
		}
		// The failed entry was removed, so this second call computes again and succeeds.
		assertEquals("s!", memoizer.compute("s"));
	}
}
