// Stand-in for the maker's com.ixravio.icommand library (configuration context data).
package com.ixravio.icommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Priorities and list helpers.
 */
public final class CoreUtils {
    public static final Short PRIORITY_UNKNOWN = 0;
    public static final Short PRIORITY_LOW = 1;
    public static final Short PRIORITY_NORMAL = 2;
    public static final Short PRIORITY_HIGH = 3;
    public static final Short PRIORITY_CRITICAL = 4;

    private CoreUtils() {
    }

    /** Appends the items, creating the list when it is null. */
    @SafeVarargs
    public static <T> List<T> addTo(List<T> list, T... items) {
        List<T> result = list != null ? list : new ArrayList<>();
        if (items != null) {
            result.addAll(Arrays.asList(items));
        }
        return result;
    }

    /** Inserts the items at the index, creating the list when it is null. */
    @SafeVarargs
    public static <T> List<T> addTo(int index, List<T> list, T... items) {
        List<T> result = list != null ? list : new ArrayList<>();
        if (items != null) {
            result.addAll(index, Arrays.asList(items));
        }
        return result;
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return items != null ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<>();
    }
}
