package com.ixravio.careaware.service.client;

import com.ixravio.careaware.core.CareAwareException;

/**
 * The CareAwareToolkitException is thrown by the {@link CareAwareToolkit}.
 * 
 * @see CareAwareToolkit
 */
public class CareAwareToolkitException extends CareAwareException {
    /**
     * This value is fixed so serialized instances stay compatible. Changing it breaks
     * deserialization of previously serialized exceptions.
     */
    static final long serialVersionUID = 1933120455061844588L;

    /**
     * Constructors for the CareAwareToolkitException.  These constructors should be used by the CareAwareToolkit.
     */
    public CareAwareToolkitException() {
        super();
    }

    /**
     * Constructors for the CareAwareToolkitException.  These constructors should be used by the CareAwareToolkit.
     * @param message the exception message
     */
    public CareAwareToolkitException(String message) {
        super(message);
    }

    /**
     * Constructors for the CareAwareToolkitException.  These constructors should be used by the CareAwareToolkit.
     * @param errorCode the error code
     */
    public CareAwareToolkitException(long errorCode) {
        super(errorCode);
    }

    /**
     * Constructors for the CareAwareToolkitException.  These constructors should be used by the CareAwareToolkit.
     * @param message the exception message
     * @param errorCode the error code
     */
    public CareAwareToolkitException(String message, long errorCode) {
        super(message, errorCode);
    }

    /**
     * Constructors for the CareAwareToolkitException.  These constructors should be used by the CareAwareToolkit.
     * @param cause the cause
     */
    public CareAwareToolkitException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructors for the CareAwareToolkitException.  These constructors should be used by the CareAwareToolkit.
     * @param message the exception message
     * @param cause the cause
     */
    public CareAwareToolkitException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructors for the CareAwareToolkitException.  These constructors should be used by the CareAwareToolkit.
     * @param message the exception message
     * @param cause the cause
     * @param errorCode the error code
     */
    public CareAwareToolkitException(String message, Throwable cause, long errorCode) {
        // The toolkit uses these codes: 300 when the bus connection fails, 301 when a service
        // proxy cannot be created, and 302 when no bus connection manager is in the context.
        super(message, cause, errorCode);
    }
}
