/*
 * Narrows a configuration version to a context path: the constructor accepts only a
 * ConfigurationPathContext, and getPath casts the inherited path to that type.
 */
package com.ixravio.careaware.datamodel.configuration.context;

import com.ixravio.careaware.datamodel.configuration.ConfigurationVersion;

/**
 * Configuration path and version details
 */
public class ConfigurationVersionContext extends ConfigurationVersion {

	public ConfigurationVersionContext(ConfigurationPathContext path, int version, String principal, long time) {
		super(path, version, principal, time);
	}

	@Override
	public ConfigurationPathContext getPath() {
		return (ConfigurationPathContext) super.getPath();
	}

}
