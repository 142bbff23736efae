package com.ixravio.careaware.ibus.connection.reply;

import com.ixravio.careaware.ibus.connection.exception.IBusRemoteInvocationException;
import com.ixravio.careaware.ibus.connection.exception.RemoteCauseException;
import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.impl.InternalUtils;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.util.Map;

/**
 * A reply message to an iBus request.
 * 
 * @see IBusReplyFactory
 * @see IBusRequest
 */
public class IBusReply extends IBusPayload
{
	/** The standard properties that may be written to a reply. */
	public static final String REQUEST_FAILURE_MSG = "IBUS_REQUEST_FAILURE_MSG";
	/**
	 * Holds the cause's printed stack trace as text. getPrintableProps leaves it out, so it never
	 * appears in toString output.
	 */
	public static final String REQUEST_FAILURE_EXCEPTION = "IBUS_REQUEST_FAILURE_EXCEPTION";
	public static final String REQUEST_ENCODING = "IBUS_REQUEST_ENCODING";
	public static final String REQUEST_ID = "IBUS_REQUEST_ID";
	
	@SuppressWarnings("hiding")
	private static final I18N I18N = I18NFactory.createI18N(IBusReply.class);
	/**
	 * Per-thread guard that is set only while deserializePayload hands off to the request. A
	 * re-entrant call from request.deserializeReply on the same thread then falls back to the base
	 * deserialization instead of recursing.
	 */
	private static final ThreadLocal<Boolean> DELEGATING_TO_REQUEST = new ThreadLocal<>();
	
	/**
	 * Both fields are transient, so Java serialization of a reply leaves them out and a
	 * deserialized copy has them null.
	 */
	private final transient IBusRequest request;
	private final transient File outgoingFile;
	
	protected IBusReply(Builder builder)
	{
		super(builder);
		this.request = builder.request;
		this.outgoingFile = builder.outgoingFile;
	}

	/**
	 * @return The request that this reply is associated with.
	 */
	public IBusRequest getRequest()
	{
		return this.request;
	}

	/**
	 * @return The output file or {@code null} if no file is mapped.
	 */
	public File getOutgoingFile()
	{
		return this.outgoingFile;
	}
	
	/**
	 * @return The request transaction name. This may return {@code null} if the request's 
	 * properties were unavailable or if the request does not contain the standard TRANSACTION_NAME
	 * property.
	 */
	public String getTransactionName()
	{
		return getProperty("TRANSACTION_NAME");
	}

	/**
	 * This check is done via reply-properties: a failure is present when the failure-message
	 * property is set.
	 * 
	 * @return {@code true} if there was a failure when processing this request remotely. {@code false}
	 * otherwise.
	 */
	public boolean isFailure()
	{
		// Only the message property marks a failure. A reply carrying just the exception text is
		// not treated as failed.
		return getProperty(REQUEST_FAILURE_MSG) != null;
	}
	
	/**
	 * If this reply represents a failed remote request, this retrieves the Exception from the reply and returns it to
	 * the caller. Otherwise, this returns {@code null}. If the responder returned data with this reply, it will be set as
	 * the cause of the {@link IBusRemoteInvocationException} and returned to the caller.
	 * 
	 * @return A new {@link IBusRemoteInvocationException} if this {@link IBusReply} represents a failed remote request.
	 * Otherwise, this returns {@code null}.
	 */
	public IBusRemoteInvocationException getRemoteFailure()
	{
		String failureMessage = getProperty(REQUEST_FAILURE_MSG);
		if (failureMessage == null)
		{
			return null;
		}
		RemoteCauseException remoteCause = new RemoteCauseException(failureMessage, getProperty(REQUEST_FAILURE_EXCEPTION));
		IBusRemoteInvocationException ex;
		// A null or empty payload, such as the empty byte array newErrorBuilder writes, skips
		// straight to the generic exception below.
		if (this.bytes != null && this.bytes.length > 0)
		{
			/* If we have remote data, then make the IBusRemoteInvocationException from the deserialized data */
			try
			{
				/* If the responder returned an IBusRemoteInvocationException, get that object and set its cause
				 * to the remote stack trace we received as a reply property */
				Object o = super.deserializePayload();
				if (o instanceof IBusRemoteInvocationException)
				{
					//Success
					ex = (IBusRemoteInvocationException) o;
					// IBusReplyFactory.setFailure cleared cause and stack before serializing. Here
					// the remote stack text becomes the cause, and the stack trace becomes the
					// local call site.
					InternalUtils.setField(ex, Throwable.class, "cause", remoteCause);
					InternalUtils.setField(ex, Throwable.class, "stackTrace", new Exception().getStackTrace());
					return ex.throwRemotely(false);
				}
			}
			catch (Exception ex2)
			{
				// A payload that fails to deserialize, or that is not an
				// IBusRemoteInvocationException, falls through to the generic exception.
				I18N.trace("Unable to deserialize the remote failure on the reply {0}", ex2, this);
			}
		}
		// The request is null when none was set on the builder, or after Java deserialization of
		// the reply.
		String channel = (this.request != null) ? this.request.getChannel() : "unknown";
		ex = new IBusRemoteInvocationException(I18N.translate("error.remoteFailure", "Remote failure invoking transaction={0}:{1}.", channel, getTransactionName()), remoteCause);
		return ex.throwRemotely(false);
	}
	
