/*
 * Identifies a configuration type by a non-null type ID and uses its inherited context data to
 * carry declaration settings such as the implementation type. A null ID is stored as an empty
 * string. The copy constructor takes the other type's ID and then its context entries through
 * super.copy.
 */
package com.ixravio.careaware.datamodel.configuration;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.icommand.ContextData;

/**
 * Configuration type for a corresponding {@link ConfigurationPath}
 */
public class ConfigurationType extends ContextData {

	private String typeID;

	public ConfigurationType(String typeID) {
		this.setTypeID(typeID);
	}

	public ConfigurationType(ConfigurationType copy) {
		this(copy.getTypeID());
		super.copy(copy);
	}

	public String getTypeID() {
		return (this.typeID != null) ? this.typeID : "";
	}

	public void setTypeID(String typeID) {
		this.typeID = (typeID != null) ? typeID : "";
	}

	public String getImplementationType() {
		// Passes the context constant as the fallback value, so a type with no implementation type
		// stored reports "context".
		return this.get(ConfigurationUtils.DECLARATION_IMPLEMENTATION_TYPE, ConfigurationUtils.IMPLEMENTATION_TYPE_CONTEXT);
	}

	public void setImplementationType(String type) {
		this.put(ConfigurationUtils.DECLARATION_IMPLEMENTATION_TYPE, type);
	}

	public ConfigurationType cloneType() {
		return new ConfigurationType(this);
	}

	@Override
	public String toString() {
		return "ConfigurationType [typeID=" + typeID + "]";
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(super.hashCode(), typeID);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Matching IDs are not enough for equality: the inherited equals must also hold.
		if (o == null || getClass() != o.getClass() || !super.equals(o))
			return false;
		ConfigurationType that = (ConfigurationType) o;
		return IBusUtils.equal(this.typeID, that.typeID);
	}
}
