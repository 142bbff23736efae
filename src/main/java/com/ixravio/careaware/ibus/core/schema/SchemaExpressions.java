package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.ValueEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Expressions and statements over the entries of a schema session. Statements acting on a value
 * do nothing for an entry without value (label, group).
 */
public final class SchemaExpressions {

    private SchemaExpressions() {
    }

    /**
     * @return the input value of the entry
     */
    public static Expression<SessionEntry, Object> getInput() {
        return entry -> entry instanceof ValueEntry ? ((ValueEntry) entry).getInput() : null;
    }

    /**
     * @param pattern absolute path where "*" matches any one segment
     * @return the selection of the session's entries matching the pattern
     */
    public static Selection selectEntries(String pattern) {
        return new Selection(pattern);
    }

    /**
     * @param conversion applied to the output; null lets an undeclared key pass unchanged (a declared value
     *            keeps its type's conversion)
     */
    public static ExecutionStatement<SessionEntry> setOutputConversion(Expression<Object, ?> conversion) {
        return value(entry -> {
            if (conversion != null || entry.getNode() == null) {
                entry.setOutputConversion(conversion);
            }
        });
    }

    /**
     * @return drops the output of the entry
     */
    public static ExecutionStatement<SessionEntry> convertOutputToNull() {
        return value(entry -> entry.setOutputConversion(ValueEntry.DROP));
    }

    /**
     * @param value initial value, set when the entry has no input
     */
    public static ExecutionStatement<SessionEntry> setInput(Object value) {
        return value(entry -> {
            if (entry.getInput() == null) {
                entry.setInput(value);
            }
        });
    }

    public static ExecutionStatement<SessionEntry> readOnly() {
        return value(entry -> entry.setReadOnly(true));
    }

    /**
     * @return sets the options; an input that is not one of them is an error
     */
    public static ExecutionStatement<SessionEntry> enforce(Collection<?> options) {
        return value(entry -> {
            entry.setOptions(new ArrayList<>(options), true);
            if (entry.getInput() != null && !options.contains(entry.getInput())) {
                entry.setError(true);
            }
        });
    }

    /**
     * @return sets the options as suggestions
     */
    public static ExecutionStatement<SessionEntry> suggest(Collection<?> options) {
        return value(entry -> entry.setOptions(new ArrayList<>(options), false));
    }

    /**
     * @return leaves the value out of the output
     */
    public static ExecutionStatement<SessionEntry> ignoreOutput() {
        return value(entry -> entry.setIgnored(true));
    }

    /**
     * @param mapping expression of the value to display text map
     */
    public static ExecutionStatement<SessionEntry> setDisplayMapping(Expression<SessionEntry, ? extends Map<?, ?>> mapping) {
        return value(entry -> entry.setDisplayMapping(mapping.evaluate(entry)));
    }

    public static ExecutionStatement<SessionEntry> hide() {
        return entry -> entry.setHidden(true);
    }

    /**
     * @return marks the entry invalid
     */
    public static ExecutionStatement<SessionEntry> error() {
        return entry -> entry.setError(true);
    }

    private static ExecutionStatement<SessionEntry> value(Consumer<ValueEntry> action) {
        return entry -> {
            if (entry instanceof ValueEntry) {
                action.accept((ValueEntry) entry);
            }
        };
    }

    /**
     * Entries of a session selected by path.
     */
    public static final class Selection {
        private final String pattern;

        Selection(String pattern) {
            this.pattern = pattern;
        }

        /**
         * @return a statement running the given one for each selected entry of the session of
         *         the entry it runs with
         */
        public ExecutionStatement<SessionEntry> forEach(ExecutionStatement<SessionEntry> statement) {
            return entry -> {
                for (SessionEntry selected : entry.getSession().selectEntries(this.pattern)) {
                    statement.execute(selected);
                }
            };
        }
    }
}
