package com.ixravio.careaware.service.client.serviceproxy;

/**
 * This exception is thrown when a {@link CareAwareServiceClientProxy} fails to operate properly due to a timeout. 
 * When thrown by the proxy, the error code for this exception is 16, which can be 
 * determined using the method {@link #getErrorCode()}.
 */
public class CareAwareServiceProxyTimeoutException extends CareAwareServiceProxyException
{

   /**
    * Separate serialization id from the parent's; keep it fixed once instances have been
    * serialized.
    */
   private static final long serialVersionUID = -7993934660824161030L;
   
   /**
    * {@link CareAwareServiceProxyTimeoutException} with supplied message and error code.
    * @param _message
    *           Descriptive message that describes the exception.
    * @param _errorCode
    *           A known mapped error code that uniquely identifies the cause of the exception.
    */
   public CareAwareServiceProxyTimeoutException( final String _message, final long _errorCode )
   {
      super( _message, _errorCode );
   }
   

   /**
    * {@link CareAwareServiceProxyTimeoutException} with supplied message, root cause exception and error code.
    * @param _message
    *           Descriptive message that describes the exception.
    * @param _cause
    *           Original exception
    * @param _errorCode
    *           A known mapped error code that uniquely identifies the cause of the exception.
    */
   public CareAwareServiceProxyTimeoutException( final String _message, final Throwable _cause, final long _errorCode )
   {
      // The code is not forced to 16 here, and whatever is passed is kept. The proxy base class
      // only passes 16.
      super( _message, _cause, _errorCode );
   }

}
