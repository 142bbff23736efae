package com.ixravio.careaware.datamodel.configuration.query;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;

/**
 * Query for allowing access to configuration's versions.
 */
public class VersionQuery
{
    /**
     * configuration path to query versions for
     */
    private final ConfigurationPath path;
    /**
     * start configuration version
     */
    private final int offset;
    /**
     * maximum versions to return.
     */
    private final int max;

    /**
     * Creates a new version query for a given configuration.
     *
     * @param path              configuration to load versions for
     * @param offset            offset to start version lookup
     * @param numberOfRevisions number of revisions to pull back
     */
    public VersionQuery(ConfigurationPath path, int offset, int numberOfRevisions)
    {
        // Keeps the result of clonePath rather than the caller's instance. A null path throws
        // here.
        this.path = path.clonePath();
        // Offset and max are stored unchecked, so negative or zero values reach whoever runs the
        // query.
        this.offset = offset;
        this.max = numberOfRevisions;
    }

    /**
     * Returns the configuration path to query for versions.
     *
     * @return configuration path
     */
    public ConfigurationPath getPath()
    {
        return path;
    }

    /**
     * Returns the position in the version list to start loading.
     *
     * @return offset into versions ordered by version number.
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * Returns the maximum number of versions to return.
     *
     * @return max number of versions to return
     */
    public int getMax()
    {
        return max;
    }
}