	/**
	 * Throws the found remote failure, if any.
	 * 
	 * @throws IBusRemoteInvocationException If there was a remote failure on this reply message.
	 */
	public void throwRemoteFailure() throws IBusRemoteInvocationException
	{
		// Suppression is read from the request, so a reply without a request always throws a
		// present failure.
		if(request != null && request.isSuppressRemoteFailures()){
			return;
		}
		IBusRemoteInvocationException ex = getRemoteFailure();
		if (ex != null)
		{
			throw ex;
		}
	}
	
	/**
	 * @return The object-payload that was serialized onto this iBus request.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <O> O deserializePayload()
	{
		// Comparing against TRUE also covers the unset (null) thread-local value.
		if (this.request != null && !Boolean.TRUE.equals(DELEGATING_TO_REQUEST.get()))
		{
			try
			{
				/* A set-guard so we don't recurse infinitely when encountering an exception */
				DELEGATING_TO_REQUEST.set(true);
				
	
				/* Override the implementation of deserializing so we use the serializer that's bound to the request. */
				return (O) this.request.deserializeReply(this);
			}
			finally
			{
				//Release
				DELEGATING_TO_REQUEST.remove();
			}
		}
		//Without a request, or while already delegating, use the default deserialization.
		return super.deserializePayload();
	}

	@Override
	protected Map<String, String> getPrintableProps()
	{
		/* Hide the full serializable exception */
		Map<String, String> map = super.getPrintableProps();
		map.remove(REQUEST_FAILURE_EXCEPTION);
		return map;
	}
	
	@Override
	public String toString()
	{
		return "IBusReply[props=" + getPrintableProps() + ", request=" + this.request + "]";
	}

	/**
	 * The copied builder keeps the request and the outgoing file along with the base payload
	 * state.
	 */
	public Builder copy()
	{
		return new Builder(this);
	}

	public static class Builder extends IBusPayload.Builder<Builder>
	{
		private IBusRequest request;
		private File outgoingFile;
		
		/**
		 * The request may be null. The reply then deserializes with the base implementation and
		 * reports the channel as "unknown".
		 */
		protected Builder(IBusRequest request)
		{
			request(request);
		}
		
		public Builder(IBusReply copy)
		{
			super(copy);
			this.request = copy.getRequest();
			this.outgoingFile = copy.getOutgoingFile();
		}
		
		/**
		 * The request associated with this reply. Not needed if you have no reason to deserialize the payload using
		 * the request's serializer.
		 * 
		 * @param request The request.
		 * @return This method.
		 */
		public Builder request(IBusRequest request)
		{
			this.request = request;
			return this;
		}
		
		/**
		 * If this reply represents a large or file-based message, sets the output file to
		 * use for streaming rather than the byte-array payload.
		 * 
		 * @param file The file to use as the data source.
		 * @return This method.
		 */
		public Builder outgoingFile(File file)
		{
			this.outgoingFile = file;
			return this;
		}
		
		/**
		 * Constructs a new {@link IBusReply} based upon the state of this builder.
		 * 
		 * @return A new reply
		 */
		public IBusReply build()
		{
			return new IBusReply(this);
		}
	}
}
