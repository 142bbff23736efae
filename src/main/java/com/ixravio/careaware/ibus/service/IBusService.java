package com.ixravio.careaware.ibus.service;

import com.ixravio.careaware.ibus.container.ServiceAction;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.List;

/**
 * Defines specific capabilities of a service for things like container commands.
 */
public abstract class IBusService {
    private static final I18N i18n = I18NFactory.createI18N(IBusService.class);

    /**
     * Gets a list of actions this service supports
     *
     * @return a list of actions this service supports
     */
    public List<ServiceAction> getActions() {
        // By default no actions are listed, so none should reach invokeAction.
        return IBusUtils.emptyList();
    }

    /**
     * Invokes an action on this service
     *
     * @param action An action to invoke.  It is assumed the service will know what to do with it.
     */
    public void invokeAction(ServiceAction action) {
        // Always throws; subclasses that list actions must override this. A null action fails with
        // NullPointerException while the message is built.
        throw new UnsupportedOperationException(i18n.translate("invokeUnsupported", "Unable to invoke {0}",
                new Object[]{action.getAction()}));
    }
}
