package org.galrenia.util;

/**
 * Interface with one method to compute something.
 * @param <A> input of the computation 
 * @param <V> output of the computation
 */
public interface Computable<A, V> {
		/**
		 * Implementations may block; InterruptedException lets them pass a thread interrupt back
		 * to the caller.
		 */
		V compute(A arg) throws InterruptedException;
}
