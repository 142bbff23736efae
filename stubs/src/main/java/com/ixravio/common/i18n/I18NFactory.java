// Stand-in for the maker's com.ixravio.common.i18n library: message texts and logging.
package com.ixravio.common.i18n;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Creates the {@link I18N} of a class; it logs through java.util.logging under the class name, and to the log
 * files once com.ixravio.edc.logging.filelocationdirectory and .filenameprefix are set.
 */
public final class I18NFactory {
    private static final String LOGGING = "com.ixravio.edc.logging.";
    private static volatile boolean logFile;
    /**
     * Holds the console (the root logger's handlers) and the log file: an anonymous logger, which LogManager.reset()
     * in java.util.logging's shutdown hook does not reach, so what the launcher's shutdown hook logs still appears.
     * Until that reset the root logger forwards every record to it.
     */
    private static final Logger OUTPUT = Logger.getAnonymousLogger();
    /** The record the root logger last forwarded on this thread. */
    private static final ThreadLocal<LogRecord> FORWARDED = new ThreadLocal<>();

    static {
        Logger root = Logger.getLogger("");
        OUTPUT.setUseParentHandlers(false);
        OUTPUT.setLevel(Level.ALL);
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
            OUTPUT.addHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                FORWARDED.set(record);
                OUTPUT.log(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private I18NFactory() {
    }

    /**
     * Adds to OUTPUT a handler writing {@code <filelocationdirectory>/<filenameprefix>.<n>.log}, a new
     * file after maxlogfilesize MB (0 or unset: no limit), keeping maxfilenumber files (unset: 1).
     */
    private static synchronized void attachLogFile() {
        String dir = System.getProperty(LOGGING + "filelocationdirectory");
        String prefix = System.getProperty(LOGGING + "filenameprefix");
        if (logFile || dir == null || dir.isEmpty() || prefix == null || prefix.isEmpty()) {
            return;
        }
        logFile = true;
        try {
            Files.createDirectories(Path.of(dir));
            FileHandler handler = new FileHandler(dir + "/" + prefix + ".%g.log",
                    Long.getLong(LOGGING + "maxlogfilesize", 0) * 1024 * 1024,
                    Integer.getInteger(LOGGING + "maxfilenumber", 1), true);
            handler.setFormatter(new SimpleFormatter());
            OUTPUT.addHandler(handler);
            // the handler stays open for the shutdown hooks; its lock file goes once they have run
            Path.of(dir, prefix + ".0.log.lck").toFile().deleteOnExit();
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("").log(Level.WARNING, "Cannot write the log file in " + dir, e);
        }
    }

    public static I18N createI18N(Class<?> owner) {
        return new LoggingI18N(Logger.getLogger(owner == null ? "i18n" : owner.getName()));
    }

    /**
     * Replaces each {n} with the n-th argument; anything else, including malformed braces and
     * apostrophes, stays as written.
     */
    static String format(String pattern, Object... args) {
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = pattern.indexOf('}', i);
            if (c == '{' && end > i + 1 && pattern.substring(i + 1, end).chars().allMatch(Character::isDigit)) {
                int n = Integer.parseInt(pattern.substring(i + 1, end));
                if (n < args.length) {
                    Object arg = args[n];
                    sb.append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg));
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static final class LoggingI18N implements I18N {
        private final Logger logger;

        LoggingI18N(Logger logger) {
            this.logger = logger;
        }

        private void write(Level level, String text, Throwable t, Object... args) {
            try {
                if (!logFile) {
                    attachLogFile();
                }
                if (logger.isLoggable(level)) {
                    LogRecord record = new LogRecord(level, format(text, args));
                    record.setLoggerName(logger.getName());
                    record.setSourceClassName(logger.getName());
                    record.setThrown(t);
                    logger.log(record);
                    if (FORWARDED.get() != record) {
                        // java.util.logging's shutdown hook has reset the root logger
                        OUTPUT.log(record);
                    }
                }
            } catch (RuntimeException e) {
                // logging never fails the caller
            }
        }

        @Override
        public String translate(String key, String defaultText, Object... args) {
            String text = defaultText == null || defaultText.isEmpty() ? key : defaultText;
            return format(text, args);
        }

        @Override
        public void log(String key, String defaultText, Object... args) {
            write(Level.INFO, defaultText, null, args);
        }

        @Override
        public void log(String key, String defaultText, Throwable t, Object... args) {
            write(Level.INFO, defaultText, t, args);
        }

        @Override
        public void error(String key, String defaultText, Object... args) {
            write(Level.SEVERE, defaultText, null, args);
        }

        @Override
        public void error(String key, String defaultText, Throwable t, Object... args) {
            write(Level.SEVERE, defaultText, t, args);
        }

        @Override
        public void trace(String message, Object... args) {
            write(Level.FINE, message, null, args);
        }

        @Override
        public void trace(String message, Throwable t, Object... args) {
            write(Level.FINE, message, t, args);
        }

        @Override
        public Tracer getTracer() {
            return new Tracer() {
                @Override
                public boolean isEnabled() {
                    return logger.isLoggable(Level.FINE);
                }

                @Override
                public void trace(String key, Object... args) {
                    // args[0] is the pattern for the remaining arguments
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        write(Level.FINE, (String) args[0], null, Arrays.copyOfRange(args, 1, args.length));
                    } else {
                        write(Level.FINE, key, null, args);
                    }
                }
            };
        }
    }
}
