package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Arrays;
import java.util.Collections;

/**
 * Implementation class for more advanced non-generated iBus transactions.
 * 
 * @param <P> Payload type
 * @param <Q> Request type
 * @param <A> Reply type
 * @param <T> Should be the subclass implementation receiving this generic.
 */
public abstract class CustomClientTransaction<P, Q extends CustomClientTransaction.Request, A extends CustomClientTransaction.Reply, T extends CustomClientTransaction<P, Q, A, T>> extends ClientTransaction<P>
{
	@SuppressWarnings("hiding")
	private static final I18N I18N = I18NFactory.createI18N(CustomClientTransaction.class);
	
	/**
	 * The request payload that is sent when this transaction is invoked.
	 */
	protected Q request;
	
	/**
	 * This object is deserialized once the due transaction has been invoked and is available for use 
	 * only if invocation is complete.
	 */
	protected A reply;

	/**
	 * Transaction constructor to setup attributes needed to make a request to be sent to an iBus server.
	 * This constructor should only be used for transactions having no request payloads.
	 * 
	 * @param connection
	 * @param factory
	 */
	@SuppressWarnings("unchecked")
	public CustomClientTransaction(IBusConnection connection, IBusClientFactory factory)
	{
		super(connection, factory);
		// Built once here. Because getRequestPayload returns this field, field changes made to it
		// before invoking are what gets sent.
		this.request = (Q) IBusClientFactory.newRequest(getRealClass(), Collections.emptyList());
	}
	
	/**
	 * Transaction constructor to setup attributes needed to make a request to be sent to an iBus server.
	 * Provide request payloads as per your transaction specification.
	 * 
	 * @param connection
	 * @param factory
	 * @param requestPayloads
	 */
	@SuppressWarnings("unchecked")
	public CustomClientTransaction(IBusConnection connection, IBusClientFactory factory, Object... requestPayloads)
	{
		super(connection, factory, requestPayloads);
		// Built from the payloads exactly as passed, not from the copies the base constructor
		// stores.
		this.request = (Q) IBusClientFactory.newRequest(getRealClass(), Arrays.asList(requestPayloads));
	}

	/**
	 * Query if this enclosing transaction has a reply.
	 * 
	 * @return {@code true} if a reply exists for the enclosing transaction.
	 */
	public boolean hasReply()
	{
		return this.reply != null;
	}

	/**
	 * Validate that this transaction was actually executed.
	 * 
	 * @throws IllegalStateException if enclosing transaction has not been executed. Exception message
	 * contains some useful information about the transaction.
	 */
	protected void validateReplyExists()
	{
		if (!hasReply())
		{
			throw new IllegalStateException(I18N.translate("error.noReply", "This transaction has not been invoked, and no reply exists for {0}.", getName()));
		}
	}

	@Override
	protected Q getRequestPayload()
	{
		return this.request;
	}

	@Override
	protected IBusRequest newRequest()
	{
		// Clears the previous reply so that hasReply stays false until this invocation's reply is
		// deserialized.
		this.reply = null;
		return super.newRequest();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected P deserializeReply(IBusReply iBusReply)
	{
		// Assigned before the Void check, so hasReply reflects a deserialized reply even when P is
		// Void.
		this.reply = (A) iBusReply.deserializePayload(null);

		if (this.reply == null || this.replyType == Void.class)
		{
			return null;
		}
		return IBusClientFactory.getField(this.replyType, this.reply);
	}

	/**
	 * Your iBus transaction must have a custom request class to model the data to be sent across the iBus server.
	 */
	public static abstract class Request
	{
		/**
		 * @return The implementation of {@link IBusClientFactory#print(Object)} so we can print the fields.
		 */
		@Override
		public final String toString()
		{
			// toString is final so every Request prints its fields the same way through
			// IBusClientFactory.print.
			return IBusClientFactory.print(this);
		}
	}
	
	/**
	 * Your iBus transaction must have a custom reply class to model the data returned from the iBus server.
	 */
	public static abstract class Reply
	{
		/**
		 * @return The implementation of {@link IBusClientFactory#print(Object)} so we can print the fields.
		 */
		@Override
		public final String toString()
		{
			return IBusClientFactory.print(this);
		}
	}
}
