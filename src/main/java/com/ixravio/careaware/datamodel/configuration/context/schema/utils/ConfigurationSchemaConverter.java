/*
 * Converts between the editable ConfigurationSchema element tree and the node-based ContextSchema
 * in both directions, and records the repairs it makes along the way. convertTo walks a clone of
 * the input depth-first, builds one node per element through SchemaElementConverter and registers
 * each converter by element ID. Only after the whole tree exists does it turn each element's
 * conditions into when/else statements on that element's node, because those conditions can look
 * up other elements by ID. convertFrom evaluates a map-rooted ContextSchema once and mirrors its
 * nodes into elements. Both methods start with reset, which replaces the per-instance issue list
 * and converter registries, so an instance holds the state of one conversion at a time.
 */
package com.ixravio.careaware.datamodel.configuration.context.schema.utils;

import com.ixravio.careaware.datamodel.configuration.context.schema.ConfigurationSchema;
import com.ixravio.careaware.datamodel.configuration.context.schema.ContextIdentifier;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaCondition;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaElement;
import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.BooleanExpression;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.expression.WhenCondition;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.nob.ComparableNob;
import com.ixravio.careaware.ibus.core.schema.nob.ContextMapNob;
import com.ixravio.careaware.ibus.core.schema.nob.ListNob;
import com.ixravio.careaware.ibus.core.schema.nob.Nob;
import com.ixravio.careaware.ibus.core.schema.nob.NobParent;
import com.ixravio.careaware.ibus.core.schema.nob.SchemaNob;
import com.ixravio.careaware.ibus.core.schema.nob.ValueNob;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.ValueEntry;
import com.ixravio.icommand.ContextData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigurationSchemaConverter {

    /**
     * Key used to track the ID of an element in the context schema
     */
    public static final TypedKey<String> COMPAT_ID = TypedKey.of("schema.compat.id");

    /**
     * Lists of issues fixed by the latest conversion. This list is reset each time a conversion is performed.
     */
    private List<String> fixedIssues;

    /**
     * Gets the list of issues fixed during the last conversion
     * 
     * @return issues fixed during the last conversion
     */
    public List<String> getFixedIssues() {
        // Returns a read-only form of the messages from the latest convertTo or convertFrom. reset
        // assigns a new list rather than clearing the old one, so a list obtained earlier still
        // shows the older run's messages.
        return IBusUtils.unmodifiable(fixedIssues);
    }

    /**
     * Translates the {@link ConfigurationSchema} into a {@link ContextSchema}.
     * 
     * @param config
     *            Schema to translate
     * @return Resulting schema
     */
    public ContextSchema convertTo(ConfigurationSchema config) {
        // reset must run first. It swaps the immutable initial registries for fresh ones that
        // convertElements adds to, and it drops issues left from an earlier run.
        reset();
        // All later reads and repairs act on cfg, the clone, not on config. fixListElement
        // reassigns children and values on the list elements it reaches.
        final ConfigurationSchema cfg = config.clone();
        final SchemaNob schemaNob = SchemaNob.newContextMapSchema().translations(cfg.i18nTranslations);

        // Allow unknown context
        if (Boolean.TRUE.equals(cfg.allowUnknownContext)) {
            schemaNob.addStatement(SchemaExpressions.selectEntries("/*").forEach(
                    SchemaExpressions.setOutputConversion(null)));
        }

        // The prepared-path map starts empty once for the whole tree, so a prepared path repeated
        // anywhere in the schema is matched against the first element that used it.
        convertElements(schemaNob, cfg.getElements(), new HashMap<>());
        // Conditions are converted in a second pass, in the order converters were created. By then
        // convertersById holds every element ID, so findClosestNode can resolve elements that
        // appear later in the tree.
        for (SchemaElementConverter converter : allConverters) {
            convertCondition(converter);
        }

        // Done
        return schemaNob.build();
    }

    /**
     * Creates a new {@link ConfigurationSchema} based on the provided context schema.
     * 
     * @param contextSchema
     *            Schema to translate
     * @return Resulting configuration schema object
     */
    public ConfigurationSchema convertFrom(ContextSchema contextSchema) {
        reset();
        final ConfigurationSchema cfg = new ConfigurationSchema();
        // The schema is evaluated once with a null input. The resulting session supplies the
        // label, tooltip and read-only state for each node, looked up by path.
        SchemaSession session = contextSchema.evaluate(null);
        // Only a map root can be mirrored, because its child nodes become the top-level elements
        // of the configuration schema.
        if (contextSchema.getRoot().getValueType() != ValueType.MAP) {
            throw new UnsupportedOperationException("Only map type schemas can be converted.");
        }
        convertNodes(cfg, contextSchema.getRoot().getChildNodes(), session);
        return cfg;
    }

    private void reset() {
        this.fixedIssues = IBusUtils.emptyList();
        this.allConverters = IBusUtils.emptyList();
        this.convertersById = IBusUtils.emptyMap();
    }

    /**
     * parent is either the ConfigurationSchema at the top level or the SchemaElement built for the
     * enclosing node. Each element is attached before its own children are converted, which
     * reproduces the source tree's shape.
     */
    private void convertNodes(Object parent, List<SchemaNode> children, SchemaSession session) {
        for (SchemaNode node : children) {
            final List<SessionEntry> entries = session.selectEntries(node.getPath());
            // Only the first session entry selected by the node's path is used. A node with no
            // entry still becomes an element, just without display text or description.
            final SchemaElement element = createElement(node, entries.isEmpty() ? null : entries.get(0));

            if (parent instanceof SchemaElement) {
                ((SchemaElement) parent).addElements(element);
            } else {
                ((ConfigurationSchema) parent).addElements(element);
            }

            // Convert children
            convertNodes(element, node.getChildNodes(), session);
        }
    }

    /**
     * Builds one element from a node and its optional session entry. It copies the node-based
     * value identifier (when the node has a type) and the node attributes as custom data, and it
     * chooses a condition list.
     */
    private static SchemaElement createElement(SchemaNode node, SessionEntry entry) {
        final ValueType type = node.getValueType();
        final SchemaElement element = new SchemaElement();
        if (entry != null) {
            element.display = entry.getLabel();
            element.description = entry.getTooltip();
        }
        if (type != null) {
            element.value = new ContextIdentifier.ContextValueIdentifier(node);
        }
        if (!node.getAttributes().isEmpty()) {
            element.custom = ContextData.fromContextMap(node.getAttributes());
        }
        // A read-only value entry, or any node whose type is not MAP, gets a single read-only
        // condition from SchemaHelper.IF(null). Only MAP nodes that are not read-only value
        // entries are left without conditions and act as groups.
        if (entry instanceof ValueEntry && ((ValueEntry) entry).isReadOnly()) {
            element.conditions = IBusUtils.asList(SchemaHelper.IF(null).readOnly());
        } else if (type == null || type != ValueType.MAP) {
            element.conditions = IBusUtils.asList(SchemaHelper.IF(null).readOnly());
        } else {
            // Just a group, don't do anything
            element.conditions = null;
        }
        return element;
    }

    // Used for tracking mapping of elements
    public class SchemaElementConverter {
        /**
         * The element this converter was built from. convertCondition reads its conditions later,
         * and fixDuplicate compares against them.
         */
        private final SchemaElement element;
        /**
         * The node that addNode created or reused for the element. Condition statements are
         * attached to it, and findClosestNode returns it.
         */
        private final Nob node;
        /**
         * The node's select-all path split into segments after dropping its first character, so
         * "/a/b/c" becomes ["a", "b", "c"]. findClosestNode compares these segments position by
         * position.
         */
        private final String[] split;

        /**
         * parent is the schema root, a group or a list node. For a list, the element's node is the
         * list's own element node rather than a new child.
         */
        SchemaElementConverter(Object parent, SchemaElement element) {
            this.element = element;
            // Default statements are cleared, so the node's behaviour comes only from the
            // statements added here and from the element's converted conditions. The element ID is
            // stored under COMPAT_ID.
            this.node = addNode(parent, element)
                    .tooltip(element.description)
                    .attribute(COMPAT_ID, element.id)
                    .clearDefaultStatements();

            // Register custom data
            if (element.custom != null) {
                node.addAttributes(element.custom.toContextMap());
            }

            // Groups or lists that have key paths of null get dropped
            if (!(parent instanceof ListNob) && element.value != null && element.value.key == null) {
                // Outside lists, a value element with no key has its output converted to null,
                // which the comment above describes as dropping it.
                node.forEach(SchemaExpressions.convertOutputToNull());
            }

            // Allow unknown context
            if (Boolean.TRUE.equals(element.allowUnknownContext)) {
                // This has the same effect as the schema-wide setting in convertTo, but covers
                // only entries one level below this node's path.
                node.getSchema().addStatement(SchemaExpressions.selectEntries(node.getSelectAllPath() + "/*").forEach(
                        SchemaExpressions.setOutputConversion(null)));
            }

            // Split the path by /
            split = node.getSelectAllPath().substring(1).split("/");
        }

        /**
         * Finds the closest node to this node given a target path
         * 
         * @param elementId
         *            the ID of an element to search for
         * @return closest node
         */
        public Nob findClosestNode(String elementId) {
            // Looks up every converter registered under the ID. An ID shared by several elements
            // yields several candidates, which are narrowed below.
            final List<SchemaElementConverter> found = convertersById.get(elementId);
            if (found == null) {
                throw new IllegalArgumentException("Unmapped element ID " + elementId + " for " + node
                        .getSelectAllPath());
            }
            if (found.size() == 1) {
                // Good enough
                return found.get(0).node;
            }

            // More than one element has the same ID, determine the closest one
            List<SchemaElementConverter> copy = IBusUtils.copyList(found);
            // Narrows the candidates along this node's path segments. At step i, any candidate
            // whose path is too short or differs in segment i is dropped, and the loop returns as
            // soon as one candidate remains. Example: from /a/b/x with candidates /a/b/y and
            // /a/c/y, step 0 keeps both, step 1 drops /a/c/y, and step 2 returns /a/b/y.
            for (int i = 0; i < split.length; i++) {
                if (copy.size() == 1) {
                    // Found it
                    return copy.get(0).node;
                }

                // Filter to match this element
                for (Iterator<SchemaElementConverter> iter = copy.iterator(); iter.hasNext();) {
                    SchemaElementConverter next = iter.next();
                    if (i >= next.split.length || !split[i].equals(next.split[i])) {
                        iter.remove();
                    }
                }
            }
            // The size check inside the loop runs before filtering, so the result of the last step
            // is checked here. The lookup fails if one step removed every candidate (from /a/b,
            // candidates /a/c/y and /a/d/y both go at step 1) or if several candidates still match
            // every segment.
            if (copy.size() == 1) {
                return copy.get(0).node;
            }

            // No single closest element was found
            throw new IllegalArgumentException("Unable to find closest element " + elementId + " for " + node
                    .getSelectAllPath());
        }
    }

    // Used for substitutions
    private List<SchemaElementConverter> allConverters = Collections.emptyList();
    /**
     * Both registries are filled by convertElements and replaced by reset. allConverters keeps
     * creation order for the condition pass, and convertersById maps an element ID to every
     * converter carrying it.
     */
    private Map<String, List<SchemaElementConverter>> convertersById = Collections.emptyMap();

    /**
     * existing maps a prepared path, with its leading "/", to the first converter built for that
     * path, and the same map is passed through the whole recursion.
     */
    private void convertElements(Object parentNob, List<SchemaElement> elements,
            Map<String, SchemaElementConverter> existing) {
        if (IBusUtils.isEmpty(elements)) {
            return;
        }

        for (SchemaElement element : elements) {
            // A null result means the element has no usable prepared path, so it is never matched
            // as a duplicate and never recorded in existing.
            String prepared = fixPrepared(parentNob, element);
            SchemaElementConverter converter = (prepared != null) ? existing.get(prepared) : null;
            // A duplicate gets no node, no place in allConverters and no child conversion.
            // fixDuplicate either notes it or aborts the conversion.
            if (converter != null) {

                // Fix up duplicate element
                fixDuplicate(converter, element);
            } else {
                // The children are converted only after this converter exists, with its node as
                // their parent. Children of a list therefore find the element node that addValue
                // has already typed.
                converter = new SchemaElementConverter(parentNob, element);
                if (prepared != null) {
                    existing.put(prepared, converter);
                }

                // Add to list
                allConverters.add(converter);

                // Convert children
                convertElements(converter.node, element.children, existing);
            }
            // Registration by ID runs for new and duplicate elements alike, so a duplicate with an
            // ID resolves to the first element's converter. The contains check keeps one converter
            // from being listed twice under the same ID.
            if (!IBusUtils.isEmpty(element.id) && (convertersById.get(element.id) == null
                    || !convertersById.get(element.id).contains(converter))) {
                IBusUtils.addToList(convertersById, element.id, converter);
            }
        }
    }

    /**
     * Returns the element's prepared path with a leading "/", or null when the element has none.
     */
    private String fixPrepared(Object parentNob, SchemaElement element) {
        if (element.value != null && element.value.prepared != null) {
            String prepared = "/" + element.value.prepared;
            if (parentNob instanceof ListNob) {
                // Validate the prepared value path
                final ListNob<?> parent = (ListNob<?>) parentNob;
                final String expected = parent.getSelectAllPath() + "/*";
                if (!prepared.equals(expected)) {
                    fixedIssues.add("Invalid prepared value type for " + simpleString(element) + ". Expected="
                            + expected);
                    return null;
                }
            }
            return prepared;
        }
        return null;
    }

    private void fixDuplicate(SchemaElementConverter duplicate, SchemaElement element) {
        // Duplicate issue
        String message = "Duplicate element encountered for " + simpleString(duplicate.element) + " and " + simpleString(
                element) + ". Ignoring " + simpleString(element) + '.';
        // When the conditions are equal, the second element adds nothing and is skipped with a
        // note. When they differ, one path would get two sets of behaviour, so conversion stops
        // with the same message.
        if (IBusUtils.equal(duplicate.element.conditions, element.conditions)) {
            // Same conditions, this is just a duplicate for some reason. Just ignore it.
            fixedIssues.add(message);
        } else {
            // Different conditions, it must be manually cleaned up. For some reason it's controlling 2 places
            throw new UnsupportedOperationException(message);
        }
    }

    /**
     * Chooses the node for an element. A list parent yields its element node. A value-less element
     * yields a label if it has no children, or a group if it does. Any other element yields a new
     * value node.
     */
    private Nob addNode(Object parent, SchemaElement element) {
        if (parent instanceof ListNob) {
            Nob node = ((ListNob<?>) parent).elementNob();
            Class<?> elementClass = loadConvertedClass(element);
            ValueType elementType = ValueType.getTypeByClass(elementClass);
            // The list's element node already has a type, set by addValue when the list was built.
            // This only checks that the child's class maps to that same type.
            if (node.getValueType() != elementType) {
                throw new UnsupportedOperationException("Child of list has wrong type for " + simpleString(element) +
                        ". Expected " + node.getValueType() + " but was " + elementType);
            }
            return node;
        }

        NobParent parentNob = (NobParent) parent;
        if (element.value == null) {
            // Group or label
            if (IBusUtils.isEmpty(element.children)) {
                return parentNob.addLabel(element.display);
            }
            return parentNob.addGroup(element.display);
        } else if (element.value.paramClass != null) {
            throw new UnsupportedOperationException("Unable to support value type for element: " + simpleString(
                    element));
        }
        return addValue(parentNob, element);
    }

    /**
     * parent is a NobParent, or the ListNob itself when this is called for a list's child.
     */
    private Nob addValue(Object parent, SchemaElement element) {
        // Actual value
        Class<?> c = loadConvertedClass(element);
        ValueType valueType = ValueType.getTypeByClass(c);
        final ValueNob<?> nob;
        // For a list parent, the child's type is defined on the list and the list's element node
        // is returned instead of adding a new node.
        if (parent instanceof ListNob) {
            ListNob<?> list = (ListNob<?>) parent;

            // List type
            list.defineElementType(valueType);
            nob = list.elementNob();
        } else {
            NobParent parentNob = (NobParent) parent;

            // Generic value
            nob = parentNob.addGenericValue(valueType, element.display, key(element));
        }

        // List
        if (nob instanceof ListNob) {
            // After fixListElement the list element has a single child with a value, and that
            // child is converted into the list's element type.
            fixListElement(element);

            // Validate the list type only contains 1 element
            if (IBusUtils.isEmpty(element.children)) {
                throw new UnsupportedOperationException("Missing child element for list " + simpleString(element));
            } else if (element.children.size() > 1) {
                throw new UnsupportedOperationException("Too many children defined for list" + simpleString(element));
            }
            // Recursing with the list node as parent defines the list's element type. A list of
            // lists recurses again at the next level.
            addValue(nob, element.children.get(0));
        }
        return nob;
    }

    /**
     * Yields null when the element has no key, and addGenericValue is then given a null key.
     */
    private static TypedKey<?> key(SchemaElement element) {
        return element.value.key != null ? TypedKey.of(element.value.key) : null;
    }

    /**
     * Folds the element's conditions, in order, into one statement on its node. Each conditional
     * entry becomes a when or elseWhen branch. The first unconditional entry becomes the final
     * else, or the whole statement if it comes first, and entries after it are never reached.
     * Example: [A hides, B makes read-only, no condition sets x] becomes when A then hide, else
     * when B then read-only, else set x.
     */
    @SuppressWarnings("unchecked")
    private void convertCondition(SchemaElementConverter converter) {
        if (IBusUtils.isEmpty(converter.element.conditions)) {
            return;
        }

        // Build up the statements
        Object statement = null;
        for (SchemaCondition param : converter.element.conditions) {
            // The converter is passed in, which gives the condition access to findClosestNode for
            // resolving other elements relative to this one.
            BooleanExpression<SessionEntry> when = param.condition != null
                    ? param.condition.convert(SchemaExpressions.getInput(), converter) : null;
            ExecutionStatement<SessionEntry> then = convertThen(converter, param);
            // A missing condition, or one equal to the constant true, is treated as unconditional.
            if (when == null || Expressions.alwaysTrue().equals(when)) {
                if (statement == null) {
                    statement = then;
                } else {
                    statement = ((WhenCondition.PartialThenStatement<SessionEntry>) statement).elseThen(then);
                }
                break;
            }

            // Adjust the statement
            if (statement == null) {
                statement = Expressions.when(when).then(then);
            } else {
                statement = ((WhenCondition.PartialThenStatement<SessionEntry>) statement).elseWhen(when).then(then);
            }
        }

        // Done
        converter.node.forEach((ExecutionStatement<SessionEntry>) statement);
    }

    /**
     * Collects one condition's actions into a single composed statement. Value, read-only, options
     * and ignored settings apply only to value nodes. Display mapping, hidden and rule are checked
     * for any node.
     */
    @SuppressWarnings("unchecked" )
    private ExecutionStatement<SessionEntry> convertThen(SchemaElementConverter converter, SchemaCondition condition) {
        // Build up the list of statements as needed
        final List<ExecutionStatement<SessionEntry>> statements = IBusUtils.emptyList();
        if (converter.node instanceof ValueNob) {
            // Initial value
            if (condition.value != null) {
                statements.add(SchemaExpressions.setInput(condition.value));
            }

            // Read only
            if (Boolean.TRUE.equals(condition.readOnly)) {
                statements.add(SchemaExpressions.readOnly());
            }

            // Options
            if (condition.options != null) {
                // Options are enforced only when enforced is TRUE; when it is null or false they
                // are only suggested.
                if (Boolean.TRUE.equals(condition.enforced)) {
                    statements.add(SchemaExpressions.enforce(condition.options));
                } else {
                    statements.add(SchemaExpressions.suggest(condition.options));
                }
            }

            // Ignored
            if (Boolean.TRUE.equals(condition.ignored)) {
                // Ignoring a context map node works differently. With no child elements, its
                // output is ignored only while that output is empty. With children, nothing is
                // added here.
                if (!(converter.node instanceof ContextMapNob)) {
                    // Just ignore output
                    statements.add(SchemaExpressions.ignoreOutput());
                } else {
                    // Special handling for context data
                    if (IBusUtils.isEmpty(converter.element.children)) {
                        // Ignore all output
                        fixedIssues.add("Adjusting behavior of ignored ContextData children \"" + simpleString(
                                converter.element) + "\".");
                        statements.add(Expressions.when(((ContextMapNob) converter.node).thisOutput().isEmpty()).then(
                                SchemaExpressions.ignoreOutput()));
                    }
                }
            }
        }

        // Display mappings apply only to comparable nodes, and only when the map has entries.
        if (converter.node instanceof ComparableNob && !IBusUtils.isEmpty(condition.displayMap)) {
            statements.add(SchemaExpressions.setDisplayMapping((Expression) Expressions.constant(condition.displayMap)));
        }

        // Hidden
        if (Boolean.TRUE.equals(condition.hidden)) {
            statements.add(SchemaExpressions.hide());
        }

        // Rule
        if (condition.rule != null) {
            // The rule describes a valid input, so the error fires when the rule's negation holds.
            statements.add(Expressions.when(condition.rule.convert(SchemaExpressions.getInput(),
                    converter).negate()).then(SchemaExpressions.error()));
        }

        return Expressions.composeStatements(statements);
    }

    /**
     * Repairs a list element so that it ends up with exactly one child that has a value, and
     * records each repair. The branches handle no children, more than one child, or a single child
     * without a value.
     */
    private void fixListElement(SchemaElement element) {
        // Validate the list type only contains 1 element
        if (IBusUtils.isEmpty(element.children)) {
            fixedIssues.add("List element \"" + element.value.prepared + "\" is missing the child element. Defaulting it to string for " + simpleString(
                    element) + '.');
            // With no children, a string child created by SchemaHelper.ELEMENT_STRING becomes the
            // only child.
            element.children = IBusUtils.asList(SchemaHelper.ELEMENT_STRING(element, null, null, null));
        } else if (element.children.size() != 1 || element.children.get(0).value == null) {
            // Look for the child element
            for (SchemaElement child : element.children) {
                // The first child that has a value is kept and the rest are dropped. For children
                // [label, a, b] where only a and b have values, a is kept.
                if (child.value != null) {
                    fixedIssues.add("Multiple child elements found for list \"" + element.value.prepared + "\". Choosing first element: " + simpleString(
                            child) + '.');
                    element.children = IBusUtils.asList(child);
                    return;
                }
            }
            // When no child has a value, the first child is kept and given a String value
            // identifier built from the list's own value.
            SchemaElement first = element.children.get(0);
            first.value = new ContextIdentifier.ContextValueIdentifier(element.value, null, String.class);
            element.children = IBusUtils.asList(first);
            fixedIssues.add("Child element of list \"" + element.value.prepared + "\" is missing a value. Defaulting the value type of the child to string.");
        }
    }

    /**
     * Gets the class for the the converted type.
     * 
     * @param element
     *            Element of interest
     * @return Class for the converted type
     */
    private static Class<?> loadConvertedClass(SchemaElement element) {
        if (element.value == null) {
            throw new IllegalArgumentException("Element is missing value type for " + simpleString(element));
        }
        try {
            // Resolves the class name through Class.forName. ContextData is reported as
            // ContextMap, so ValueType.getTypeByClass sees the map class instead.
            Class<?> c = Class.forName(element.value.className);
            return (c == ContextData.class) ? ContextMap.class : c;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to load class " + element.value.className + " for " + simpleString(
                    element), e);
        }
    }

    /**
     * Formats an element's id, display, description and value for the issue and error messages.
     */
    private static String simpleString(SchemaElement element) {
        return "SchemaElement: id=" + element.id + ", display=" + element.display + ", description=" + element.description + ", " + element.value;
    }
}
