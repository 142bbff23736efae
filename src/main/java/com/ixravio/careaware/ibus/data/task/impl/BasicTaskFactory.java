/*
 * Extends TaskFactory with an optional expiry: when expireAfter is positive, each builder gets an
 * expiry time of now plus that many milliseconds.
 */
package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.data.task.Task;
import com.ixravio.careaware.ibus.data.task.TaskFactory;
import com.ixravio.system.exception.Verifier;

import java.util.concurrent.TimeUnit;

public class BasicTaskFactory extends TaskFactory {
	private long expireAfter;
	
	public BasicTaskFactory expireAfter(long expireAfter) {
		Verifier.verifyNotNegative(expireAfter);
		this.expireAfter = expireAfter;
		return this;
	}
	
	public BasicTaskFactory expireAfter(long time, TimeUnit unit) {
		return expireAfter(unit.toMillis(time));
	}
	
	@Override
	protected long getNow() {
		// With expiry off, the clock is not read and -1 is returned instead.
		return (expireAfter > 0L ? System.currentTimeMillis() : -1L);
	}
	
	@Override
	protected <C> Task.Builder<C> newBuilder(String id, boolean unique, C content, long now) {
		Task.Builder<C> b = super.newBuilder(id, unique, content, now);
		if(expireAfter > 0L) {
			// For example, now 10,000 and expireAfter 5,000 give expireAt 15,000.
			b.expireAt(now + expireAfter);
		}
		return b;
	}
}
