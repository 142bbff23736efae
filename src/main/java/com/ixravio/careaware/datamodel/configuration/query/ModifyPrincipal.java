package com.ixravio.careaware.datamodel.configuration.query;

/**
 * Security principal make configuration modifications.
 */
public class ModifyPrincipal
{
    /**
     * the username of the modifying principal
     */
    private final String username;
    /**
     * an audit comment to describe the modification
     */
    private String comment = "";

    /**
     * Creates a configuration modify principal with the supplied username.
     *
     * @param username a username
     */
    public ModifyPrincipal(String username)
    {
        // Stored as given; the username is not checked.
        this.username = username;
    }

    /**
     * Sets a modify comment and returns the modify principal for chaining.
     *
     * @param comment text describing the modification
     * @return this for building
     */
    public ModifyPrincipal withComment(String comment)
    {
        // Replaces the default empty comment. Passing null stores null, so getComment can then
        // return null.
        this.comment = comment;
        return this;
    }

    /**
     * Returns the supplied username.
     *
     * @return username string
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Returns the supplied comment.
     *
     * @return comment string
     */
    public String getComment()
    {
        return comment;
    }
}
