/*
 * Extends a configuration path with an attached configuration data object and makes sure its type
 * is always a ConfigurationTypeContext. The overridden setType also runs from the superclass
 * constructor and wraps any plain type, so the cast in getType always holds. The configuration is
 * part of equality and hashing along with type, path and version.
 */
package com.ixravio.careaware.datamodel.configuration.context;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.ConfigurationType;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.icommand.ContextData;

/**
 * Configuration path with schema and configuration attached
 */
public class ConfigurationPathContext extends ConfigurationPath {

	private ContextData configuration;

	public ConfigurationPathContext(String typeID, String path, ContextData configuration) {
		super(typeID, path);
		this.setConfiguration(configuration);
	}

	public ConfigurationPathContext(ConfigurationTypeContext type, String path, ContextData configuration) {
		super(type, path);
		this.setConfiguration(configuration);
	}

	@Override
	public ConfigurationTypeContext getType() {
		return (ConfigurationTypeContext) super.getType();
	}

	@Override
	public void setType(ConfigurationType type) {
		// A plain type is copied into a new ConfigurationTypeContext with an empty schema and its
		// implementation type set to context; null stays null.
		super.setType((type instanceof ConfigurationTypeContext) ? (ConfigurationTypeContext) type :
				(type != null) ? new ConfigurationTypeContext(type, null) : null);
	}

	public ContextData getConfiguration() {
		return this.configuration;
	}

	public void setConfiguration(ContextData configuration) {
		this.configuration = configuration;
	}

	@Override
	public ConfigurationPathContext createSubPath(String subPath) {
		// The sub path shares this type object but starts with no configuration and version 0.
		return new ConfigurationPathContext(this.getType(),
				(this.getPath().length() > 0) ? this.getPath() + "/" + subPath : subPath, null);
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(super.hashCode(), configuration);
	}

	@Override
	public boolean equals(Object object) {
		// super.equals already returns false unless the classes match, so the cast only runs on a
		// ConfigurationPathContext.
		return super.equals(object) && IBusUtils.equal(this.configuration, ((ConfigurationPathContext) object).configuration);
	}
}
