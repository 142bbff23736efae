package com.ixravio.careaware.ibus.service;

import com.ixravio.careaware.ibus.container.state.StatusMessage;

/**
 * Interface for feedback mechanism for reporting the status of custom services.
 */
public interface StatusFeedback {
    /**
     * Sets a custom status message for the service.
     *
     * @param status The status message to show
     */
    void setStatus(StatusMessage status);

    /**
     * Sets a custom status message for the service, logging it only when {@code log} is true.
     */
    void setStatus(StatusMessage status, boolean log);
}
