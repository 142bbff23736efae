package com.ixravio.careaware.utils.i18n;

import com.ixravio.system.instrument.logging.ErrorReporter;

/**
 * Error reporting helpers for the CareAware utilities.
 */
public final class I18NUtilities {
    private I18NUtilities() {
    }

    /** Reports the message and cause through the reporter (or stderr when it is null); never throws. */
    public static void errorI18N(String message, ErrorReporter reporter, Object[] args, Throwable t) {
        try {
            if (reporter != null) {
                reporter.report(message, t, args == null ? new Object[0] : args);
            } else {
                System.err.println(message);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        } catch (RuntimeException e) {
            // reporting must not fail the caller
        }
    }
}
