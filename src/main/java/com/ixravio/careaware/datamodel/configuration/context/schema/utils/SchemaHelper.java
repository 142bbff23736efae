package com.ixravio.careaware.datamodel.configuration.context.schema.utils;

import com.ixravio.careaware.datamodel.configuration.context.schema.ContextIdentifier;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaCondition;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaElement;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaRule;
import com.ixravio.icommand.ContextKey;

import java.util.UUID;

/**
 * Shorthands for building configuration schemas.
 */
public final class SchemaHelper {

    private SchemaHelper() {
    }

    /**
     * @param condition when the condition applies, null for always
     * @return a new condition
     */
    public static SchemaCondition IF(SchemaRule condition) {
        return new SchemaCondition(condition);
    }

    /**
     * @param parent element whose value holds the new one (e.g. the list of a list element), may be null
     * @return a new String element, not added to the parent
     */
    public static SchemaElement ELEMENT_STRING(SchemaElement parent, ContextKey<String> key, String display,
            String description) {
        return new SchemaElement(display, description, new ContextIdentifier.ContextValueIdentifier(
                parent != null ? parent.value : null, key, String.class));
    }

    /**
     * Rarely needed helpers.
     */
    public static final class Advanced {
        private Advanced() {
        }

        /**
         * @return a new unique element id
         */
        public static String generateId() {
            return UUID.randomUUID().toString();
        }
    }
}
