package com.ixravio.careaware.ibus.data.serialize;

import com.ixravio.careaware.ibus.core.observable.Observers;

/**
 * Exception thrown when there is a failure to serialize.
 */
public class DataSerializationException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public DataSerializationException()
    {
        super();
        // Every constructor reports the new exception to the observers, so creating one has a side
        // effect even if it is never thrown. The call comes after super so the message and cause
        // are already set.
        Observers.notify(this);
    }

    /**
     * Constructor
     * 
     * @param message - the message describing the exception
     */
    public DataSerializationException(String message)
    {
        super(message);
        Observers.notify(this);
    }

    /**
     * Constructor
     * 
     * @param cause - the cause of the exception
     */
    public DataSerializationException(Throwable cause)
    {
        super(cause);
        Observers.notify(this);
    }

    /**
     * Constructor
     * 
     * @param message - the message describing the exception
     * @param cause - the cause of the exception
     */
    public DataSerializationException(String message, Throwable cause)
    {
        super(message, cause);
        Observers.notify(this);
    }
}
