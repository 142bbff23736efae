package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builder of a {@link ContextSchema}: the root map node.
 */
public class SchemaNob extends ContextMapNob {

    private final List<ExecutionStatement<SessionEntry>> schemaStatements = new ArrayList<>();
    private Map<String, Map<String, String>> translations;
    private int ids;

    private SchemaNob() {
        super(null, null, "", null);
    }

    /**
     * @return a new schema whose root is a map
     */
    public static SchemaNob newContextMapSchema() {
        return new SchemaNob();
    }

    /**
     * @param translations locale to (translation key to text), applied to labels and tooltips
     */
    public SchemaNob translations(Map<String, Map<String, String>> translations) {
        this.translations = translations;
        return this;
    }

    /**
     * @param statement run once per evaluation with the root entry
     */
    public SchemaNob addStatement(ExecutionStatement<SessionEntry> statement) {
        this.schemaStatements.add(statement);
        return this;
    }

    public ContextSchema build() {
        return new ContextSchema(this, new ArrayList<>(this.schemaStatements), this.translations);
    }

    String nextId() {
        return "@" + ++this.ids;
    }
}
