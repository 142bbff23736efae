package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe pool of abstract sessions (represented by generic types). This class is needed
 * because some sessions are not capable of executing simultaneous requests.
 * 
 * @param <S> the type of session represented by this pool
 */
public abstract class SessionPool<S> {
  private static final I18N I18N = I18NFactory.createI18N(SessionPool.class);

  /**
   * queue holds idle sessions. lastAccess holds every session handed out and not removed, idle or
   * checked out, so its size is the pool size.
   */
  private final BlockingDeque<S> queue = new LinkedBlockingDeque<>();
  private final Map<S, Long> lastAccess = new ConcurrentHashMap<>();

  private final int maxSize;
  private final long expireAfter;
  private final PoolMetrics poolMetrics;
  private final String poolName;

  /**
   * Constructor for session pool. This calls
   * {@link #SessionPool(int, long, TimeUnit, PoolMetrics, java.lang.String)} with
   * {@link com.ixravio.careaware.ibus.connection.impl.PoolMetrics.DefaultPoolMetrics} to make the
   * PoolMetrics optional
   *
   * @param maxSize The maximum pool size
   * @param expireAfter Sessions not used after this many time units will be removed from the pool
   * @param expireUnit A time unit
   *
   */
  public SessionPool(final int maxSize, final long expireAfter, final TimeUnit expireUnit) {
    this(maxSize, expireAfter, expireUnit, new PoolMetrics.DefaultPoolMetrics(), "");
  }

  /**
   * Constructor for session pool
   *
   * @param maxSize The maximum pool size
   * @param expireAfter Sessions not used after this many time units will be removed from the pool
   * @param expireUnit A time unit
   * @param poolMetrics Runtime Pool Metrics that can be provided
   * @param poolName Name of the pool
   *
   */
  public SessionPool(final int maxSize, final long expireAfter, final TimeUnit expireUnit,
      final PoolMetrics poolMetrics, final String poolName) {
    this.maxSize = maxSize;
    // Stored in nanoseconds to compare with System.nanoTime. Zero or less disables cleanupStale.
    this.expireAfter = expireUnit.toNanos(expireAfter);
    this.poolMetrics = poolMetrics;
    this.poolName = poolName;

    this.poolMetrics.setMaxSize(poolName, maxSize);
  }

  /**
   * Check out a session from the pool. If a session is available in the pool, the most recently
   * returned one will be returned. Otherwise, if the pool size has not been reached, a new session
   * will be created. Finally, if the pool size has been reached, this method will wait for an
   * existing session to become available.
   * 
   * @param wait The maximum amount of time to wait
   * @param waitUnit The time unit of the wait time
   * @return The session
   * @throws IBusConnectionException If the session cannot be checked out within the specified
   * amount of time or if an error is encountered while creating a new session
   */
  public S checkout(final long wait, final TimeUnit waitUnit) throws IBusConnectionException {

    // Taking from the front, where checkin also adds, reuses the most recently returned session
    // and leaves older ones idle long enough to expire.
    S s = queue.pollFirst();

    if (s == null) {
      // No session in pool. Should we create one or wait?
      synchronized (lastAccess) {
        if (lastAccess.size() < this.maxSize) {
          // Create a new session if not
          s = createSession();
          lastAccess.put(s, System.nanoTime());
        }
      }
      if (s == null) {
        // Pool size maxed out, wait for a session to become available
        try {
          s = queue.pollFirst(wait, waitUnit);
        } catch (InterruptedException e) {
          throw new IBusConnectionException(I18N.translate("error.checkoutEx",
              "Interrupted while waiting for a Session to become available in the pool."), e);
        }

        if (s == null) {
          throw new IBusConnectionException(I18N.translate("error.checkoutTimeout",
              "Timed out waiting for a Session to become available in the pool."));
        }
      }
    }
    // The timestamp is set only at checkout, so idle time is measured from the last checkout.
    lastAccess.put(s, System.nanoTime());
    updatePoolMetrics();
    return s;
  }

  /**
   * Return a session to the pool so that it may be reused
   * 
   * @param s The session
   */
  public void checkin(S s) {
    if (s == null) {
      return;
    }
    // Not re-timestamped here; see checkout.
    queue.offerFirst(s);
    updatePoolMetrics();
  }

  /**
   * Removes a session from the pool. This is typically used when the session is known to be bad.
   * 
   * @param s The session
   */
  public void remove(S s) {
    if (s == null) {
      return;
    }
    queue.remove(s);
    // Once untracked, the session stops counting toward maxSize, so checkout may create a
    // replacement.
    lastAccess.remove(s);
    updatePoolMetrics();
  }

  /**
   * Clears all sessions from the pool.
   * 
   * @return A list of sessions that were removed.
   */
  public Set<S> clear() {
    Set<S> retVal = new LinkedHashSet<>();
    // Only idle sessions are drained and returned. Checked-out ones stop being counted, and if
    // checked in later they rejoin the queue.
    queue.drainTo(retVal);
    lastAccess.clear();
    updatePoolMetrics();
    return retVal;
  }

  /**
   * Remove sessions that were last used past the expiration time. This should be called periodically
   * in the background.
   * @return A list of sessions that were removed
   */
  public Set<S> cleanupStale() {
    if (expireAfter <= 0) {
      return IBusUtils.emptySet();
    }

    Set<S> retVal = new LinkedHashSet<>();
    for (Map.Entry<S, Long> entry : lastAccess.entrySet()) {
      // BigInteger keeps the sum from overflowing a long. For example, access at 1,000 plus
      // 5,000,000,000 ns (5 s) expires once nanoTime passes 5,000,001,000.
      BigInteger expireTime = BigInteger.valueOf(entry.getValue().longValue())
          .add(BigInteger.valueOf(expireAfter));
      if (expireTime.compareTo(BigInteger.valueOf(System.nanoTime())) < 0) {
        // A checked-out session is not in the queue, so the removal fails and it is never expired
        // while in use.
        if (queue.remove(entry.getKey())) {
          retVal.add(entry.getKey());
          lastAccess.remove(entry.getKey());
        }
      }
    }
    updatePoolMetrics();
    return retVal;
  }

  protected abstract S createSession() throws IBusConnectionException;

  /**
   * Updates Pool metrics for the Pool
   */
  private void updatePoolMetrics() {
    // Pool size counts tracked sessions; the idle count counts queued ones.
    poolMetrics.setPoolSize(poolName, lastAccess.size());
    poolMetrics.setPoolIdleCount(poolName, queue.size());
  }

}
