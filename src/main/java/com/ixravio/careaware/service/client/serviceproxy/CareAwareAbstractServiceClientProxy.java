package com.ixravio.careaware.service.client.serviceproxy;

import com.ixravio.careaware.core.bindings.CareAwareBindingException;
import com.ixravio.careaware.core.messages.ServiceReplyMessage;
import com.ixravio.careaware.service.client.bindings.ServiceClientBindings;
import com.ixravio.careaware.service.client.bindings.ServiceClientBindingsFactory;
import com.ixravio.careaware.service.client.bindings.ServiceMessageListener;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

/**
 * All generated CareAware proxy classes should inherit from this abstract class.
 * Keeps some basic CareAware properties (environment, timeout values) to manage operation of a proxy instance.
 */
public abstract class CareAwareAbstractServiceClientProxy implements CareAwareServiceClientProxy
{
   /* Declare i18n */
   private static final I18N I18N = I18NFactory.createI18N( CareAwareAbstractServiceClientProxy.class );

   /**
    * CareAware environment for proxy instance
    */
   protected String m_env;

   /**
    * Service name of this proxy
    */
   private final String m_serviceName;

   /**
    * CareAware bindings object
    */
   private ServiceClientBindings m_bindings;

   /**
    * Explicit construction of client proxy - using the given serviceClientBindings object.
    * @param serviceClientBindings
    */
   protected CareAwareAbstractServiceClientProxy( ServiceClientBindings serviceClientBindings )
   {
      // Runs the whole default construction first: the service name is checked and the factory is
      // called, and can still throw, before its bindings are replaced by the supplied ones.
      this();
      m_bindings = serviceClientBindings;
   }

   /**
    * Default constructor asks the factory to provide a serviceClientBindings object.
    */
   public CareAwareAbstractServiceClientProxy()
   {
      /* Get the service name from the implementing class */
      m_serviceName = getServiceName();
      // getServiceName runs from this constructor, before subclass field initializers, so it must
      // not rely on subclass instance state. A null or empty name aborts construction.
      if (m_serviceName == null || m_serviceName.length() == 0)
      {
         throw new IllegalStateException( I18N.translate( "error.emptyServiceName", "Service name is null or empty." ) );
      }

      /* Create service client bindings */
      try
      {
         m_bindings = ServiceClientBindingsFactory.createServiceClientBindings();
      }
      catch (final Exception e)
      {
         // Factory exceptions are wrapped with their cause kept; a null result below gets the same
         // message without a cause.
         throw new IllegalStateException( I18N.translate( "error.createBinding", "ServiceClientBindingsFactory failed to provide a ServiceClientBindings object." ), e );
      }
      if (m_bindings == null)
      {
         throw new IllegalStateException( I18N.translate( "error.createBinding", "ServiceClientBindingsFactory failed to provide a ServiceClientBindings object." ) );
      }
   }

   /**
    * Returns the relevant service name for the Java implementation of the proxy.
    * @return Service name
    */
   protected abstract String getServiceName();

