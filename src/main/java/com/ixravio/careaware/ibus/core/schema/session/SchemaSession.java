/*
 * Evaluates a schema against an input map: the constructor walks schema nodes and input together
 * to create one entry per node instance, depth first, then runs the statements. Entries are kept
 * in creation order, indexed by node and linked to their parent map or list entry, whose output is
 * rebuilt from those children. Paths use concrete list indexes, so selectEntries and closestEntry
 * work on segments. All state is filled during construction; the rest only reads or queries it.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.icommand.AbstractI18N;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The evaluation of a {@link ContextSchema} against an input: one entry per node instance (list
 * elements and undeclared keys included). The entries are built first, then the schema's
 * statements run with the root entry and each node's statements with each of its entries.
 */
public class SchemaSession {

    private final ContextSchema schema;
    private final List<SessionEntry> entries = new ArrayList<>();
    /**
     * Identity keys compare schema nodes by reference; undeclared keys share the null node.
     */
    private final Map<SchemaNode, List<SessionEntry>> byNode = new IdentityHashMap<>();
    private final ValueEntry root;

    public SchemaSession(ContextSchema schema, ContextMap input) {
        this.schema = schema;
        // A null input is evaluated as an empty map.
        this.root = (ValueEntry) create(schema.getRoot(), null, "", null, input != null ? input : new ContextMap());
        for (ExecutionStatement<SessionEntry> statement : schema.getStatements()) {
            statement.execute(this.root);
        }
        // Iterates over a copy of the entry list, so changes to it while statements run do not
        // disturb the loop.
        for (SessionEntry entry : new ArrayList<>(this.entries)) {
            if (entry.getNode() != null) {
                for (ExecutionStatement<SessionEntry> statement : entry.getNode().getStatements()) {
                    statement.execute(entry);
                }
            }
        }
    }

    private SessionEntry create(SchemaNode node, ValueEntry parent, String path, String key, Object input) {
        ValueType type = node.getValueType();
        SessionEntry entry = type != null ? new ValueEntry(this, node, parent, path, key, input)
                : new SessionEntry(this, node, parent, path, key);
        add(entry);
        // Elements are expanded only when the input is a List and the element type is defined (one
        // child); otherwise the list entry has no children and its output is its input.
        if (type == ValueType.LIST && input instanceof List && node.getChildNodes().size() == 1) {
            int i = 0;
            for (Object item : (List<?>) input) {
                create(node.getChildNodes().get(0), (ValueEntry) entry, path + "/" + i++, null, item);
            }
        } else if (type == ValueType.MAP) {
            // Non-map input is read as empty, so declared children get null input and no
            // undeclared entries appear.
            Map<?, ?> map = input instanceof Map ? (Map<?, ?>) input : Collections.emptyMap();
            Set<Object> known = new HashSet<>();
            createChildren(node, (ValueEntry) entry, path, map, known);
            // Keys no child declared become node-less entries whose output conversion drops them.
            for (Map.Entry<?, ?> item : map.entrySet()) {
                if (!known.contains(item.getKey())) {
                    String name = String.valueOf(item.getKey());
                    add(new ValueEntry(this, null, (ValueEntry) entry, path + "/" + name, name, item.getValue()));
                }
            }
        }
        return entry;
    }

    /** Creates the entries of the children of a map node; a group's children read the same map. */
    private void createChildren(SchemaNode node, ValueEntry map, String path, Map<?, ?> input, Set<Object> known) {
        for (SchemaNode child : node.getChildNodes()) {
            String childPath = path + child.getPath().substring(child.getPath().lastIndexOf('/'));
            known.add(child.getKey());
            create(child, map, childPath, child.getKey(),
                    child.getValueType() != null && child.getKey() != null ? input.get(child.getKey()) : null);
            if (child.getValueType() == null) {
                // Group children are created against the same map and path, so their paths skip
                // the group.
                createChildren(child, map, path, input, known);
            }
        }
    }

    private void add(SessionEntry entry) {
        this.entries.add(entry);
        // Registers the entry in the flat list, the node index and its parent's children, which
        // getOutput walks.
        this.byNode.computeIfAbsent(entry.getNode(), n -> new ArrayList<>()).add(entry);
        if (entry.getParent() != null) {
            entry.getParent().children.add(entry);
        }
    }

    /**
     * @param pattern "/"-separated path where "*" matches any one segment
     * @return the entries whose path matches, in schema order
     */
    public List<SessionEntry> selectEntries(String pattern) {
        String[] wanted = split(pattern);
        List<SessionEntry> selected = new ArrayList<>();
        for (SessionEntry entry : this.entries) {
            String[] path = split(entry.getPath());
            boolean match = path.length == wanted.length;
            for (int i = 0; match && i < path.length; i++) {
                match = wanted[i].equals("*") || wanted[i].equals(path[i]);
            }
            if (match) {
                selected.add(entry);
            }
        }
        return selected;
    }

    /**
     * @return the entry of the node whose path shares the most leading segments with the given
     *         entry's, null if the node has none
     */
    public SessionEntry closestEntry(SchemaNode node, SessionEntry from) {
        String[] path = split(from.getPath());
        SessionEntry closest = null;
        int best = -1;
        for (SessionEntry entry : this.byNode.getOrDefault(node, Collections.emptyList())) {
            String[] other = split(entry.getPath());
            int common = 0;
            // Counts shared leading segments: from "/list/1/name", "/list/1/id" (2) beats
            // "/list/0/id" (1).
            while (common < path.length && common < other.length && path[common].equals(other[common])) {
                common++;
            }
            // Strict comparison keeps the first entry on a tie; starting at -1 makes any entry
            // beat null.
            if (common > best) {
                best = common;
                closest = entry;
            }
        }
        return closest;
    }

    /**
     * @return the output context
     */
    public ContextMap getOutput() {
        // The root node is a map without an output conversion, so its output is a ContextMap.
        return (ContextMap) this.root.getOutput();
    }

    /**
     * @return the entries found invalid
     */
    public List<SessionEntry> getErrors() {
        // Recomputed on each call, in creation order.
        List<SessionEntry> errors = new ArrayList<>();
        for (SessionEntry entry : this.entries) {
            if (entry.isError()) {
                errors.add(entry);
            }
        }
        return errors;
    }

    public boolean isValid() {
        return getErrors().isEmpty();
    }

    /** Translates a text for the default locale: full locale, then language and country, then language. */
    String translate(String text) {
        Map<String, Map<String, String>> translations = this.schema.getTranslations();
        if (text == null || translations.isEmpty()) {
            return text;
        }
        Locale locale = Locale.getDefault();
        String key = AbstractI18N.toKey(text);
        // For a locale without country the middle name ends in "_"; a null value in a map counts
        // as missing.
        for (String name : new String[] {locale.toString(), locale.getLanguage() + "_" + locale.getCountry(),
                locale.getLanguage()}) {
            Map<String, String> map = translations.get(name);
            if (map != null && map.get(key) != null) {
                return map.get(key);
            }
        }
        return text;
    }

    private static String[] split(String path) {
        // Strips one leading "/", so "/" and "" both give no segments and "/a/b" gives a and b.
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }
}
