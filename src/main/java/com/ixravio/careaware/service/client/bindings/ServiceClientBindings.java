package com.ixravio.careaware.service.client.bindings;

import com.ixravio.careaware.core.bindings.CareAwareBindingException;
import com.ixravio.careaware.core.messages.ServiceReplyMessage;

/**
 * The ServiceClientBindings interface is utilized by the CareAware service proxies to process all communication with 
 * the backend Open Patient Interface (OPI) service implementations.  See each method as to the behavior of the method 
 * call.  CareAware has provided a default implementation of this API that is configured through an EDC system registry 
 * entry.  This implementation can be overridden by implementing interface binding provider that implements this 
 * interface and is initialized as part of the Java Service Provider Interface (SPI).
 * 
 * @see ServiceClientBindingsFactory
 */
public interface ServiceClientBindings {
    /**
     * Registers a listener for a service to process incoming messages.  When a message is received the 
     * callback to this method will be called passing in information about the incoming message.
     * 
     * @param _listener    The method that is noticed when a message is received from a service.  The message 
     *                     <code>{@link ServiceMessageListener#onMessage(Object)}</code> will be called passing in a 
     *                     Java object that represents the incoming message data.
     * @param _service     The name of the service for which to register to receive incoming messages.
     * @param _messageType The fully qualified class name for the incoming message this listener will support.  Only 
     *                     messages that are an instance of, or assignable (via inheritance) to this class will be 
     *                     provided to this method.
     * @param _durable     <code>true</code> if _service is durable, <code>false</code> otherwise.
     * @throws CareAwareBindingException If an error occurs registering the listener.
     */
    public void registerServiceMessageListener(ServiceMessageListener _listener, String _service, String _messageType,
            boolean _durable) 
    throws CareAwareBindingException;


    /**
     * De-registers a listener from all services and messages.  All subscriptions for this listener will be canceled.
     * 
     * @param _listener The listener to de-register
     */
    public void deRegisterServiceMessageListener(ServiceMessageListener _listener);
    
    /**
     * Executes a blocking request/reply message.  This method will block until the reply message has been received 
     * back.  The reply message is represented as a Java object.
     *
     * @param _data The Java object that represents the body of the message this CareAwareMessage is associated with
     *                     and is sent to the service.
     * @param _destination The name of the service to execute the request on.
     *
     * @return a {@link ServiceReplyMessage} that represents the reply message from the service and the original request 
     * message information.  If the contents of the reply could not be extracted to an object instance the 
     * getReply()method will return <code>null</code>.
     *
     * @throws CareAwareBindingException If an error occurs executing the message.
     */
    @Deprecated
    public ServiceReplyMessage executeRequestReplyMessage(Object _data, String _destination)
    throws CareAwareBindingException;

    /**
     * Executes a blocking request/reply message to the service specified by the provided _serviceName. This method will 
     * block until the reply message has been received back.
     *
     * @param _data The Java object that represents the body of the message to be sent to the service.
     * @param _serviceName The name of the service to execute the request on.
     * @param _methodName The name of the specific service method (transaction). to execute the request on.
     * @param _clientCL The Classloader used for interacting with the service.
     *
     * @return a {@link ServiceReplyMessage} that represents the reply message from the service and the original request 
     * message information.  If the contents of the reply could not be extracted to an object instance the 
     * getReply()method will return <code>null</code>.
     *
     * @throws CareAwareBindingException If an error occurs executing the message.
     */
    public ServiceReplyMessage executeRequestReplyMessage(Object _data, String _serviceName, String _methodName, 
                                                          ClassLoader _clientCL)
    throws CareAwareBindingException;

    /**
     * This will be called to initialize the bindings.  This is called once as part of bootstrapping the service 
     * bindings.  If the service has already been initialized this will just perform the initilization again.
     *
     * @param _env         The CareAware environment for which to initialize the binding object.
     * @param _settingsDoc An XML document that should be utilized when initializing the settings for this 
     *                     ServiceClientBindings instance.  The values in this document will override any values 
     *                     in the CareAware configuration registry.  This may be <code>null</code> if no initialization 
     *                     occurred.
     */
    public void init(String _env, String _settingsDoc);

    /**
     * This will be called to shutdown the bindings provider, disconnecting from the underlying service transports 
     * and performing cleanup of any in use resources.
     */
    public void shutdown();

    /**
     * Sets the CareAware service proxy transaction call timeout (in seconds) of a service call to a particular value.
     * When a service call is made, if a reply is not received within this timeout then an exception is thrown.  A 
     * value of zero means that an infinite timeout will occue.
     *
     * @param _timeout the timeout value in seconds.
     */
    @Deprecated
    public void setTimeout(long _timeout);

    /**
     * Gets the CareAware service proxy transaction call timeout value (in seconds).
     *
     * @return the CareAware call timeout value.
     */
    @Deprecated
    public long getTimeout();

    /**
     * This method sets the timeout value for executing service transaction methods of the specified service.  A timeout
     * value of 0 means that the service will wait indefinitely for responses.
     * @param _serviceTransMethodName The service transaction method.
     * @param _timeoutMS The number of milliseconds to wait for a response to the specified service method.
     */
    public void setTransactionMethodTimeout(String _serviceTransMethodName, long _timeoutMS);

    /**
     * This method gets the timeout value for the specified service.  A timeout of 0 means that the service will wait
     * indefinitely for responses.
     * @param _serviceTransMethodName The service method.
     * @return The number of milliseconds to wait for a response to the specified service method.
     */
    public long getTransactionMethodTimeout(String _serviceTransMethodName);

    /**
     * This will be called to load a serializer class do construct Java objects from the raw data passed to the 
     * bindings layer.
     * 
     * @param _custConverterClass a class that implements the 
     * 							 {@link com.ixravio.careaware.core.serializer.ObjectSerializer} interface that 
     * 							 converts messages to Strings.
     * @throws CareAwareBindingException if there was an error loading the serializer.
     */
    @Deprecated
    public void loadCustomSerializer(Class _custConverterClass)
    throws CareAwareBindingException;

    /**
     * This will be called to load a deserializer class do construct Java objects from the raw data passed to the 
     * bindings layer.
     * 
     * @param _custConverterClass a class that implements the 
     * 				{@link com.ixravio.careaware.core.serializer.ObjectSerializer} interface that converts messages to 
     * 				Strings.
     * @throws CareAwareBindingException if there was an error loading the deserializer.
     */
    @Deprecated
    public void loadCustomDeserializer(Class _custConverterClass)
    throws CareAwareBindingException;


    /**
     * This will be called to load a serializer class do construct Java objects from the raw data passed to the 
     * bindings layer.
     * 
     * @param _serializerClass  a class that implements the Serializer interface that converts messages to Strings.
     * @param _messageClassName Fully qualified name of the message class this
     *                          converter is associated with.
     * @throws CareAwareBindingException if there was an error loading the serializer.
     */
    public void loadCustomSerializer(Class _serializerClass, String _messageClassName)
    throws CareAwareBindingException;

    /**
     * This will be called to load a deserializer class do construct Java objects from the raw data passed to the 
     * bindings layer.
     * 
     * @param _deserializerClass  a class that implements the Deserializer interface that converts messages to Strings.
     * @param _messageClassName   Fully qualified name of the message class this
     *                            converter is associated with.
     * @throws CareAwareBindingException if there was an error loading the deserializer.
     */
    public void loadCustomDeserializer(Class _deserializerClass, String _messageClassName)
    throws CareAwareBindingException;
}
