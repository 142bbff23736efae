package com.ixravio.careaware.datamodel.configuration.query;

/**
 * Client configuration query builder.
 * <p>
 * Allows for building of configuration query via build calls.
 * </p>
 */
public class ConfigurationQuery
{
    /**
     * Builds a query with the provided condition.
     *
     * @param condition condition to use when matching query
     * @return query with the condition
     */
    public static ConfigurationQuery IF(ConfigCondition condition)
    {
        return new ConfigurationQuery(condition);
    }

    /**
     * condition to match
     */
    public ConfigCondition condition;
    /**
     * should return the schema
     */
    public boolean returnSchema = true;
    /**
     * should return hidden fields
     */
    public boolean returnHidden;

    /**
     * Leaves the condition null until it is assigned.
     */
    public ConfigurationQuery()
    {
    }

    public ConfigurationQuery(ConfigCondition condition)
    {
        this.condition = condition;
    }

    /**
     * Indicates the schema should not be returned with the result.
     *
     * @return this query for inline
     */
    public ConfigurationQuery ignoreSchema()
    {
        // The schema is returned by default, so this is the only call that turns it off.
        returnSchema = false;
        return this;
    }

    /**
     * Indicates hidden parameters should be returned in the schema.
     *
     * @return this query for inline
     */
    public ConfigurationQuery returnHidden()
    {
        // Hidden fields are off by default. This turns them on, and nothing in this class turns
        // them back off.
        returnHidden = true;
        return this;
    }
}
