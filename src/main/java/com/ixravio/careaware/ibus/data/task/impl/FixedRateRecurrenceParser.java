/*
 * Rebuilds a FixedRateRecurrence from the text its toString produces. Each field is found on its
 * own with a separate pattern, so field order and surrounding text do not matter. Only rate is
 * required. A missing minDelay, offset or expireAfter becomes 0, a missing expireRecurrenceAt
 * becomes Long.MAX_VALUE, and missing days become an empty set. Range checks are left to the
 * FixedRateRecurrence constructor, and any exception is logged and turned into null.
 */
package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for recreating a valid {@code FixedRateRecurrence} from the results of its {@code toString()} method.
 */
public class FixedRateRecurrenceParser {
    private static final I18N I18N = I18NFactory.createI18N(FixedRateRecurrenceParser.class);

    /**
     * The optional minus sign lets negative values match, so the constructor rejects them with a
     * logged error.
     */
    private static final Pattern INTERVAL_PATTERN = Pattern.compile("rate='(-?\\d+)'");
    private static final Pattern MIN_DELAY_PATTERN = Pattern.compile("minDelay='(-?\\d+)'");
    private static final Pattern OFFSET_PATTERN = Pattern.compile("offset='(-?\\d+)'");
    private static final Pattern EXPIRE_AFTER_PATTERN = Pattern.compile("expireAfter='(-?\\d+)'");
    private static final Pattern EXPIRE_RECURRENCE_AT_PATTERN = Pattern.compile("expireRecurrenceAt='(-?\\d+)'");
    /**
     * At least one number is required inside the brackets, so "daysOfWeek=[]" does not match and
     * the set stays empty.
     */
    private static final Pattern DAYS_OF_WEEK_PATTERN = Pattern.compile("daysOfWeek=\\[(-?\\d+?(, -?\\d+)*)\\]");

    /**
     * Parses the given {@code string} and returns a {@code FixedRateRecurrence} if the parse was successful.
     * Otherwise, {@code null} will be returned.
     * 
     * @param string
     *        String to be parsed.
     * @return Recurrence result of parsing the given {@code string} if the parsing was successful. Otherwise,
     *         {@code null} will be returned.
     */
    public static FixedRateRecurrence parse(String string)
    {
        if (string == null)
        {
            return null;
        }

        try
        {

            Matcher intervalMatcher = INTERVAL_PATTERN.matcher(string);
            if (!intervalMatcher.find())
            {
                return null;
            }
            // find takes the first match anywhere in the string; a value too large for long throws
            // and ends in the catch below.
            long interval = Long.parseLong(intervalMatcher.group(1));

            Matcher minDelayMatcher = MIN_DELAY_PATTERN.matcher(string);
            long minDelay = minDelayMatcher.find() ? Long.parseLong(minDelayMatcher.group(1)) : 0;

            Matcher offsetMatcher = OFFSET_PATTERN.matcher(string);
            long offset = offsetMatcher.find() ? Long.parseLong(offsetMatcher.group(1)) : 0;

            Matcher expireAfterMatcher = EXPIRE_AFTER_PATTERN.matcher(string);
            long expireAfter = expireAfterMatcher.find() ? Long.parseLong(expireAfterMatcher.group(1)) : 0;

            Matcher expireRecurrenceAtMatcher = EXPIRE_RECURRENCE_AT_PATTERN.matcher(string);
            long expireRecurrenceAt = expireRecurrenceAtMatcher.find() ?
                    Long.parseLong(expireRecurrenceAtMatcher.group(1)) : Long.MAX_VALUE;

            Matcher daysOfWeekMatcher = DAYS_OF_WEEK_PATTERN.matcher(string);
            Set<Integer> daysOfWeek = new LinkedHashSet<Integer>();
            if (daysOfWeekMatcher.find())
            {
                // A set's toString separates elements with ", ", so a group such as "2, 4" splits
                // into "2" and "4".
                for (String split : daysOfWeekMatcher.group(1).split(", "))
                {
                    if (split.length() > 0)
                    {
                        daysOfWeek.add(Integer.parseInt(split));
                    }
                }
            }

            // Out-of-range values throw IllegalArgumentException from the constructor, which the
            // catch turns into null.
            return new FixedRateRecurrence(interval, minDelay, offset, expireAfter, expireRecurrenceAt, daysOfWeek);
        }
        catch (Exception e)
        {
            I18N.error("error.failedRecurrenceParse",
                    "Failed to parse a FixedRateRecurrence from the passed String: {0}", e, string);
            return null;
        }
    }

}
