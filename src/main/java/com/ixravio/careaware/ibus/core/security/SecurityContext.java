package com.ixravio.careaware.ibus.core.security;

import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.concurrent.ThreadLocalContext;

/**
 * The security state of the current thread.
 */
public final class SecurityContext {
    private static final ThreadLocal<InternalSecurityState> STATE = new ThreadLocal<InternalSecurityState>();

    private SecurityContext() {
    }

    /**
     * @return true if the thread holds a real state (not null, {@link Advanced#NONE} or {@link Advanced#INVALID})
     */
    public static boolean isPresent() {
        InternalSecurityState state = STATE.get();
        return state != null && state != Advanced.NONE && state != Advanced.INVALID;
    }

    /**
     * Functions that change the context.
     */
    public static final class Advanced {
        /** State of a thread whose work came without a security context. */
        public static final InternalSecurityState NONE = new InternalSecurityState();
        /** State of a thread whose security context could not be read. */
        public static final InternalSecurityState INVALID = new InternalSecurityState();

        private Advanced() {
        }

        /**
         * @param state the new state; null clears it
         * @return the previous state
         */
        public static InternalSecurityState setState(InternalSecurityState state) {
            InternalSecurityState previous = STATE.get();
            if (state == null) {
                STATE.remove();
            } else {
                STATE.set(state);
            }
            return previous;
        }

        /**
         * @return the current state or null
         */
        public static InternalSecurityState getContext() {
            return STATE.get();
        }
    }

    /**
     * Carries the security state to worker threads.
     */
    @DefaultBinding(ThreadLocalSecurityContext.class)
    public static class ThreadLocalSecurityContext implements ThreadLocalContext<InternalSecurityState> {
        private ThreadLocalSecurityContext() {
        }

        @Override
        public InternalSecurityState getContext() {
            return Advanced.getContext();
        }

        @Override
        public InternalSecurityState setContext(InternalSecurityState state) {
            return Advanced.setState(state);
        }
    }
}
