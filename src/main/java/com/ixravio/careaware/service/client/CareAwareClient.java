package com.ixravio.careaware.service.client;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.edc.framework.client.EDCContextManager;
import com.ixravio.edc.framework.client.connection.ConnectionClient;

/**
 * Factory for creating {@link CareAwareToolkit} instances.  Each environment (bus connection) will only have one 
 * CareAwareToolkit for that service bus connection.
 */
@Deprecated
public final class CareAwareClient {
    /** Logging.  */
    private static final I18N I18N = I18NFactory.createI18N(CareAwareClient.class);

    /**
     * Initialize the CareAwareToolkit instance, which will be used when creating service proxies and for managing the 
     * connection to the bus.  If the factory has already been initialized, then the previous instance 
     * will be returned.
     *
     * @param _env The system environment to utilize.
     * @return {@link CareAwareToolkit} instance that is active for the requested environment
     * @throws CareAwareToolkitException If an error occurs connecting to the bus
     */
    public synchronized static CareAwareToolkit init(String _env) throws CareAwareToolkitException {
        //First ensure we are connected to the bus
        try {
            // The connection is attempted on every call, even when a toolkit already exists for
            // this environment, so a connection failure is raised as error code 300 before any
            // cached toolkit is returned.
            ConnectionClient.connect(_env);
        } catch (Exception e) {
            throw new CareAwareToolkitException(
                    I18N.translate("error.failedToConnectWEX", "A connection could not be established to the bus: {0}",(Object)e.getMessage()),
                    e,
                    300L);
        }
              
        //Get the current reference, if it exists
        CareAwareToolkit toolkit = (CareAwareToolkit)EDCContextManager.getContext(_env,"CONTEXT_CAREAWARE_SERVICE_TOOLKIT");
        // The method is synchronized on the class, so two concurrent calls for the same
        // environment cannot both create and store a toolkit.
        if (toolkit != null) {
            return toolkit;
        }
        
        //Otherwise create new instance
        toolkit = new CareAwareToolkit(_env);
        
        //Save off in context
        EDCContextManager.setContext(_env, "CONTEXT_CAREAWARE_SERVICE_TOOLKIT", toolkit);

        return toolkit;
    }
}
