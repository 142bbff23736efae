package com.ixravio.careaware.ibus.core;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Map;

/**
 * Records measurement checkpoints in the log.
 */
public final class IBusCheckpoint {
    private static final I18N I18N = I18NFactory.createI18N(IBusCheckpoint.class);

    private IBusCheckpoint() {
    }

    /**
     * Logs one checkpoint, with the environment of the loader when it has one.
     */
    public static void capture(ObjectLoader loader, String correlationId, String context, String eventName,
            String subEventName, Map<String, String> metaData) {
        Object environment = (loader == null) ? null : loader.lookupByName("environment");
        I18N.log("log.checkpoint", "Checkpoint {0}/{1} environment={2} correlation={3} context={4} metaData={5}",
                new Object[] { eventName, subEventName, environment, correlationId, context, metaData });
    }
}