   /**
    * {@inheritDoc}
    */
   @Override
   public final synchronized void setEnv( final String _env )
   {
      // The old bindings are shut down before re-initializing with the new environment. m_env is
      // assigned before init, so getEnv returns the new value even if init throws. Synchronized so
      // setEnv, close and the timeout setters never interleave on one proxy.
      m_bindings.shutdown();
      m_env = _env;
      m_bindings.init( m_env, m_serviceName );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final synchronized String getEnv()
   {
      // Null until setEnv has been called.
      return m_env;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final synchronized void close()
   {
      // m_env is left set; a later setEnv shuts down and re-initializes the same bindings object.
      m_bindings.shutdown();
   }

   /**
    * Set the default timeout for service client proxy calls, in milliseconds.
    * @param _timeoutInMillis Default timeout period in milliseconds
    * @deprecated Use the method setTransactionMethodTimeout() instead.
    */
   @Deprecated
   public final synchronized void setTimeout( final long _timeoutInMillis )
   {
      m_bindings.setTimeout( _timeoutInMillis );
   }

   /**
    * Get the default timeout set for service client proxy calls, in milliseconds.
    * @return The default timeout period in milliseconds
    * @deprecated Use the method getTransactionMethodTimeout() instead.
    */
   @Deprecated
   public final synchronized long getTimeout()
   {
      return m_bindings.getTimeout();
   }

   /**
    * Set the default timeout for service client proxy calls for the supplied  transaction name (of the format ServiceName.transactionName), in milliseconds. Return
    * a CareAwareServiceProxyTimeoutException using the getErrorCode() method, with a value of 16, to determine if this setting cause the timeout response.
    * 
    * @param _transName
    *           The method name for which the timeout is being canged. It must be in the format <ServiceName.transactionName>, not <ServiceName.methodName>, e.g.
    *           DemographicsService.findPatients
    * @param _timeoutInMillis
    *           Default timeout period in milliseconds
    */
   public final synchronized void setTransactionMethodTimeout( final String _transName, final long _timeoutInMillis )
   {
      // The name must be ServiceName.transactionName, not ServiceName.methodName.
      m_bindings.setTransactionMethodTimeout( _transName, _timeoutInMillis );
   }

   /**
    * Get the default timeout set for service client proxy calls for the provided service method name, in milliseconds.
    * @param _transName
    *           The method name for which the timeout is being queried, It must be in the format <ServiceName.transactionName>, not <ServiceName.methodName>, e.g.
    *           DemographicsService.findPatients
    * @return The default timeout period in milliseconds for the provided query parameter.
    */
   public final synchronized long getTransactionMethodTimeout( String _transName )
   {
      return m_bindings.getTransactionMethodTimeout( _transName );
   }

   /**
    * Sends a synchronous request to the CareAware Service
    * @param _payload
    *           Payload object to place inside message
    * @param _method
    *           Name of method to call with implementation
    * @return Reply information, including reponse payload and headers
    * @throws CareAwareServiceProxyException Identifies problem during the execution of the requested service method
    * @deprecated use {@link #executeRequestReplyMessage(Object, String, String, ClassLoader)}
    */
   @Deprecated
   protected ServiceReplyMessage executeRequestReplyMessage( final Object _payload, final String _method )
         throws CareAwareServiceProxyException
   {
      try
      {
         // This deprecated path always wraps into the base exception, even for error code 16, so
         // callers never get the timeout subclass from it.
         return m_bindings.executeRequestReplyMessage( _payload, _method );
      }
      catch (final CareAwareBindingException e)
      {
         throw new CareAwareServiceProxyException( e.getMessage(), e, e.getErrorCode() );
      }
   }

   /**
    * Sends a synchronous request to the CareAware Service
    * @param _method
    *           Name of method to call with implementation
    * @param _presenter
    *           Encoding used to present the payload into the message
    * @param _object
    *           Object to be converted to a payload
    * @param _loader
    *           Class loader passed to the bindings
    * @return Reply information, including reponse payload and headers
    * @throws CareAwareServiceProxyException Identifies problem during the execution of the requested service method;
    *            a CareAwareServiceProxyTimeoutException when the error code is 16
    */
   protected ServiceReplyMessage executeRequestReplyMessage( final Object _object,
      final String _method, final String _presenter, final ClassLoader _loader )
         throws CareAwareServiceProxyException
   {
      try
      {
         // Not synchronized, unlike the setters, so requests on one proxy may run concurrently.
         return m_bindings.executeRequestReplyMessage( _object, _method, _presenter, _loader );
      }
      catch (final CareAwareBindingException e)
      {
         // Error code 16 maps to the timeout subclass. Since it extends
         // CareAwareServiceProxyException, callers must catch it first to tell timeouts apart.
         if (e.getErrorCode() == 16L)
         {
            throw new CareAwareServiceProxyTimeoutException( e.getMessage(), e, e.getErrorCode() );
         }
         else
         {
            // Every other code keeps its message, cause and code in the base exception.
            throw new CareAwareServiceProxyException( e.getMessage(), e, e.getErrorCode() );
         }
      }
   }

   /**
    * Register a ServiceMessageListener with the bindings
    * @param _listener Lister for service messages
    * @param _channel Channel used for listener
    * @param _subName Subscription name used (for durable subscriptions)
    * @param _durable Indicator of whether this is a durable subscription
    * @throws CareAwareServiceProxyException Identifies problem during the execution of the requested service method
    */
   protected synchronized void registerServiceMessageListener( final ServiceMessageListener _listener,
      final String _channel, final String _subName, final boolean _durable )
         throws CareAwareServiceProxyException
   {
      try
      {
         // Binding failures are rethrown with their error code preserved.
         m_bindings.registerServiceMessageListener( _listener, _channel, _subName, _durable );
      }
      catch (final CareAwareBindingException e)
      {
         throw new CareAwareServiceProxyException( e.getMessage(), e, e.getErrorCode() );
      }
   }

   /**
    * Deregisters and terminates delivery of messages to the given listener
    * @param _listener Listener to deregister
    * @throws CareAwareServiceProxyException Identifies problem during the execution of the requested service method
    */
   public final synchronized void deregisterServiceMessageListener( final ServiceMessageListener _listener )
         throws CareAwareServiceProxyException
   {
      // Unlike registration, this call is not wrapped; whatever the bindings throw propagates as
      // is.
      m_bindings.deRegisterServiceMessageListener( _listener );
   }

   /**
    * Asks the bindings to load a custom serializer for the given class.
    * @param _class Class to serialize
    * @throws CareAwareServiceProxyException Instantiation of serializer failed
    * @deprecated A CareAware encoding must be specified
    */
   @Deprecated
   protected void loadCustomClassSerializer( final Class _class ) throws CareAwareServiceProxyException
   {
      try
      {
         // The deprecated overloads pass no encoding; the two-argument variants below name one.
         m_bindings.loadCustomSerializer( _class );
      }
      catch (final CareAwareBindingException e)
      {
         throw new CareAwareServiceProxyException( e.getMessage(), e, e.getErrorCode() );
      }
   }

   /**
    * Asks the bindings to load a custom deserializer for the given class.
    * @param _class Class to deserialize
    * @throws CareAwareServiceProxyException Instantiation of deserializer failed
    * @deprecated A CareAware encoding must be specified
    */
   @Deprecated
   protected void loadCustomClassDeserializer( final Class _class ) throws CareAwareServiceProxyException
   {
      try
      {
         m_bindings.loadCustomDeserializer( _class );
      }
      catch (final CareAwareBindingException e)
      {
         throw new CareAwareServiceProxyException( e.getMessage(), e, e.getErrorCode() );
      }
   }

   /**
    * Allows the bindings to make an encoding implementation available to the request service method
    * @param _class Class to serialize
    * @param _encoding Encoding name to request be used
    * @throws CareAwareServiceProxyException Instantiation of serializer failed
    */
   protected void loadCustomSerializer( final Class _class, final String _encoding ) throws CareAwareServiceProxyException
   {
      try
      {
         m_bindings.loadCustomSerializer( _class, _encoding );
      }
      catch (final CareAwareBindingException e)
      {
         throw new CareAwareServiceProxyException( e.getMessage(), e, e.getErrorCode() );
      }
   }

   /**
    * Allows the bindings to make an encoding implementation available to the reply service method
    * @param _class Class to deserialize
    * @param _encoding Encoding name to request be used
    * @throws CareAwareServiceProxyException Instantiation of deserializer failed
    */
   protected void loadCustomDeserializer( final Class _class, final String _encoding )
         throws CareAwareServiceProxyException
   {
      try
      {
         m_bindings.loadCustomDeserializer( _class, _encoding );
      }
      catch (final CareAwareBindingException e)
      {
         throw new CareAwareServiceProxyException( e.getMessage(), e, e.getErrorCode() );
      }
   }
}
