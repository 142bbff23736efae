/*
 * Tests the query and modification builders of the configuration service. It checks a nested
 * condition tree and its string form, and that ignoreSchema clears returnSchema. It checks that a
 * VersionQuery keeps its path key when the source path is changed later, and that a
 * ConfigurationModify built from that path carries the key, a raw configuration type and the
 * principal's comment.
 */
package com.ixravio.careaware.datamodel.configuration.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.raw.ConfigurationTypeRaw;
import com.ixravio.careaware.datamodel.configuration.service.ConfigurationModify;
import com.ixravio.icommand.ContextKey;

import org.junit.jupiter.api.Test;

class ConfigurationQueryTest {

    @Test
    void buildsQueriesAndModification() {
        ConfigurationQuery query = ConfigurationQuery.IF(ConfigCondition.AND(
                ConfigCondition.TYPE_EQUALS("iBusConnectionEndpoint", "iBusService"),
                ConfigCondition.OR(ConfigCondition.HAS_KEY(ContextKey.of("a")),
                        ConfigCondition.HAS_VALUE(ContextKey.of("b"), 1, 2)))).ignoreSchema();
        // TYPE_EQUALS and HAS_VALUE join their alternatives with ||, and HAS_KEY renders an empty
        // right side. Values are quoted, the numbers 1 and 2 included.
        assertEquals("((type == \"iBusConnectionEndpoint\" || \"iBusService\")&&((key[a] == )||(key[b] == \"1\" || \"2\")))",
                query.condition.toString());
        assertFalse(query.returnSchema);

        // "/site//a/" is expected to come back in the key as "/site/a", after the type and a
        // slash.
        ConfigurationPath path = new ConfigurationPath("iBusService", "/site//a/");
        VersionQuery versions = new VersionQuery(path, 0, 5);
        // The test expects the query's path key to be unchanged after the source path is changed
        // here.
        path.setPath("other");
        assertEquals("iBusService//site/a", versions.getPath().getKey());

        ConfigurationModify modify = new ConfigurationModify(versions.getPath(), "port=1",
                new ModifyPrincipal("admin").withComment("raise port"));
        assertEquals("iBusService//site/a", modify.getKey());
        assertTrue(modify.getType() instanceof ConfigurationTypeRaw);
        assertEquals("raise port", modify.getPrincipal().getComment());
    }
}
