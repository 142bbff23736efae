package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A {@link RedeliveryDelayHandler} is a strategy that can be applied to implement different logic for the time
 * between redelivery attempts for a message.
 * 
 */
public interface RedeliveryDelayHandler
{
    /**
     * @param deliveryCount
     * @return The number of milliseconds to wait before redelivering to a handler.
     */
    public long getDelayMillis(int deliveryCount);

    /**
     * Basic implementation class that provides a static delay as configured.
     * 
     */
    public static class BasicRedeliveryDelayHandler implements RedeliveryDelayHandler
    {
        private final long delayMillis;

        public BasicRedeliveryDelayHandler(long delayMillis)
        {
            this.delayMillis = delayMillis;
        }

        public BasicRedeliveryDelayHandler(long delay, TimeUnit unit)
        {
            // The delay is converted once, here. For example, (2, SECONDS) stores 2000.
            this.delayMillis = unit.toMillis(delay);
        }

        @Override
        public long getDelayMillis(int deliveryCount)
        {
            // The delivery count is ignored, so every attempt waits the same time.
            return this.delayMillis;
        }
    }

    /**
     * Configurable backoff delay implementation class.  If a user only refers to this class and does not instantiate
     * with a specific list, the default backoff sequence will be applied.
     * 
     * The value at index {@code deliveryCount - 1} is used as the delay; delivery counts below 1 are treated as 1.
     * If the delivery count reaches the size() of the list, then subsequent calculations will be capped to the
     * "last" number in the list.
     * 
     */
    public static class BackoffRedeliveryDelayHandler implements RedeliveryDelayHandler
    {
        private final List<Long> sequence;

        public BackoffRedeliveryDelayHandler()
        {
            this.sequence = Arrays.asList(1000L, 1000L, 2000L, 3000L, 5000L, 8000L, 13000L, 21000L, 34000L);
        }

        public BackoffRedeliveryDelayHandler(List<Long> sequence)
        {
            if (IBusUtils.isEmpty(sequence)) {
                // An empty list would make the index above -1 on every call, so it is refused up
                // front.
                throw new IllegalArgumentException("Sequence list cannot be empty");
            }
            // The wrapper is a read-only view, not a copy, so later changes to the caller's list
            // still show through here.
            this.sequence = Collections.unmodifiableList(sequence);
        }

        @Override
        public long getDelayMillis(int deliveryCount)
        {
            // Zero or negative counts are clamped to 1, so they get the first delay instead of a
            // negative index.
            if (deliveryCount < 1) {
                deliveryCount = 1;
            }
            // The index is deliveryCount - 1, capped at the last entry. With the default sequence
            // of 9 entries: count 1 gives index 0 (1000 ms), count 5 gives index 4 (5000 ms),
            // count 9 gives index 8 (34000 ms), and count 20 also gives 34000 ms.
            return sequence.get((deliveryCount >= sequence.size() ? sequence.size() - 1 : deliveryCount - 1));
        }
    }
}
