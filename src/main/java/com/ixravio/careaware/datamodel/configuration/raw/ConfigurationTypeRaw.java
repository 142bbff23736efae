package com.ixravio.careaware.datamodel.configuration.raw;

import com.ixravio.careaware.datamodel.configuration.ConfigurationType;
import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * Configuration type with additional information.
 */
public class ConfigurationTypeRaw
    extends ConfigurationType
{
    /**
     * json serialized schema
     */
    private String schema;

    /**
     * Creates a new raw configuration type with the provided id.
     *
     * @param typeID  configuration type identifier
     * @param schema serialized ConfigurationSchema
     */
    public ConfigurationTypeRaw(String typeID, String schema)
    {
        super(typeID);
        // The schema may be null, for example when setType in ConfigurationPathRaw wraps a plain
        // type.
        setSchema(schema);
    }

    /**
     * Creates a new raw configuration type with the provided type and schema.
     *
     * @param copy    type to copy metadata from
     * @param schema  schema for the type
     */
    public ConfigurationTypeRaw(ConfigurationType copy, String schema)
    {
        // Copies metadata from the plain type and attaches the given schema.
        super(copy);
        setSchema(schema);
    }

    /**
     * Returns the serialized vesion of the configuration schema.
     *
     * @return scheme
     */
    public String getSchema()
    {
        return schema;
    }

    /**
     * Sets the configuration schema
     *
     * @param schema scheme
     */
    public void setSchema(String schema)
    {
        this.schema = schema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The schema is part of the hash, matching equals.
        return IBusUtils.hashCode(super.hashCode(), schema);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object)
    {
        // The cast runs only after super.equals returns true. Types with equal metadata but
        // different schemas are not equal.
        return super.equals(object) && IBusUtils.equal(schema, ((ConfigurationTypeRaw)object).schema);
    }
}
