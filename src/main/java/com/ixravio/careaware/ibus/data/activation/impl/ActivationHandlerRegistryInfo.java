package com.ixravio.careaware.ibus.data.activation.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * Represents the information related to an ActivationHandlerRegistry
 */
public class ActivationHandlerRegistryInfo {

    /** The id */
    private final String id;

    /** The number of active */
    private int active;

    /** The number not active */
    private int notActive;

    /** The total */
    private int total;

    /**
     * Constructor for the ActivationHandlerRegistryInfo class
     * 
     * @param registryID The registry ID
     */
    public ActivationHandlerRegistryInfo(String registryID) {
        this.id = registryID;
    }

    /**
     * @return The id
     */
    public String getID() {
        return id;
    }

    /**
     * @return The active
     */
    public int getActive() {
        return active;
    }

    /**
     * @return The notActive
     */
    public int getNotActive() {
        return notActive;
    }

    /**
     * @return The total
     */
    public int getTotal() {
        return total;
    }

    /**
     * Sets the number of active handlers
     * 
     * @param active The number of active handlers
     * 
     * @return This object
     */
    public ActivationHandlerRegistryInfo active(int active) {
        this.active = active;
        // total is recomputed on every setter, so it always equals active plus notActive once both
        // are set. For example, active(3) alone gives a total of 3, and a following notActive(2)
        // makes it 5.
        this.total = active + notActive;
        return this;
    }

    /**
     * Sets the number of inactive handlers
     * 
     * @param notActive The number of inactive handlers
     * 
     * @return This object
     */
    public ActivationHandlerRegistryInfo notActive(int notActive) {
        this.notActive = notActive;
        this.total = active + notActive;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ActivationHandlerRegistryInfo(id=" + id + ", active=" + active + ", notActive="
                + notActive + ", total=" + total + ")";
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return IBusUtils.hashCode(id, active, notActive, total);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // getClass, not instanceof, so a subclass instance never equals this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ActivationHandlerRegistryInfo o = (ActivationHandlerRegistryInfo) obj;

        return IBusUtils.equal(id, o.id) && active == o.active && notActive == o.notActive
                && total == o.total;
    }
}
