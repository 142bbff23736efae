/*
 * Holds an ordered list of schema elements, an optional allowUnknownContext flag and optional
 * per-locale translation tables. Callers build it with add and insert calls, and may run prepare
 * to rebuild the key path of every value across the element tree. toTranslatedSchema makes a
 * localized copy: it clones the schema, rewrites display texts for the default locale and drops
 * the tables. Equality and hashing cover the elements, the flag and the translations.
 */
package com.ixravio.careaware.datamodel.configuration.context.schema;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.icommand.AbstractI18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A schema for context, providing definitions of keys and values used in the configuration.
 *
 */
public class ConfigurationSchema implements Cloneable {

	/**
	 * getElements returns this list directly, so callers can change its contents.
	 */
	private final List<SchemaElement> elements = new ArrayList<>();
    public Boolean allowUnknownContext;
    /**
     * Outer keys are locale strings such as "de_CH" or "de". Each inner map goes from the key that
     * AbstractI18N.toKey derives for a text to that text's translation.
     */
    public Map<String, Map<String, String>> i18nTranslations; //locale keys to translation map

	public ConfigurationSchema(SchemaElement... elements) {
		this.addElements(elements);
	}

    public ConfigurationSchema(List<SchemaElement> elements) {
        this.addElements(elements);
    }

	public void addElements(SchemaElement... elements) {
		this.addElements(Arrays.asList(elements));
	}

    public void addElements(List<SchemaElement> elements) {
        this.elements.addAll(elements);
    }

    public void insertElements(int index, SchemaElement... elements) {
        this.insertElements(index, Arrays.asList(elements));
    }

    public void insertElements(int index, List<SchemaElement> elements) {
        // Inserts before the element at index; an index outside 0..size throws
        // IndexOutOfBoundsException.
        this.elements.addAll(index, elements);
    }

    public void prepare() {
        prepare(this.elements);
    }

    public List<SchemaElement> getElements() {
		return this.elements;
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(this.elements, this.allowUnknownContext, this.i18nTranslations);
	}

	@Override
	public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ConfigurationSchema that = (ConfigurationSchema) obj;
        return IBusUtils.equal(this.elements, that.elements) &&
                IBusUtils.equal(this.allowUnknownContext, that.allowUnknownContext) &&
                IBusUtils.equal(this.i18nTranslations, that.i18nTranslations);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Element output uses the shared INDENT counter. Only a call that finds no counter
		// installs one, and its finally block removes it, so nested calls keep the outer counter
		// and it is cleared even when an exception is thrown.
		AtomicInteger indentation = SchemaElement.INDENT.get();
		if (indentation == null) {
			SchemaElement.INDENT.set(new AtomicInteger());
		}
		try {
			b.append("ConfigurationSchema\r\n");
			b.append("elements (").append(this.elements.size()).append("):\r\n");
			for (int i = 0; i < this.elements.size(); i++) {
				SchemaElement.indent(b).append(i + 1).append(")  ").append(this.elements.get(i));
			}
		}
		finally {
			if (indentation == null) {
				SchemaElement.INDENT.remove();
			}
		}
		return b.toString();
	}

    //creates a new copy of the elements and translations
    @Override
    public ConfigurationSchema clone() {
        ConfigurationSchema element = new ConfigurationSchema(SchemaElement.clone(this.elements));
        element.allowUnknownContext = this.allowUnknownContext;
        if (this.i18nTranslations != null) {
            // The outer map and each inner map are copied into new LinkedHashMaps, which keeps
            // locale and entry order, so edits to the clone's tables don't reach this schema.
            element.i18nTranslations = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, String>> entry : this.i18nTranslations.entrySet()) {
                element.i18nTranslations.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
            } 
        }
        return element;
    }

    private static void prepare(List<SchemaElement> elements) {
        for (SchemaElement element : elements) {
            // Recurses depth-first: each element's value rebuilds its path, then the element's
            // children are visited; null values and null child lists are skipped.
            if (element.value != null) {
                element.value.prepareHierarchy();
            }    
            if (element.children != null) {
                prepare(element.children);
            }
        }
    }

    public ConfigurationSchema toTranslatedSchema() {
        ConfigurationSchema element = this.clone();
        if (this.i18nTranslations != null) {
            // Translations are looked up in this schema's tables and written into the cloned
            // elements.
            this.translate(element.getElements());
        }
        //remove the translations from the schema
        element.i18nTranslations = null;
        return element;
    }

    private void translate(List<SchemaElement> elements) {
        if (elements == null || elements.isEmpty()) {
            return;
        }
        // Reads the JVM default locale once for each list level.
        Locale locale = Locale.getDefault();
        for (SchemaElement element : elements) {
            element.display = this.lookupTranslation(locale, element.display);
            element.description = this.lookupTranslation(locale, element.description);
            this.translateDisplayMap(locale, element);
            this.translate(element.children);
        }
    }

    private void translateDisplayMap(Locale locale, SchemaElement element) {
        List<SchemaCondition> conditions = element.conditions;
        if (IBusUtils.isEmpty(conditions)) {
            return;
        }
        for (SchemaCondition condition : conditions) {
            if (!IBusUtils.isEmpty(condition.displayMap)) {
                for (Map.Entry<Object, Object> entry : condition.displayMap.entrySet()) {
                    // Each display map value is replaced by the translation of its toString text,
                    // so a non-string value ends up as a string.
                    entry.setValue(this.lookupTranslation(locale, entry.getValue().toString()));
                }
            }
        }
    }

    private String lookupTranslation(Locale locale, String display) {
        // Returns the text unchanged when there is nothing to look up: the text is null, there are
        // no tables, or there is no locale.
        if (display == null || IBusUtils.isEmpty(this.i18nTranslations) || locale == null) {
            return display;
        }
        String key = AbstractI18N.toKey(display);
        Map<String, String> translations;
        String translation;

        //first check for the full locale
        translations = this.i18nTranslations.get(locale.toString());
        translation = (translations != null) ? translations.get(key) : null;
        if (translation != null) {
            return translation;
        }

        //second check for locale language and country
        translations = this.i18nTranslations.get(new Locale(locale.getLanguage(), locale.getCountry()).toString());
        translation = (translations != null) ? translations.get(key) : null;
        if (translation != null) {
            return translation;
        }

        //third check for locale language only
        translations = this.i18nTranslations.get(new Locale(locale.getLanguage()).toString());
        translation = (translations != null) ? translations.get(key) : null;
        if (translation != null) {
            return translation;
        }

        // No table had the key, so the original text is kept.
        return display;
    }
}
