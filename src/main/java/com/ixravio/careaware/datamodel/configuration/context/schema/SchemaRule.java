/*
 * Defines rules that a schema value must satisfy, and each rule can be checked in two ways.
 * isValid tests a plain Java input directly, while convert turns the same rule into a
 * BooleanExpression over SessionEntry for the NOB resolver; the base convert throws, and each
 * nested subclass overrides it. The subclasses nest: a group combines rules with && or ||, and a
 * negation wraps one rule. The list-size and joined-element adapters pass another rule a different
 * input: a list's size, or a value from another element found by id. Regex and comparison rules
 * are the leaves. Composite rules clone their children, so a copy does not share nested rule
 * objects with its source.
 */
package com.ixravio.careaware.datamodel.configuration.context.schema;

import com.ixravio.careaware.datamodel.configuration.context.schema.utils.ConfigurationSchemaConverter;
import com.ixravio.careaware.datamodel.configuration.context.schema.utils.SchemaHelper;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.BooleanExpression;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.expression.Operator;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.nob.Nob;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Represents advanced custom selection rules for schemas.
 */
public abstract class SchemaRule implements Cloneable {

    /**
     * Left out of equals, hashCode and every clone shown, so copies start with it null.
     */
    public String invalidReason;

    /**
     * Checks whether the given input satisfies this rule.
     *
     * @param input
     *
     * @return <code>boolean</code>
     */
    public abstract boolean isValid(Object input);

    @Override
    public abstract String toString();

    @SuppressWarnings("javadoc")
    @Override
    public abstract SchemaRule clone();

    /**
     * Converts SchemaRules to Expressions that can be used by the NOB Resolver
     */
    public BooleanExpression<SessionEntry> convert(Expression<SessionEntry, ?> input, ConfigurationSchemaConverter.SchemaElementConverter converter) throws UnsupportedOperationException{
        // Each nested subclass overrides this; a SchemaRule subclass that does not override it
        // cannot be converted.
        throw new UnsupportedOperationException();
    }

    /**
     * A group of rules combined with either "&&" or "||".
     */
    public static class SchemaRuleGroup extends SchemaRule {

        /**
         * Holds clones made by add, so later changes to the caller's rule objects do not reach the
         * group.
         */
        public final List<SchemaRule> rules;
        public final String operator;

        public SchemaRuleGroup(SchemaRule... rules){
            this("&&", rules);
        }

        /**
         * A null operator becomes "&&"; "|" or "or||" become "||", while "and", "&" or "or" all
         * become "&&".
         */
        public SchemaRuleGroup(String operator, SchemaRule... rules){
            this.rules = new ArrayList<>();
            // Any operator containing '|' makes this an OR group; everything else is AND.
            this.operator = (operator!=null && operator.indexOf('|')>=0)?"||":"&&";
            add(rules);
        }

        @Override
        public boolean isValid(Object input) {
            // Stops at the first deciding rule: with [true, false], an AND group returns false at
            // the second rule, and an OR group returns true at the first.
            boolean and = (this.operator.equals("&&"));
            for(SchemaRule rule:rules){
                // Null rules are considered true and thus ignored
                boolean valid = (rule==null || rule.isValid(input));
                if(and && !valid){
                    return false;
                }
                if(!and && valid){
                    return true;
                }
            }
            // An empty group is valid under either operator. Otherwise, reaching this line means
            // an AND group saw no failure (true) or an OR group saw no success (false).
            return this.rules.isEmpty() || and;
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(new Object[] {this.operator, this.rules});
        }

        @Override
        public boolean equals(Object object) {
            if(this == object){
                return true;
            }

            if(object == null || getClass() != object.getClass()) {
                return false;
            }

            SchemaRuleGroup o = (SchemaRuleGroup) object;
            return IBusUtils.equal(this.operator, o.operator) && IBusUtils.equal(this.rules, o.rules);
        }

        @Override
        public String toString() {
            // Joins the children with the operator inside parentheses, e.g. "((value matches
            // 'a')||(value > '3'))"; an empty group prints "()".
            StringBuilder builder = new StringBuilder("(");
            boolean added = false;
            for(SchemaRule rule:rules){
                if(added){
                    builder.append(this.operator);
                }
                added = true;
                builder.append(rule);
            }
            return builder.append(")").toString();

        }

