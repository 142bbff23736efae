/*
 * Marks a configuration type as context-backed and attaches a schema that describes its keys. Both
 * constructors store the context implementation type, which overrides any value copied from
 * another type. When given a null schema, they fall back to an empty one.
 */
package com.ixravio.careaware.datamodel.configuration.context;

import com.ixravio.careaware.datamodel.configuration.ConfigurationType;
import com.ixravio.careaware.datamodel.configuration.ConfigurationUtils;
import com.ixravio.careaware.datamodel.configuration.context.schema.ConfigurationSchema;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaElement;
import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.List;

/**
 * Configuration type having a context schema
 */
public class ConfigurationTypeContext extends ConfigurationType {

	/**
	 * A non-null constructor argument replaces this empty schema. The given schema is held rather
	 * than copied, so later addElements calls change it for everyone who holds it.
	 */
	private ConfigurationSchema schema = new ConfigurationSchema();

	public ConfigurationTypeContext(String typeID, ConfigurationSchema schema) {
		super(typeID);
		this.setImplementationType(ConfigurationUtils.IMPLEMENTATION_TYPE_CONTEXT);
		if (schema != null) {
			this.schema = schema;
		}
	}

	public ConfigurationTypeContext(ConfigurationType copy, ConfigurationSchema schema) {
		super(copy);
		this.setImplementationType(ConfigurationUtils.IMPLEMENTATION_TYPE_CONTEXT);
		if (schema != null) {
			this.schema = schema;
		}
	}

	public void addElements(SchemaElement... schemaElements) {
		this.schema.addElements(schemaElements);
	}

	public void addElements(List<SchemaElement> schemaElements) {
		this.schema.addElements(schemaElements);
	}

	public ConfigurationSchema getSchema() {
		return schema;
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(super.hashCode(), this.schema);
	}

	@Override
	public boolean equals(Object object) {
		// The cast is reached only after super.equals has confirmed that both objects have the
		// same class.
		return super.equals(object) && IBusUtils.equal(this.schema, ((ConfigurationTypeContext) object).schema);
	}
}
