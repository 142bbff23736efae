/*
 * Ranks test outcomes by a priority taken from shared constants, maps a priority back to its
 * status, and supplies a comparator that puts the most severe status first.
 */
package com.ixravio.careaware.datamodel.monitoring;

import com.ixravio.icommand.CoreUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum TestResultStatus {
    UNKNOWN(CoreUtils.PRIORITY_UNKNOWN.shortValue()),
    PASS(CoreUtils.PRIORITY_LOW.shortValue()),
    INFO(CoreUtils.PRIORITY_NORMAL.shortValue()),
    WARN(CoreUtils.PRIORITY_HIGH.shortValue()),
    FAIL(CoreUtils.PRIORITY_CRITICAL.shortValue());
    
    public final int priority;
    
    /**
     * Filled once in the static block from values() in declaration order; if two constants shared
     * a priority, the later one would win the lookup.
     */
    private static Map<Integer, TestResultStatus> BY_PRIORITY;

    /*
     * Build the lookup map after the enumerations are defined
     */
    static {
        Map<Integer, TestResultStatus> byPriority = new HashMap<Integer, TestResultStatus>();
        for (TestResultStatus status: TestResultStatus.values()) {
            byPriority.put(status.priority, status);
        }
        
        BY_PRIORITY = Collections.unmodifiableMap(byPriority);
    }
    
    /**
     * A priority with no matching constant yields UNKNOWN rather than null.
     */
    public static TestResultStatus getByPriority(int priority) {
        TestResultStatus status = BY_PRIORITY.get(priority);
        if (status != null) {
            return status;
        }
        
        return UNKNOWN;
    }
    
    TestResultStatus(int priority) {
        this.priority = priority;
    }
    
    public static class MostSevereComparator implements Comparator<TestResultStatus> {

        public static final MostSevereComparator INSTANCE = new MostSevereComparator();
        
        private MostSevereComparator() {
        }

        /**
         * The arguments are swapped relative to natural order, so a larger priority sorts first.
         */
        @Override
        public int compare(TestResultStatus o1, TestResultStatus o2) {
            return Integer.valueOf(o2.priority).compareTo(Integer.valueOf(o1.priority));
        }
    }
}