        @SuppressWarnings("javadoc")
        public void add(SchemaRule... rules) {
            for(SchemaRule rule:rules){
                this.rules.add(rule.clone());
            }
        }

        @Override
        public SchemaRuleGroup clone(){
            // The stored operator is already "&&" or "||", so the constructor keeps it unchanged;
            // the child rules are then copied in through add.
            SchemaRuleGroup newGroup = new SchemaRuleGroup(this.operator);
            for(SchemaRule rule:this.rules){
                newGroup.add(rule.clone());
            }
            return newGroup;
        }

        @Override
        public BooleanExpression<SessionEntry> convert(Expression<SessionEntry, ?> input, ConfigurationSchemaConverter.SchemaElementConverter converter) {
            // Every child is converted against the same input expression, and the results are
            // combined with Expressions.and or Expressions.or to match the operator.
            List<BooleanExpression<SessionEntry>> expressions = new ArrayList<>(this.rules.size());
            for(SchemaRule rule:rules){
                expressions.add(rule.convert(input, converter));
            }
            return operator.equals("&&")?
                    Expressions.and(expressions):
                    Expressions.or(expressions);
        }
    }

    /**
     * Represents a String-based RegEx rule.
     *
     */
    public static class RegexSchemaRule extends SchemaRule {

        public final String regex;

        /**
         * Compiling here makes an invalid pattern fail at construction with
         * PatternSyntaxException. The compiled Pattern is discarded, and isValid compiles the
         * pattern again on each call.
         */
        public RegexSchemaRule(String regularExpression) {
            this.regex = regularExpression;
            Pattern.compile(this.regex);
        }


        @Override public boolean isValid(Object input) {
            try{
                // The input is compared as text and must match as a whole: "\\d+" accepts 42 (as
                // "42") but rejects "a42". A null input, or any exception, gives false.
                return (input!=null && Pattern.matches(this.regex, String.valueOf(input)));
            }catch(Throwable t){
                return false;
            }
        }

        @Override public int hashCode() {
            return IBusUtils.hashCode(new Object[] {this.regex});
        }

        @Override public boolean equals(Object object) {
            if(this == object){
                return true;
            }

            if(object == null || getClass() != object.getClass()) {
                return false;
            }

            return IBusUtils.equal(this.regex, ((RegexSchemaRule) object).regex);
        }

        @Override public String toString() {
            return "(value matches '"+this.regex+"')";
        }

        @SuppressWarnings("javadoc")
        @Override
        public RegexSchemaRule clone(){
            return new RegexSchemaRule(this.regex);
        }

        @Override
        public BooleanExpression<SessionEntry> convert(Expression<SessionEntry, ?> input, ConfigurationSchemaConverter.SchemaElementConverter converter) {
            return input.asString().isMatch(this.regex);
        }
    }

    /**
     * Represents an operator-based comparison rule against a {@code Comparable} value.
     * If the input cannot be compared, the value is invalid.
     *
     */
    public static class ComparableSchemaRule<C extends Comparable<C>> extends SchemaRule {

        /**
         * Set from the value's class at construction; isValid uses it to translate the input into
         * the value's type before comparing.
         */
        public ContextIdentifier.ContextValueIdentifier identifier;

        public final C value;
        public final String operator;

