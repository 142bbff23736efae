package com.ixravio.careaware.service.client.serviceproxy;

import com.ixravio.careaware.core.CareAwareException;

/**
 * This exception is thrown when a {@link CareAwareServiceClientProxy} fails to operate properly.
 */
public class CareAwareServiceProxyException extends CareAwareException
{
   /**
    * Kept fixed so serialized instances stay readable; changing it breaks deserialization of
    * instances written earlier. Package-private, unlike the subclass's id.
    */
   static final long serialVersionUID = -6139311252317383281L;

   /**
    * Generic {@link CareAwareServiceProxyException}
    */
   public CareAwareServiceProxyException()
   {
      super();
   }

   /**
    * {@link CareAwareServiceProxyException} with supplied message.
    * @param _message
    *           Descriptive message that describes the exception.
    */
   public CareAwareServiceProxyException( final String _message )
   {
      super( _message );
   }

   /**
    * {@link CareAwareServiceProxyException} with a supplied error code.
    * @param _errorCode
    *           A known mapped error code that uniquely identifies the cause of the exception.
    */
   public CareAwareServiceProxyException( final long _errorCode )
   {
      super( _errorCode );
   }

   /**
    * {@link CareAwareServiceProxyException} with supplied message and error code.
    * @param _message
    *           Descriptive message that describes the exception.
    * @param _errorCode
    *           A known mapped error code that uniquely identifies the cause of the exception.
    */
   public CareAwareServiceProxyException( final String _message, final long _errorCode )
   {
      super( _message, _errorCode );
   }

   /**
    * {@link CareAwareServiceProxyException} with supplied root cause exception.
    * @param _cause
    *           Original exception
    */
   public CareAwareServiceProxyException( final Throwable _cause )
   {
      super( _cause );
   }

   /**
    * {@link CareAwareServiceProxyException} with supplied message and root cause exception.
    * @param _message
    *           Descriptive message that describes the exception.
    * @param _cause
    *           Original exception
    */
   public CareAwareServiceProxyException( final String _message, final Throwable _cause )
   {
      super( _message, _cause );
   }

   /**
    * {@link CareAwareServiceProxyException} with supplied message, root cause exception and error code.
    * @param _message
    *           Descriptive message that describes the exception.
    * @param _cause
    *           Original exception
    * @param _errorCode
    *           A known mapped error code that uniquely identifies the cause of the exception.
    */
   public CareAwareServiceProxyException( final String _message, final Throwable _cause, final long _errorCode )
   {
      // The form the proxy base class uses to wrap binding failures, keeping message, cause and
      // error code together.
      super( _message, _cause, _errorCode );
   }

}
