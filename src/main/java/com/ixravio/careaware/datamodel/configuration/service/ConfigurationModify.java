package com.ixravio.careaware.datamodel.configuration.service;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.datamodel.configuration.query.ModifyPrincipal;
import com.ixravio.careaware.datamodel.configuration.raw.ConfigurationPathRaw;

/**
 * Configuration path object with a modify principal for allowing modification with auditing to occur.
 */
public class ConfigurationModify
    extends ConfigurationPathRaw
{
    /**
     * modify principal
     */
    private final ModifyPrincipal principal;

    /**
     * Creates a new configuration modify for a path.
     *
     * @param path        path for the modification
     * @param configuration  new data for the configuration
     * @param principal   user causing modification
     */
    public ConfigurationModify(ConfigurationPath path, String configuration, ModifyPrincipal principal)
    {
        // Only the type ID and path string are taken from the given path. Its type object and any
        // other fields are not passed on.
        super(path.getTypeID(), path.getPath(), configuration);
        // Stored unchecked, so a null principal is kept as is.
        this.principal = principal;
    }

    /**
     * Returns the user causing the modification.
     *
     * @return modify principal user
     */
    public ModifyPrincipal getPrincipal()
    {
        return principal;
    }
}