        public ComparableSchemaRule(String operator, C value) {
            // Surrounding spaces are trimmed, so " <= " is accepted. An operator such as "="
            // throws IllegalArgumentException, and a null operator fails at trim.
            this.operator = operator.trim();
            if(!this.operator.equals("<") && !this.operator.equals("<=")
                    && !this.operator.equals(">") && !this.operator.equals(">=")
                    && !this.operator.equals("==") && !this.operator.equals("!=")){
                throw new IllegalArgumentException("Unrecognized operator '"+operator+"'");
            }
            this.value = value;
            // A null comparison value leaves no identifier, which makes isValid take the pure null
            // check below.
            this.identifier = this.value!=null?new ContextIdentifier.ContextValueIdentifier(value.getClass()):null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean isValid(Object input) {
            try{
                String o = this.operator;
                // With nothing to compare against, "==" means the input is null and "!=" means it
                // is not; the other four operators return false.
                if(this.value==null && this.identifier==null){
                    return o.equals("==") ?  input==null :
                        o.equals("!=") &&  input!=null;
                }
                Comparable<C> translation = (Comparable<C>)(this.identifier!=null?this.identifier.translate(input):input);

                // A translated null equals only a null value, so "==" holds when value is null,
                // "!=" when it is not, and ordering operators fail.
                if(translation==null){
                    return o.equals("==") ?  this.value==null :
                        o.equals("!=") && this.value!=null;
                }
                // Reached only when value is null but an identifier was assigned afterwards; a
                // non-null translation then differs from null, so only "!=" holds.
                if(this.value==null){
                    return o.equals("!=");
                }
                // If the translation gives 7 and value is 5, compareTo is positive, so ">=" and
                // "!=" return true while "<" and "==" return false.
                int c = translation.compareTo(this.value);
                return o.equals("<") ? c < 0 :
                    o.equals("<=") ? c <= 0 :
                    o.equals(">") ? c > 0 :
                    o.equals(">=") ? c >= 0 :
                    o.equals("==") ? c == 0 :
                    o.equals("!=") ? c != 0 :
                    false;
            }catch(Throwable t){
                // Any failure, such as a ClassCastException when the translation is not comparable
                // with the value, makes the input invalid.
                return false;
            }
        }

        @Override public int hashCode() {
            return IBusUtils.hashCode(new Object[] {this.identifier, this.operator, this.value});
        }

        @Override public boolean equals(Object object) {
            if(this == object){
                return true;
            }

            if(object == null || getClass() != object.getClass()) {
                return false;
            }

            ComparableSchemaRule<?> o = (ComparableSchemaRule<?>) object;
            return IBusUtils.equal(this.identifier, o.identifier)
                    && IBusUtils.equal(this.operator, o.operator)
                    && IBusUtils.equal(this.value, o.value);
        }

        @Override public String toString() {
            return "(value "+this.operator+" '"+this.value+"')";
        }

        @SuppressWarnings("javadoc") @Override
        public ComparableSchemaRule<C> clone(){
            ComparableSchemaRule<C> rule = new ComparableSchemaRule<>(this.operator, this.value);
            // The constructor derives a new identifier, which is then replaced by the original's
            // shared reference, so an identifier assigned later is kept.
            rule.identifier = this.identifier;
            return rule;
        }

        @Override
        public BooleanExpression<SessionEntry> convert(Expression<SessionEntry, ?> input, ConfigurationSchemaConverter.SchemaElementConverter converter) {
            // Converts the input expression to the identifier's value type first, the same way
            // isValid translates plain inputs.
            if(this.identifier!=null){
                input = this.identifier.getValueType().converter(input);
            }
            // "!=" is built with notEqual; the other five operators are passed to Operator.valueOf
            // with the operator text.
            if("!=".equals(this.operator)){
                return input.notEqual(Expressions.constant(this.value));
            }
            return Expressions.booleanOperator(
                    input, Operator.valueOf(this.operator), Expressions.constant(this.value));
        }
    }


    /**
     * Represents a not rule.
     *
     */
    public static class NegateSchemaRule extends SchemaRule {
        public SchemaRule rule;

        public NegateSchemaRule(SchemaRule rule) {
            this.rule = rule;
        }

        @Override
        public boolean isValid(Object input) {
            // Leaf rules return false on errors, so negating one turns an error into true: a
            // negated regex rule accepts a null input.
            return !this.rule.isValid(input);
        }

        @Override public int hashCode() {
            return IBusUtils.hashCode(new Object[] {this.rule});
        }

        @Override public boolean equals(Object object) {
            if(this == object){
                return true;
            }

            if(object == null || getClass() != object.getClass()) {
                return false;
            }

            return IBusUtils.equal(this.rule, ((NegateSchemaRule) object).rule);
        }

        @Override public String toString() {
            return "(!"+this.rule+")";
        }

        @SuppressWarnings("javadoc")
        @Override
        public NegateSchemaRule clone(){
            return new NegateSchemaRule(this.rule.clone());
        }

