package com.ixravio.careaware.ibus.data.task.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A utility class for sharing a notification {@link Lock} and {@link Condition} with the TaskBoard implementation for notifying {@link TaskProcessor} instances when {@link Task} instances are available on this {@link TaskBoard}
 */
public class BasicTaskNotifier {
	protected final Lock lock;
	protected final Condition notEmpty;
	/**
	 * Counts signals so a waiter can detect one sent after it read the count but before it locked.
	 */
	final AtomicLong notifyCount = new AtomicLong(0L);
	
	public BasicTaskNotifier() {
		this.lock = new ReentrantLock();
		this.notEmpty = lock.newCondition();
	}
	
	/**
	 * notEmpty must be a condition of this lock, or awaiting it fails with
	 * IllegalMonitorStateException.
	 */
	public BasicTaskNotifier(Lock lock, Condition notEmpty) {
		this.lock = lock;
		this.notEmpty = notEmpty;
	}
	
	/**
	 * Only waits on the {@link Condition} if no notifications were received between the retrieval of <header>notifyCount</header> and calling this method.
	 * @param nextAvailableAt the time when the caller should next wake up
	 * @param notifyCount the number of notifications currently registered
	 * @throws InterruptedException
	 */
	public void awaitUntil(long nextAvailableAt, long notifyCount) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			// Checked under the same lock that signalNotEmpty increments under, so no signal can
			// slip in between this check and the wait.
			if(notifyCount == this.notifyCount.get()) {
				awaitUntil(nextAvailableAt);
			}
		} finally {
			lock.unlock();
		}
	}
	
	public long awaitNanos(long nanos) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			return notEmpty.awaitNanos(nanos);
		} finally {
			lock.unlock();
		}
	}
	
	public void signalNotEmpty() {
		lock.lock();
		try {
			notifyCount.getAndIncrement();
			// Wakes every waiting processor, not just one.
			notEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Waits on the {@link Condition} until <header>nextAvailableAt</header> and is woken early if the {@link Condition} is signaled
	 * @param nextAvailableAt the time to wake return by, unless the {@link Condition} is signaled
	 * @throws InterruptedException
	 */
	private void awaitUntil(long nextAvailableAt) throws InterruptedException {
		// Locked again while the public awaitUntil holds it, so a supplied lock must be reentrant.
		lock.lockInterruptibly();
		try {
			// Negative means no task is known, so wait for a signal; 0 or a time already past
			// returns at once.
			if(nextAvailableAt < 0) {
				notEmpty.await();
			} else if(nextAvailableAt > 0) {
				long now = System.currentTimeMillis();
				if(nextAvailableAt > now) {
					// Can return early on a signal or a spurious wakeup, so callers must check the
					// board again.
					notEmpty.awaitNanos(TimeUnit.MILLISECONDS.toNanos(nextAvailableAt - now));
				}
			}
		} finally {
			lock.unlock();
		}
	}
}
