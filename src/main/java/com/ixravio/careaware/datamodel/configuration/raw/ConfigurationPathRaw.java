package com.ixravio.careaware.datamodel.configuration.raw;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.ConfigurationType;
import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * Configuration path with a strict subtype for typing API calls.
 */
public class ConfigurationPathRaw
    extends ConfigurationPath
{
    /**
     * data stored with the configuration
     */
    private String configuration;

    /**
     * Creates a new configuration path.
     *
     * @param typeID path type identifier
     * @param path   configuration path
     * @param configuration data stored with the configuration
     */
    public ConfigurationPathRaw(String typeID, String path, String configuration)
    {
        super(typeID, path);
        setConfiguration(configuration);
    }

    /**
     * Creates a new configuration path.
     *
     * @param type   configuration type (for data validation)
     * @param path   configuration path
     * @param configuration data stored with the configuration
     */
    public ConfigurationPathRaw(ConfigurationTypeRaw type, String path, String configuration)
    {
        super(type, path);
        setConfiguration(configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationTypeRaw getType()
    {
        // The cast relies on setType only storing a ConfigurationTypeRaw or null.
        return (ConfigurationTypeRaw)super.getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setType(ConfigurationType type)
    {
        // A type that is not raw is wrapped with a null schema, and null stays null. This keeps
        // the cast in getType valid.
        super.setType(type instanceof ConfigurationTypeRaw ? (ConfigurationTypeRaw)type :
                          type != null ? new ConfigurationTypeRaw(type, null) : null);
    }

    /**
     * Returns the configuration data for this path.
     *
     * @return configuration data
     */
    public String getConfiguration()
    {
        return configuration;
    }

    /**
     * Sets the configuration data for this path.
     *
     * @param configuration data to set
     */
    public void setConfiguration(String configuration)
    {
        this.configuration = configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationPathRaw createSubPath(String subPath)
    {
        // The child joins with "/" unless this path is empty. Path "a" with "b" gives "a/b"; path
        // "" with "b" gives "b". The child keeps this type and starts with empty configuration.
        return new ConfigurationPathRaw(getType(), getPath().length() > 0 ? getPath() + "/" + subPath : subPath, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Configuration data is mixed into the hash, so paths that differ only in data may hash
        // differently, matching equals.
        return IBusUtils.hashCode(super.hashCode(), configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object)
    {
        // The cast is reached only when super.equals returns true. Equality also needs the
        // configuration strings to match.
        return super.equals(object) && IBusUtils.equal(configuration, ((ConfigurationPathRaw)object).configuration);
    }
}
