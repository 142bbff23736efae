package com.ixravio.careaware.ibus.connection.impl;

/**
 * For collecting metrics about connection pool usage.
 */
public interface PoolMetrics {
	
	/**
	 * Monitor the connection pool idle count.
	 *
	 * @param name the pool name
	 * @param count the number of idle connections
	 */
	void setPoolIdleCount(String name, int count);
	
	/**
	 * Monitor the connection pool size
	 *
	 * @param name the pool name
	 * @param size the current pool size
	 */
	void setPoolSize(String name, int size);
	
	/**
	 * Monitor the connection pool max size
	 *
	 * @param name the pool name
	 * @param maxSize the maximum pool size
	 */
	void setMaxSize(String name, int maxSize);


	/**
	 * Default metrics emitter which does nothing.
	 */
	class DefaultPoolMetrics implements PoolMetrics {
		/**
		 * All three methods discard their arguments, so this emitter records nothing and costs
		 * only the call itself.
		 */
		@Override
		public void setPoolIdleCount(String name, int count) {
			// do nothing.
		}

		@Override
		public void setPoolSize(String name, int size) {
			// do nothing.
		}

		@Override
		public void setMaxSize(String name, int maxSize) {
			// do nothing.
		}
	}
}
