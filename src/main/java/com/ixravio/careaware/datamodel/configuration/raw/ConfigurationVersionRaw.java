package com.ixravio.careaware.datamodel.configuration.raw;

import com.ixravio.careaware.datamodel.configuration.ConfigurationVersion;

/**
 * Configuration version with additional data.
 */
public class ConfigurationVersionRaw
    extends ConfigurationVersion
{
    /**
     * Creates a new raw configuration version with the provided information.
     *
     * @param path       path object for version information
     * @param version    version number
     * @param username   configuration author
     * @param time       configuration date
     */
    public ConfigurationVersionRaw(ConfigurationPathRaw path, int version, String username, long time)
    {
        // Records the version with an empty comment instead of null.
        this(path, version, username, time, "");
    }

    /**
     * Creates a new raw configuration version copy with the provided information.
     *
     * @param path       path object for version information
     * @param version    version number
     * @param username   configuration author
     * @param time       configuration date
     * @param comment    optional comment recorded with the configuration version
     */
    public ConfigurationVersionRaw(ConfigurationPathRaw path, int version, String username, long time, String comment)
    {
        // Both constructors accept only ConfigurationPathRaw.
        super(path, version, username, time, comment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationPathRaw getPath()
    {
        // The cast depends on the path given to the constructors being the one returned here.
        return (ConfigurationPathRaw)super.getPath();
    }
}
