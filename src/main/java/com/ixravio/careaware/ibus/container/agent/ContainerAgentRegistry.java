package com.ixravio.careaware.ibus.container.agent;

import com.ixravio.careaware.ibus.core.TypedKey;

/**
 * Keys that can be used to store or retrieve information about container agents.
 */
public class ContainerAgentRegistry {
    /**
     * Name to register this Agent under in the iBus.
     */
    public static final String PROPERTY_AGENT_SHORT_NAME = "ibus.container.agent.name.short";

    /** Used to group all agents together */
    public static final String AGENT_CONFIG_TYPE = "iBusContainerAgent";

    /** String name of the agent type being launched */
    public static final TypedKey<String> AGENT_TYPE = TypedKey.of("ibus.container.agent.type");

    /** Full name (identifier) of the container agent */
    public static final TypedKey<String> AGENT_FULL_NAME = TypedKey.of("ibus.container.agent.name.full");

    /** Host name of the instance running this Agent */
    public static final TypedKey<String> AGENT_HOSTNAME = TypedKey.of("ibus.container.agent.hostname");

    /** Version of this Agent */
    public static final TypedKey<String> AGENT_VERSION = TypedKey.of("ibus.container.agent.version");

    /** Version of the dynamic container */
    public static final TypedKey<String> DYNAMIC_CONTAINER_VERSION = TypedKey.of("ibus.container.dynamic.version");

    /** The kinds of container agents */
    public enum AgentType {
        /**
         * The constant names are this type's values. Renaming or reordering them changes name()
         * and ordinal() for any code that stores or compares them.
         */
        DOCKER_LOCAL,
        SONIC_AD
    }

}
