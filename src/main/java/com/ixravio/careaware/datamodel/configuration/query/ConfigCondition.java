package com.ixravio.careaware.datamodel.configuration.query;

import com.ixravio.icommand.ContextKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configuration conditions.
 * <p>
 * The condition building allows basic comparisons (the starting conditions) to be grouped together via the
 * {@link ConfigGroupCondition group conditions}.
 * </p>
 */
public class ConfigCondition
{
    /**
     * Builds a condition which matches configurations with the given type identifiers
     *
     * @param typeIDs ids of the types to search
     * @return condition matching configurations with the given types
     */
    public static ConfigTypeCondition TYPE_EQUALS(String... typeIDs)
    {
        return new ConfigTypeCondition(typeIDs);
    }

    /**
     * Builds a condition which matches configurations with the specified context key.
     *
     * @param key validates the context contains this key
     * @return condition matching configurations with the specified context key
     */
    public static ConfigContextCondition HAS_KEY(ContextKey<?> key)
    {
        // No values are passed, so the condition tests only that the key is present.
        return new ConfigContextCondition(key);
    }

    /**
     * Builds a condition which matches configurations with the specified context key matching possible values.
     *
     * @param key    validates the context contains this key
     * @param values possible matched values
     * @return condition matching configurations with the specified context key matching possible values
     */
    public static ConfigContextCondition HAS_VALUE(ContextKey<?> key, Object... values)
    {
        return new ConfigContextCondition(key, values);
    }

    /**
     * Builds a condition matching AND conditions.
     *
     * @param conditions conditions to AND together
     * @return AND condition matching AND conditions
     */
    public static ConfigGroupCondition AND(ConfigCondition... conditions)
    {
        // The operator string is normalized by the group constructor.
        return new ConfigGroupCondition("&&", conditions);
    }

    /**
     * Builds a condition matching OR conditions.
     *
     * @param conditions conditions to OR together
     * @return OR condition matching OR conditions
     */
    public static ConfigGroupCondition OR(ConfigCondition... conditions)
    {
        return new ConfigGroupCondition("||", conditions);
    }

    /**
     * Grouping conditions together via a boolean operator.
     */
    public static class ConfigGroupCondition
        extends ConfigCondition
    {
        /**
         * grouped conditions
         */
        public final List<ConfigCondition> conditions = new ArrayList<>();
        /**
         * Always exactly "&&" or "||" after construction, whatever operator string was passed in.
         */
        public final String operator;

        /**
         * A group built without an operator combines its conditions with AND.
         */
        public ConfigGroupCondition(ConfigCondition... conditions)
        {
            this("&&", conditions);
        }

        public ConfigGroupCondition(String operator, ConfigCondition... conditions)
        {
            // Wraps the single operator so that normalization happens only in the list
            // constructor.
            this(Arrays.asList(operator), conditions);
        }

        public ConfigGroupCondition(List<String> operators, ConfigCondition... conditions)
        {
            // Any operator containing '|' becomes "||"; everything else, including an empty list,
            // becomes "&&". For example "|" gives "||" and "AND" gives "&&".
            this.operator = operators.isEmpty() || operators.get(0).indexOf('|') < 0 ? "&&" : "||";
            add(conditions);
        }

        /**
         * Adds the provided conditions to the group.
         *
         * @param conditions conditions to add
         */
        public void add(ConfigCondition... conditions)
        {
            // Appends in the given order and keeps duplicates, so the rendered text follows
            // insertion order.
            this.conditions.addAll(Arrays.asList(conditions));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder("(");
            boolean added = false;
            for (ConfigCondition rule : conditions)
            {
                // The operator goes only between children, so A and B under OR render as "(A||B)".
                // An empty group renders "()".
                if (added)
                {
                    builder.append(operator);
                }
                added = true;
                builder.append(rule);
            }

            return builder.append(")")
                .toString();
        }
    }

    /**
     * Condition to search by type identifiers.
     */
    public static class ConfigTypeCondition
        extends ConfigCondition
    {
        /**
         * type identifiers to match
         */
        public final List<String> ids = new ArrayList<>();

        public ConfigTypeCondition(String... typeIDs)
        {
            ids.addAll(Arrays.asList(typeIDs));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // A type condition with no ids renders nothing at all, not "()".
            if (ids.isEmpty())
            {
                return "";
            }

            StringBuilder builder = new StringBuilder("(type == ");
            int i = 0;
            for (String type : ids)
            {
                // Only the first id opens without a separator. Ids "a" and "b" render as (type ==
                // "a" || "b").
                builder.append(i++ > 0 ? " || \"" : "\"")
                    .append(type)
                    .append("\"");
            }

            return builder.append(")")
                .toString();
        }
    }

    /**
     * Condition to search by contained keys in the type context.
     */
    public static class ConfigContextCondition
        extends ConfigCondition
    {
        /**
         * key to search for
         */
        public final ContextKey<?> key;
        /**
         * acceptable values
         */
        public final List<Object> values = new ArrayList<>();

        public ConfigContextCondition(ContextKey<?> key, Object... values)
        {
            this.key = key;
            this.values.addAll(Arrays.asList(values));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // Values are listed like type ids. Key id "k" with values 1 and 2 renders (key[k] ==
            // "1" || "2").
            StringBuilder builder = new StringBuilder("(key[")
                .append(key.getID())
                .append("] == ");
            int i = 0;
            for (Object value : values)
            {
                builder.append(i++ > 0 ? " || \"" : "\"")
                    .append(value)
                    .append("\"");
            }
            return builder.append(")")
                .toString();
        }
    }
}
