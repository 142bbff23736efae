// Stand-in for the maker's com.ixravio.common.i18n library: message texts and logging.
package com.ixravio.common.i18n;

/**
 * Formats message texts ({0}, {1}... replaced by the arguments) and logs them. Never throws.
 */
public interface I18N {
    /** @return the default text formatted with the arguments */
    String translate(String key, String defaultText, Object... args);

    void log(String key, String defaultText, Object... args);

    void log(String key, String defaultText, Throwable t, Object... args);

    void error(String key, String defaultText, Object... args);

    void error(String key, String defaultText, Throwable t, Object... args);

    void trace(String message, Object... args);

    void trace(String message, Throwable t, Object... args);

    Tracer getTracer();

    /** Trace output whose first argument is the message pattern. */
    interface Tracer {
        boolean isEnabled();

        void trace(String key, Object... args);
    }
}