        @Override
        public BooleanExpression<SessionEntry> convert(Expression<SessionEntry, ?> input, ConfigurationSchemaConverter.SchemaElementConverter converter) {
            // Converts the wrapped rule and negates the resulting expression, in the same way
            // isValid negates its result.
            return this.rule.convert(input, converter).negate();
        }
    }


    /**
     * Represents a size rule that takes a rule that is computed against the size of a List. This rule assumes
     * the input is a <code>List</code> type and the size of that list is the rule that is used.
     *
     */
    public static class ListSizeAdapterRule extends SchemaRule {

        public SchemaRule rule;

        public ListSizeAdapterRule(SchemaRule rule) {
            this.rule = rule;
        }

        @Override
        public boolean isValid(Object input) {
            // A list of 3 items checked with an inner ("<=", 5) comparison rule passes because 3
            // <= 5; a null or non-list input is always invalid, whatever the inner rule says.
            return (input instanceof List) && this.rule.isValid(((List<?>) input).size());
        }

        @Override public int hashCode() {
            return IBusUtils.hashCode(new Object[] {this.rule});
        }

        @Override public boolean equals(Object object) {
            if(this == object){
                return true;
            }

            if(object == null || getClass() != object.getClass()) {
                return false;
            }

            return IBusUtils.equal(this.rule, ((ListSizeAdapterRule) object).rule);
        }

        @Override public String toString() {
            return "( listsize using rule '"+this.rule+"')";
        }

        @SuppressWarnings("javadoc")
        @Override
        public ListSizeAdapterRule clone(){
            return new ListSizeAdapterRule(this.rule.clone());
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public BooleanExpression<SessionEntry> convert(Expression<SessionEntry, ?> input, ConfigurationSchemaConverter.SchemaElementConverter converter) {
            // The raw cast lets the list-size expression be passed where the wrapped rule expects
            // the original input type.
            return this.rule.convert((Expression) input.asList().size(), converter);
        }
    }

    /**
     * Represents a value rule using a rule that is computed against a joined element from another element.
     *
     */
    public static class JoinedElementAdapterRule extends SchemaRule {
        public String id;
        public SchemaRule rule;

        /**
         * Must be set before isValid is called, because isValid reads only this field; it is left
         * out of equals, hashCode and clone.
         */
        public transient Object joinedValue;

        public JoinedElementAdapterRule(String id, SchemaRule rule) {
            // A null id is replaced by a generated one, so every instance has an id to look up
            // during convert.
            this.id = (id!=null)?id:SchemaHelper.Advanced.generateId();
            this.rule = rule;
        }

        public JoinedElementAdapterRule(SchemaElement element, SchemaRule rule) {
            // When the element has no id, one is generated and written back to the element, so the
            // element and this rule share the same id from then on.
            this.id = (element.id!=null)?element.id: (element.id = SchemaHelper.Advanced.generateId());
            this.rule = rule;
        }

        @Override
        public boolean isValid(Object input) {
            // The passed input is ignored; the wrapped rule checks the joined value from the other
            // element instead.
            return this.rule.isValid(this.joinedValue);
        }

        @Override public int hashCode() {
            return IBusUtils.hashCode(new Object[] {this.id, this.rule});
        }

        @Override public boolean equals(Object object) {
            if(this == object){
                return true;
            }

            if(object == null || getClass() != object.getClass()) {
                return false;
            }

            JoinedElementAdapterRule o = (JoinedElementAdapterRule) object;
            return IBusUtils.equal(this.id, o.id) && IBusUtils.equal(this.rule, o.rule);
        }

        @Override public String toString() {
            return "(join '"+this.id+"' using rule '"+this.rule+"')";
        }

        @SuppressWarnings("javadoc")
        @Override
        public JoinedElementAdapterRule clone(){
            // The copy keeps the same id but starts without a joinedValue.
            return new JoinedElementAdapterRule(this.id, this.rule.clone());
        }

        @Override
        public BooleanExpression<SessionEntry> convert(Expression<SessionEntry, ?> input, ConfigurationSchemaConverter.SchemaElementConverter converter) {
            // Finds the node for the joined id through the converter; the wrapped rule is then
            // converted against that node's input, not against `input`.
            Nob nob = converter.findClosestNode(this.id);
            return this.rule.convert(nob.thisEntry().andThen(SchemaExpressions.getInput()), converter);
        }
    }
}
