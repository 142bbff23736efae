package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A schema of context data: a tree of {@link SchemaNode}s and the statements evaluated against
 * an input.
 */
public class ContextSchema {

    private final SchemaNode root;
    private final List<ExecutionStatement<SessionEntry>> statements;
    private final Map<String, Map<String, String>> translations;

    public ContextSchema(SchemaNode root, List<ExecutionStatement<SessionEntry>> statements,
            Map<String, Map<String, String>> translations) {
        this.root = root;
        this.statements = statements;
        this.translations = translations != null ? translations : Collections.emptyMap();
    }

    public SchemaNode getRoot() {
        return this.root;
    }

    /**
     * @return the schema-level statements, run with the root entry
     */
    public List<ExecutionStatement<SessionEntry>> getStatements() {
        return this.statements;
    }

    /**
     * @return locale to (translation key to text)
     */
    public Map<String, Map<String, String>> getTranslations() {
        return this.translations;
    }

    /**
     * Evaluates the schema against an input.
     *
     * @param input context to evaluate, null for none
     * @return the session holding one entry per node instance and the output
     */
    public SchemaSession evaluate(ContextMap input) {
        return new SchemaSession(this, input);
    }
}
