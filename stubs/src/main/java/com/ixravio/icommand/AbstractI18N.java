// Stand-in for the maker's com.ixravio.icommand library (configuration context data).
package com.ixravio.icommand;

import java.util.Locale;

/**
 * Translation key helpers.
 */
public abstract class AbstractI18N {
    /** The translation key of a display text: lower case, each run of other characters as one '_'. */
    public static String toKey(String text) {
        return text == null ? null : text.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }
}
