// Stand-in for the maker's com.ixravio.system.instrument library (diagnostic context, error reporting, timers).
package com.ixravio.system.instrument.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out error reporters that log through java.util.logging under the class name.
 */
public class ErrorReporterManager {
    private static final ErrorReporterManager MANAGER = new ErrorReporterManager();

    public static ErrorReporterManager getManager() {
        return MANAGER;
    }

    public ErrorReporter getErrorReporter(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return (key, t, args) -> logger.log(Level.SEVERE,
                args == null || args.length == 0 ? key : key + " " + Arrays.deepToString(args), t);
    }
}
