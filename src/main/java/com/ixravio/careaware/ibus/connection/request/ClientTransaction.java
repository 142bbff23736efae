package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusRemoteInvocationException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.reply.FutureReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Classes extending this class will act as iBus client transactions.
 * 
 * @param <P> type of the reply payload returned in the reply object
 */
public abstract class ClientTransaction<P>
{
	protected final IBusConnection connection;
	protected final IBusClientFactory factory;
	private final String name;
	private final List<Object> requestPayloads;
	private Map<String, String> requestProperties;
	/**
	 * The first type argument of the class that directly extends a base transaction type. For
	 * CustomClientTransaction subclasses, this is P.
	 */
	final Type replyType;
	
	/**
	 * For extending transactions to base along an (optional) request payload, optional reply type, and a target.
	 * 
	 * @param connection
	 * @param factory
	 * @param requestPayloads
	 * @see #invokeReply()
	 * @see #invokeAsync()
	 */
	public ClientTransaction(IBusConnection connection, IBusClientFactory factory, Object... requestPayloads)
	{
		// getRealClass picks the class directly below a base type. Validation, the transaction
		// name and replyType all come from that class, so deeper subclasses share them.
		Class<?> klass = getRealClass();
		// Runs before any field is set. A missing nested Request or Reply class aborts
		// construction with IllegalArgumentException.
		validate(klass);
		
		this.connection = connection;
		// timeout and target later change this.factory, the result of copy(), and not the factory
		// that was passed in.
		this.factory = factory.copy();

		// No payloads share the immutable empty list. Otherwise each payload is passed through
		// copyForSerialization once, at construction.
		if(requestPayloads.length == 0){
			this.requestPayloads = Collections.emptyList();
		} else {
			this.requestPayloads = new ArrayList<>(requestPayloads.length);
			for (Object requestPayload : requestPayloads){
				this.requestPayloads.add(IBusClientFactory.copyForSerialization(requestPayload));
			}
		}
		this.name = IBusClientFactory.getTransactionName(klass);
		// Throws ClassCastException if the real class extends a base type without type arguments.
		this.replyType = ((ParameterizedType) klass.getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	/**
	 * @return The transaction name.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * @param key A key to lookup the a current request property value
	 * @return The current request property.
	 * @see #requestProperty(String, String)
	 */
	public String getRequestProperty(String key)
	{
		return this.requestProperties == null ? null : this.requestProperties.get(key);
	}
	
	/**
	 * Sets a request property that will be added to the message.
	 * 
	 * @param key A key to associate with this value. Should be a valid property format.
	 * @param value The value to use. May be {@code null} to remove that property.
	 * @return This message.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ClientTransaction<P>> T requestProperty(String key, String value)
	{
		if (this.requestProperties == null)
		{
			// LinkedHashMap keeps properties in the order they were first added.
			this.requestProperties = new LinkedHashMap<>(8);
		}
		if (value != null)
		{
			this.requestProperties.put(key, value);
		}
		else
		{
			this.requestProperties.remove(key);
		}
		// Unchecked cast: T must be a type this instance actually is, or the caller gets a
		// ClassCastException.
		return (T)this;
	}
	
	/**
	 * Shortcut for removing a property.
	 * 
	 * @param key The key to remove.
	 * @return This message.
	 */
	public <T extends ClientTransaction<P>> T removeRequestProperty(String key)
	{
		return requestProperty(key, null);
	}

	/**
	 * Convenience shortcut for adding a map of properties.
	 * 
	 * @param props The map of properties.
	 * @return This message.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ClientTransaction<P>> T addRequestProperties(Map<String, String> props)
	{
		if (props != null)
		{
			for (Map.Entry<String, String> entry : props.entrySet())
			{
				requestProperty(entry.getKey(), entry.getValue());
			}
		}
		return (T)this;
	}
	
	/**
	 * Sets the transaction timeout for this request.
	 * 
	 * @param timeout How long to wait before timing out
	 * @param unit The time unit of timeout
	 * @return This builder to continue specification.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ClientTransaction<P>> T timeout(long timeout, TimeUnit unit)
	{
		this.factory.timeout(timeout, unit);
		return (T)this;
	}
	
	/**
	 * Invokes a request based upon the current transaction property values.
	 * This will block for approximately the combined length of reply timeouts. 
	 * In other words, if some request timeout is reached, it is not guaranteed that the
	 * request was not processed. 
	 * 
	 * @throws IBusConnectionException There was a connection problem making the request. This is a high-level transport problem 
	 * where the request could not be sent at-all or a reply-channel problem where a reply was requested and could not be 
	 * properly received.
	 * @throws IBusRemoteInvocationException A failure was encountered in the caller's business-logic.
	 * @throws IBusTimeoutException A timeout was encountered awaiting the reply.
	 * @throws InterruptedException Interrupted while waiting for the reply.
	 */
	public P invoke() throws IBusConnectionException, IBusRemoteInvocationException, IBusTimeoutException, 
			InterruptedException
	{
		// IBusReply.deserializePayload hands off to the request's deserializeReply whenever the
		// reply carries a request.
		return invokeReply().deserializePayload();
	}

	/**
	 * Invokes a request based upon the current transaction property values.
	 * This will block for approximately the combined length of reply timeouts. 
	 * In other words, if some request timeout is reached, it is not guaranteed that the
	 * request was not processed. 
	 * 
	 * @return the {@link IBusReply} object received as a result of invocation
	 * 
	 * @throws IBusConnectionException There was a connection problem making the request. This is a high-level transport problem 
	 * where the request could not be sent at-all or a reply-channel problem where a reply was requested and could not be 
	 * properly received.
	 * @throws IBusRemoteInvocationException A failure was encountered in the caller's business-logic.
	 * @throws IBusTimeoutException A timeout was encountered awaiting the reply.
	 * @throws InterruptedException Interrupted while waiting for the reply.
	 */
	public IBusReply invokeReply() throws IBusConnectionException, IBusRemoteInvocationException, IBusTimeoutException,
			InterruptedException
	{
		return this.connection.invoke(this.newRequest());
	}
	
	/**
	 * Invokes a request based upon the current transaction property values. This is a non-blocking call and will 
	 * immediately return a {@link FutureReply} to retrieve the reply seen when possible by the caller.
	 * 
	 * @return the future reply of this invocation
	 */
	public FutureReply<P> invokeAsync()
	{
		return connection.invokeAsync(newRequest());
	}
	
	/**
	 * Sets the target of this request.
	 * 
	 * This is protected because we try to keep the target-alias as a client-class value upon creation.
	 * 
	 * @param target The target to send.
	 * @return This builder to continue specification, with the target set.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends ClientTransaction<P>> T target(String target)
	{
		this.factory.target(target);
		return (T)this;
	}
	
	/**
	 * This is the parameter of the request you would like sent.
	 * This can be a custom or a shared request class. It is up
	 * to the user to make sure the correct information is
	 * provided in the request object.
	 *
	 * @return request - the object that is the parameter of a request
	 */
	protected Object getRequestPayload()
	{
		return IBusClientFactory.newRequest(getRealClass(), this.requestPayloads);
	}

	/**
	 * Given a reply, deserialize it into the correct object.
	 * This can be a custom or a shared reply class. It is up
	 * to the user to make sure the correct information is
	 * returned.
	 *
	 * @param iBusReply - the iBusReply to deserialize
	 * @return object - the deserialized iBusReply
	 */
	protected P deserializeReply(IBusReply iBusReply)
	{
		// A Void reply type never touches the payload and always yields null.
		if (this.replyType == Void.class)
		{
			return null;
		}
		Object replyWrapper = iBusReply.deserializePayload(null);
		if (replyWrapper == null)
		{
			// No reply was returned by the server
			return null;
		}
		return IBusClientFactory.getField(this.replyType, replyWrapper);
	}

	/**
	 * @return A new request built by the underlying factory from this transaction's payload and
	 * request properties.
	 */
	protected IBusRequest newRequest()
	{
		// Without custom properties, this skips the builder and uses the factory's one-step
		// request.
		if (this.requestProperties != null)
		{
			return this.factory.newBuilder(this, getRequestPayload()).addProperties(this.requestProperties).build();
		}
		else
		{
			return this.factory.newRequest(this, getRequestPayload());
		}
	}
	
	Class<?> getRealClass()
	{
		Class<?> klass = getClass();
		// Stops at the first class whose superclass is one of the three bases. For example, with
		// Bar extends Foo and Foo extends CustomClientTransaction, the result is Foo.
		while (klass.getSuperclass() != ClientTransaction.class && klass.getSuperclass() != CustomClientTransaction.class && klass.getSuperclass() != PagedClientTransaction.class)
		{
			klass = klass.getSuperclass();
		}
		return klass;
	}

	private static void validate(Class<?> klass)
	{
		try
		{
			// The nested classes must be named exactly Request and Reply and be loadable by the
			// transaction's own class loader.
			klass.getClassLoader().loadClass(klass.getName() + "$Request");
			klass.getClassLoader().loadClass(klass.getName() + "$Reply");
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("Make sure you have created the appropriate Request and the Reply classes", e);
		}
	}
}
