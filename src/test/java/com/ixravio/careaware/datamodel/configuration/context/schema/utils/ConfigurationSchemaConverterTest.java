/*
 * Tests how ConfigurationSchemaConverter turns a ConfigurationSchema of elements, conditions and
 * rules into a ContextSchema whose sessions validate and normalise a ContextMap, and how it
 * converts that schema back. schema() builds a Network group plus a Note element, and data()
 * builds matching input with one undeclared key. Each test converts the schema, then checks
 * validity, error paths, output values or fixed issues. The rule test instead compares each rule's
 * isValid result with its converted expression over a grid of inputs.
 */
package com.ixravio.careaware.datamodel.configuration.context.schema.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.datamodel.configuration.context.schema.ConfigurationSchema;
import com.ixravio.careaware.datamodel.configuration.context.schema.ContextIdentifier.ContextValueIdentifier;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaElement;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaRule;
import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.icommand.ContextKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigurationSchemaConverterTest {

    /** secure (Boolean), port (Integer; >= 1024 while secure), hosts (list of String), a group with a label. */
    private static ConfigurationSchema schema() {
        // Secure gets an explicit id so that the port condition below can join on it by the name
        // "secure".
        SchemaElement secure = new SchemaElement("Secure", "Use TLS",
                new ContextValueIdentifier(ContextKey.<Boolean>of("secure"), Boolean.class));
        secure.id = "secure";
        SchemaElement port = new SchemaElement("Port", "Listening port",
                new ContextValueIdentifier(ContextKey.<Integer>of("port"), Integer.class));
        // Port has two conditions. When the joined secure element equals true, port must be at
        // least 1024. The IF(null) branch gives the initial value 8080. Traced: secure=true with
        // port 80 fails at /port, and secure=false with no port yields 8080.
        port.addConditions(SchemaHelper.IF(new SchemaRule.JoinedElementAdapterRule("secure",
                new SchemaRule.ComparableSchemaRule<>("==", true)))
                .restrict(new SchemaRule.ComparableSchemaRule<>(">=", 1024)),
                SchemaHelper.IF(null).init(8080));
        ContextValueIdentifier hostsId = new ContextValueIdentifier(ContextKey.<List>of("hosts"), List.class);
        SchemaElement hosts = new SchemaElement("Hosts", null, hostsId,
                new SchemaElement("Host", null, new ContextValueIdentifier(hostsId, null, String.class)));
        // The Note element has neither a value identifier nor children; after the round trip its
        // children are expected to be null.
        return new ConfigurationSchema(new SchemaElement("Network", null, secure, port, hosts),
                new SchemaElement("Note", "Read the manual"));
    }

    /**
     * Builds input with the given secure and port values, two hosts and an undeclared "unknown"
     * key, which the converted schema is expected to leave out of the output.
     */
    private static ContextMap data(boolean secure, Integer port) {
        ContextMap data = new ContextMap();
        data.put("secure", secure);
        data.put("port", port);
        data.put("hosts", Arrays.asList("a", "b"));
        data.put("unknown", 1);
        return data;
    }

    @Test
    void validatesDataAgainstConvertedRules() {
        ContextSchema schema = new ConfigurationSchemaConverter().convertTo(schema());

        // With secure false the >= 1024 restriction does not apply, so port 80 passes unchanged.
        SchemaSession valid = schema.evaluate(data(false, 80));
        assertTrue(valid.isValid());
        ContextMap output = valid.getOutput();
        assertEquals(80, output.get("port"));
        assertEquals(Arrays.asList("a", "b"), output.get("hosts"));
        assertFalse(output.containsKey("unknown"));

        // With secure true, 80 < 1024 fails, and the only error expected is at path /port.
        SchemaSession invalid = schema.evaluate(data(true, 80));
        assertEquals("/port", invalid.getErrors().get(0).getPath());
        assertEquals(1, invalid.getErrors().size());

        // the else branch (not secure) gives the initial value
        assertEquals(8080, schema.evaluate(data(false, null)).getOutput().get("port"));
        // The initial value comes only from the else branch, so a secure entry without a port is
        // expected to be invalid.
        assertFalse(schema.evaluate(data(true, null)).isValid());
    }

    @Test
    void duplicateElementWithItsIdStillServesConditions() {
        ConfigurationSchema config = schema();
        // A second element with the id "secure" is added to the Network group. The converter is
        // expected to report it as exactly one fixed issue and still resolve the port condition,
        // so secure true with port 80 still fails.
        SchemaElement again = new SchemaElement("Secure", "Use TLS",
                new ContextValueIdentifier(ContextKey.<Boolean>of("secure"), Boolean.class));
        again.id = "secure";
        config.getElements().get(0).addElements(again);
        ConfigurationSchemaConverter converter = new ConfigurationSchemaConverter();
        ContextSchema schema = converter.convertTo(config);
        assertEquals(1, converter.getFixedIssues().size());
        assertFalse(schema.evaluate(data(true, 80)).isValid());
        assertTrue(schema.evaluate(data(false, 80)).isValid());
    }

    @Test
    void unknownContextPassesWhileDeclaredValuesKeepTheirType() {
        ContextValueIdentifier limitsId = new ContextValueIdentifier(ContextKey.<ContextMap>of("limits"), ContextMap.class);
        // Limits is a map value with two typed children, and allowUnknownContext keeps its
        // undeclared keys.
        SchemaElement limits = new SchemaElement("Limits", null, limitsId,
                new SchemaElement("Max", null, new ContextValueIdentifier(limitsId, ContextKey.<Integer>of("maxConn"), Integer.class)),
                new SchemaElement("Ratio", null, new ContextValueIdentifier(limitsId, ContextKey.<Double>of("ratio"), Double.class)));
        limits.allowUnknownContext = true;
        ContextMap input = new ContextMap();
        // Every value arrives as a string. The expected output has maxConn converted to 7 and
        // ratio to 0.25, while extra stays the string "x".
        input.put("limits", Map.of("maxConn", "7", "ratio", "0.25", "extra", "x"));

        Map<?, ?> output = (Map<?, ?>) new ConfigurationSchemaConverter().convertTo(new ConfigurationSchema(limits))
                .evaluate(input).getOutput().get("limits");
        // Copying into a HashMap compares only the content, whatever map type the output uses.
        assertEquals(Map.of("maxConn", 7, "ratio", 0.25, "extra", "x"), new HashMap<>(output));
    }

    @Test
    void convertedRulesAgreeWithIsValid() {
        // The rules cover a regex, two comparisons, a list-size adapter, a negation, an empty OR
        // group and a two-rule group that mixes a regex with a comparison.
        SchemaRule[] rules = {new SchemaRule.RegexSchemaRule("\\d+"),
                new SchemaRule.ComparableSchemaRule<>("<", 5), new SchemaRule.ComparableSchemaRule<>("!=", 5),
                new SchemaRule.ListSizeAdapterRule(new SchemaRule.ComparableSchemaRule<>(">=", 1)),
                new SchemaRule.NegateSchemaRule(new SchemaRule.RegexSchemaRule("a")),
                new SchemaRule.SchemaRuleGroup("||"),
                new SchemaRule.SchemaRuleGroup(new SchemaRule.RegexSchemaRule("\\d"),
                        new SchemaRule.ComparableSchemaRule<>(">", 3))};
        // The inputs mix null, a number, a numeric and two non-numeric strings, and lists of size
        // one and zero, so each rule meets values it cannot compare as well as values it can.
        Object[] inputs = {null, 3, "7", "x", "a", Arrays.asList(1), Arrays.asList()};
        for (SchemaRule rule : rules) {
            for (Object input : inputs) {
                // Each converted expression is evaluated over a constant input with a null context
                // and must match isValid on the same input; the message names the rule and the
                // input.
                assertEquals(rule.isValid(input),
                        rule.convert(Expressions.constant(input), null).evaluate(null), rule + " with " + input);
            }
        }
    }

    @Test
    void convertsBackToConfigurationSchema() {
        // Round trip: schema() is converted to a ContextSchema and back, using two separate
        // converter instances.
        ConfigurationSchema back = new ConfigurationSchemaConverter()
                .convertFrom(new ConfigurationSchemaConverter().convertTo(schema()));

        SchemaElement group = back.getElements().get(0);
        assertEquals("Network", group.display);
        // The group element has no value identifier of its own.
        assertNull(group.value);
        SchemaElement port = group.children.get(1);
        assertEquals("Listening port", port.description);
        assertEquals(new ContextValueIdentifier(ContextKey.<Integer>of("port"), Integer.class), port.value);
        // The port's condition comes back marked readOnly.
        assertTrue(port.conditions.get(0).readOnly);
        SchemaElement host = group.children.get(2).children.get(0);
        assertEquals("hosts/*", host.value.prepared);
        // The Host value keeps its type as a class name string.
        assertEquals(String.class.getName(), host.value.className);
        SchemaElement note = back.getElements().get(1);
        assertEquals("Read the manual", note.description);
        assertNull(note.children);
    }
}
