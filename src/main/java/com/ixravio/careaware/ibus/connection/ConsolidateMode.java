package com.ixravio.careaware.ibus.connection;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * An immutable declaration for connection consolidation behavior. This declaration tells the framework
 * how it can best make copies of consolidated resources over multiple connections. It also has hints
 * for binding specific artifacts to either a single multi tenant environment core or to
 * multiple tenant specific cores.
 */
public class ConsolidateMode {

    /**
     * All flags are false and both hints are null.
     */
    private static final ConsolidateMode OFF = new ConsolidateMode.Builder().build();
    /**
     * Both flags are true, and the hints are null. on(null) therefore equals this instance.
     */
    private static final ConsolidateMode ON = new ConsolidateMode.Builder().multiChannel(true)
            .consolidateHandlers(true).build();

    private final boolean multiChannel;
    private final boolean consolidateHandlers;
    private final String nameHint;
    private final Boolean multiTenantHint;

    /**
     * A preset for turning off consolidation.
     * @return A mode which does not do any consolidation.
     */
    public static ConsolidateMode off() {
        return OFF;
    }

    /**
     * A preset for turning on consolidation.
     * @return A mode which consolidates both multi channel resources and handlers.
     */
    public static ConsolidateMode on() {
        return ON;
    }

    /**
     * A shortcut to building a mode that turns the preset {@link #on()} behavior plus adds in a
     * common component/user.
     * @param nameHint A unique name to use to group all channels and disconnector handlers.
     * @return A mode for overriding the component and user model.
     */
    public static ConsolidateMode on(String nameHint) {
        // This builds a new instance on every call, with the same flags as ON plus the name hint.
        return new ConsolidateMode.Builder().multiChannel(true)
            .consolidateHandlers(true)
            .nameHint(nameHint)
            .build();
    }

    /**
     * Fields are copied from the builder, so later builder calls do not change an instance already
     * built.
     */
    private ConsolidateMode(Builder builder) {
    	this.multiChannel = builder.multiChannel;
    	this.consolidateHandlers = builder.consolidateHandlers;
    	this.nameHint = builder.nameHint;
    	this.multiTenantHint = builder.multiTenantHint;
    }

    /**
     * @return if we should consolidate lower level resources. If true, like connection messaging resources, directories
     *         and request/reply subscriptions, will be consolidated per environment or environment for shared
     *         subscription resources. This will not consolidate state like connection lifecycle instances or simple
     *         directory factories.
     */
    public boolean isMultiChannel() {
        return multiChannel;
    }

    /**
     * @return if we also want to consolidate connection state and directory instances that are not backed by
     *         resources.
     */
    public boolean isConsolidateHandlers() {
        return consolidateHandlers;
    }

    /**
     * @return a common component and user name shared by all channels that needs to be consolidated to share
     *         multi channel identity with common shared resources.
     */
    public String getNameHint() {
        return nameHint;
    }

    /**
     * Returns a hint to the connection creation method on if its ok to consolidate per tenant or
     * per environment.
     *
     * @return A hint as setup by the creator of this mode, may be null.
     */
    public Boolean isMultiTenantHint() {
        // This is a three-state value: null means no hint was given, as opposed to an explicit
        // true or false.
        return multiTenantHint;
    }

    @Override
    public String toString() {
        return "ConsolidateMode [multiChannel=" + multiChannel + ", consolidateHandlers=" + consolidateHandlers
                + ", nameHint=" + nameHint + ", multiTenantHint=" + multiTenantHint + "]";
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(multiChannel, consolidateHandlers, nameHint, multiTenantHint);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ConsolidateMode o = (ConsolidateMode) object;
        // Equality covers all four fields, with nulls allowed. Two modes built with the same flags
        // and hints are equal even if they are separate instances.
        return IBusUtils.equal(multiChannel, o.multiChannel)
                && IBusUtils.equal(consolidateHandlers, o.consolidateHandlers) && IBusUtils.equal(nameHint, o.nameHint)
                && IBusUtils.equal(multiTenantHint, o.multiTenantHint);
    }

    public static class Builder {
    	private boolean multiChannel;
    	private boolean consolidateHandlers;
    	private String nameHint;
    	private Boolean multiTenantHint;

        public Builder() {
 
        }
        
        /**
         * Copies all four fields, so a preset can be changed without altering the preset itself.
         */
        public Builder(ConsolidateMode copy) {
            multiChannel(copy.multiChannel);
            consolidateHandlers(copy.consolidateHandlers);
            nameHint(copy.nameHint);
            multiTenantHint(copy.multiTenantHint);
        }
                
		/**
		 * @param multiChannel if we can consolidate lower level resources.
		 * @return a builder with the property set.
		 */
        public Builder multiChannel(boolean multiChannel) {
            this.multiChannel = multiChannel;
            return this;
        }
		
		/**
		 * 
		 * @param consolidateHandlers if we can consolidate state instances such as lifecycle or event handlers.
		 * @return a builder with the property set.
		 */
        public Builder consolidateHandlers(boolean consolidateHandlers) {
            this.consolidateHandlers = consolidateHandlers;
            return this;
        }
		
		/**
		 * 
		 * @param nameHint a hint on consolidating channels by name.
		 * @return a builder with the property set.
		 */
        public Builder nameHint(String nameHint) {
            this.nameHint = nameHint;
            return this;
        }
		
		/**
		 * 
		 * @param multiTenantHint if we can consolidate by tenant instead of environment.
		 * @return a builder with the property set.
		 */
        public Builder multiTenantHint(Boolean multiTenantHint) {
            // null is accepted and means no hint.
            this.multiTenantHint = multiTenantHint;
            return this;
        }
        
        /**
         * @return an instance of the {@link ConsolidateMode} initialized with the properties of this {@link Builder}.
         */
        public ConsolidateMode build() {
            return new ConsolidateMode(this);
        }
    }
}
