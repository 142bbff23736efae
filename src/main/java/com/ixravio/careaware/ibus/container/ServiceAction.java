package com.ixravio.careaware.ibus.container;

import com.ixravio.careaware.datamodel.configuration.context.schema.ConfigurationSchema;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

/**
 * Defines an action that can be performed on an service container.
 */
public class ServiceAction {

    /** Local reference to {@link I18N} for translations. */
    private static final I18N i18n = I18NFactory.createI18N(ServiceAction.class);

    /** Action identifier for starting a service. */
    public static final String ACTION_START = "START";

    /** Action identifier for stopping a service. */
    public static final String ACTION_DESTROY = "DESTROY";

    /** Action identifier for restarting a service. */
    public static final String ACTION_RELOAD = "RELOAD";

    /** Action identifier for force-starting a service. */
    public static final String ACTION_FORCE_START = "FORCE_START";

    /**
     * Factory method for creating 'Start' action.
     * 
     * @return the action
     */
    public static ServiceAction START() {
        // Every call builds a new instance, so fluent setters applied by one caller never change
        // the action another caller receives. Translations are looked up on every call.
        return new ServiceAction(ACTION_START, i18n.translate("start", "Start service"))
                .description(i18n.translate("start.description", "Runs the service so that it begins processing."));
    }

    /**
     * Factory method for creating 'Restart' action.
     * 
     * @return the action
     */
    public static ServiceAction RELOAD() {
        return new ServiceAction(ACTION_RELOAD, i18n.translate("reload", "Restart service"))
                .description(i18n.translate("reload.description",
                        "Completely shuts down and then restarts the service again."));
    }

    /**
     * Factory method for creating 'Destroy' action.
     * 
     * @return the action
     */
    public static ServiceAction DESTROY() {
        return new ServiceAction(ACTION_DESTROY, i18n.translate("destroy", "Stop service"))
                .description(i18n.translate("destroy.description",
                        "Completely shuts down this service including all resources and connections."));
    }

    /**
     * Factory method for creating 'Separator' action.
     * 
     * @return the action
     */
    public static ServiceAction SEPARATOR() {
        // A separator has a null action and name and is never sent, because its invoke type is
        // NONE and it is disabled.
        return new ServiceAction(null, null).type(InvokeType.NONE).disabled(true);
    }

    /** The invocation type used for sending the action to the service container. */
    public enum InvokeType {

        /** Indicates the action should not be automatically sent to a service. */
        NONE,

        /** Indicates the action should be sent to a service as a request. */
        REQUEST;
    }

    /**
     * Only the action and name are fixed. The fluent setters below change this same instance and
     * return it.
     */
    private final String action;
    private final String name;
    private String description;
    /**
     * REQUEST is the default. Among the factories, only SEPARATOR switches it to NONE.
     */
    private InvokeType type = InvokeType.REQUEST;
    private boolean disabled;
    private ConfigurationSchema schema;
    private ContextData config;

    /**
     * Constructs the action.
     * 
     * @param action
     *            the action to perform
     * @param name
     *            the name of the action
     */
    public ServiceAction(String action, String name) {
        this.action = action;
        this.name = name;
    }

    /**
     * Sets the description of the action.
     * 
     * @param description
     *            the description
     * @return this instance
     */
    public ServiceAction description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets the invocation type used for sending actions to the service.
     * 
     * @param type
     *            the type
     * @return this instance
     */
    public ServiceAction type(InvokeType type) {
        this.type = type;
        return this;
    }

    /**
     * Sets the configuration related to the service.
     * 
     * @param schema
     *            the configuration schema that describes 'config'
     * @param config
     *            the configuration
     * @return this instance
     */
    public ServiceAction config(ConfigurationSchema schema, ContextData config) {
        // The schema describes the config, so the two are set together. Passing nulls clears both.
        this.schema = schema;
        this.config = config;
        return this;
    }

    /**
     * Marks the action as disabled. By default, actions are not disabled.
     * 
     * @param disabled
     *            true represents that this action should not be performed if executed.
     * @return this instance
     */
    public ServiceAction disabled(boolean disabled) {
        // This is only a flag. ContainerToolkit.requestAction publishes an action without checking
        // it.
        this.disabled = disabled;
        return this;
    }

    /**
     * Returns the identifier of the action being performed.
     * 
     * @return the action
     */
    public String getAction() {
        return this.action;
    }

    /**
     * Returns the name of this action.
     * 
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the description of this action.
     * 
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the invocation type used for sending actions to the service.
     * 
     * @return the type
     */
    public InvokeType getType() {
        return this.type;
    }

    /**
     * Returns the configuration schema that describes the configuration provided by {@link #getConfiguration()}.
     * 
     * @return the schema or <code>null</code> if none
     */
    public ConfigurationSchema getSchema() {
        return this.schema;
    }

    /**
     * Returns the configuration related to the service.
     * 
     * @return the configuration
     */
    public ContextData getConfiguration() {
        return this.config;
    }

    /**
     * Returns whether or not this action should be performed when executed.
     * 
     * @return true if this action should be performed; false if not
     */
    public boolean isDisabled() {
        return this.disabled;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses the action identifier only, so START() equals any other action with the
        // identifier "START", whatever its name, description, disabled flag or config.
        return obj instanceof ServiceAction && IBusUtils.equal(this.action, ((ServiceAction) obj).action);
    }

    @Override
    public int hashCode() {
        // The hash matches equals by using only the action identifier. A null action hashes to 0.
        return this.action == null ? 0 : this.action.hashCode();
    }

    @Override
    public String toString() {
        return "ServiceAction[action=" + this.action + ", name=" + this.name + ", disabled=" + this.disabled + "]";
    }
}
