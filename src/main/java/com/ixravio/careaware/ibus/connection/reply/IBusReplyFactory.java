package com.ixravio.careaware.ibus.connection.reply;

import com.ixravio.careaware.ibus.connection.exception.IBusRemoteInvocationException;
import com.ixravio.careaware.ibus.connection.impl.IBusPayloadFactory;
import com.ixravio.careaware.ibus.connection.impl.InternalUtils;
import com.ixravio.careaware.ibus.connection.impl.SerializerCache;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.RawBytesSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Convenience factory to construct reply instances. 
 */
public class IBusReplyFactory extends IBusPayloadFactory<IBusReplyFactory>
{
	@SuppressWarnings("hiding")
	private static final I18N I18N = I18NFactory.createI18N(IBusReplyFactory.class);
	
	/**
	 * @return A newly instantiated factory.
	 */
	public static IBusReplyFactory newFactory()
	{
		return new IBusReplyFactory();
	}
	
	/**
	 * Private instantiation
	 */
	private IBusReplyFactory()
	{
	}
	
	/** {@inheritDoc} */
	@Override
	public IBusReplyFactory copy()
	{
		// Returns a new factory carrying this factory's settings, so changes to the copy leave
		// this one untouched.
		return copyTo(new IBusReplyFactory());
	}

	/** @see IBusReply.Builder#Builder(IBusRequest) */
	public IBusReply newReply(IBusRequest request, Object payload)
	{
		return newBuilder(request, payload).build();
	}
	
	/**
	 * Convenience method that constructs a file-reply.
	 * 
	 * @return A newly constructed {@link IBusReply}.
	 */
	public IBusReply newFileReply(IBusRequest request, File outgoingFile, Object payload)
	{
		return newBuilder(request, payload).outgoingFile(outgoingFile).build();
	}

	/**
	 * Convenience method that serializes a business-exception to the caller. Note that only
	 * {@link IBusRemoteInvocationException} exceptions are serialized as the payload. For all other exceptions
	 * only the message and stack trace are forwarded to the caller.
	 * 
	 * @param request The request we handle.
	 * @param cause The cause we write.
	 * @return A newly constructed {@link IBusReply}.
	 */
	public IBusReply newErrorReply(IBusRequest request, Throwable cause)
	{
		return newErrorReply(request, cause != null ? cause.getMessage() : null, cause);
	}
	
	/**
	 * Same as {@link #newErrorReply(IBusRequest, Throwable)} but allows for construction with a custom message instead of
	 * an exception.
	 * 
	 * @return A newly constructed {@link IBusReply}.
	 * @see #newErrorReply(IBusRequest, Throwable)
	 */
	public IBusReply newErrorReply(IBusRequest request, String failureMessage)
	{
		return newErrorReply(request, failureMessage, null);
	}
	
	/**
	 * @return A newly constructed {@link IBusReply}.
	 * @see #newErrorReply(IBusRequest, Throwable)
	 */
	public IBusReply newErrorReply(IBusRequest request, String failureMessage, Throwable cause)
	{
		return newErrorBuilder(request, failureMessage, cause).build();
	}
	
	/**
	 * Convenience shortcut to construct a typical successful reply.
	 * 
	 * @return Returns a new reply-builder properly configured.
	 */
	public IBusReply.Builder newBuilder(IBusRequest request, Object payload)
	{
		return newBuilder(request, findSerializer(request), payload);
	}
	
	/**
	 * Convenience shortcut to construct a typical successful reply.
	 * 
	 * @return Returns a new reply-builder properly configured.
	 */
	public IBusReply.Builder newBuilder(IBusRequest request, DataSerializer serializer, Object payload)
	{
		IBusReply.Builder builder = new IBusReply.Builder(request);
		if (request != null)
		{
			// When request is null, neither the transaction name nor the encoding property is set
			// here.
			builder.property("TRANSACTION_NAME", request.getTransactionName());
			builder.property(IBusReply.REQUEST_ENCODING, request.getEncoding());
		}
		return update(builder, serializer, payload);
	}

	/**
	 * Convenience shortcut to construct a simple error-reply.
	 * 
	 * @return A new error-reply builder carrying the failure message and, if given, the cause.
	 */
	public IBusReply.Builder newErrorBuilder(IBusRequest request, String failureMessage, Throwable cause)
	{
		/* Error-handle the exception message */
		String failureMsg = failureMessage;
		// An empty or missing message is replaced, because isFailure keys on this property being
		// present. With no request, both channel and transaction read as "null".
		if(IBusUtils.isEmpty(failureMsg)){
			failureMsg = I18N.translate("error.emptyErrorMessage", "Unable to handle request for transaction={0}:{1}", (request == null ? "null" : request.getChannel()), (request == null ? "null" : request.getTransactionName()));
		}
		
		/* Create the request builder */
		IBusReply.Builder builder = newBuilder(request, RawBytesSerializer.INSTANCE, new byte[0]);
		builder.property(IBusReply.REQUEST_FAILURE_MSG, failureMsg);
		
		/* If there's an exception, serialize it to the caller for improved debugging */
		if (cause != null)
		{
			/* Write the remote stack for the users to see */
			StringWriter writer = new StringWriter();
			// printStackTrace writes the whole cause chain, including nested causes, into the
			// property text.
			cause.printStackTrace(new PrintWriter(writer));
			builder.property(IBusReply.REQUEST_FAILURE_EXCEPTION, writer.toString());
			
			/* If it's a remote invocation exception, then we write it as the payload. This may
			 * not work - if for some reason the exception cannot be serialized, then we won't get the payload.
			 * If that happens, then just the remote-stack will be returned to the caller. */
			if (cause instanceof IBusRemoteInvocationException)
			{
				setFailure(builder, findSerializer(request), (IBusRemoteInvocationException) cause);
			}
		}
		return builder;
	}

	/**
	 * Search for the serializer to use for this request. 
	 * 
	 * This will look in order for the serializers that should be used
	 * <ul>
	 * <li>1. First look to see if the request asks for a preferred encoding to use as the reply encoding. This is useful
	 * when a cross encoding types exist between requests and replies.</li>
	 * <li>2. Use the incoming request encoding as the reply encoding.</li>
	 * <li>3. Use the serializer on the factory.</li>
	 * </ul>
	 * 
	 * @param request
	 * @return The first preferred serializer if any. Otherwise the incoming request serializer. Otherwise, the
	 * 		local factory's serializer.
	 */
	private DataSerializer findSerializer(IBusRequest request)
	{
		// The lookup order is: preferred reply encoding, then request encoding, then the factory's
		// own serializer. A failure in one step moves on to the next.
		try
		{
			/* Step 1: Use a preferred reply encoding for the serializer.*/
	        if(request != null && request.getProperty("IBUS_REPLY_ENCODING") != null)
	        {
	        	return SerializerCache.getSerializer(request.getProperty("IBUS_REPLY_ENCODING"));
	        }
		}
		catch (DataSerializationException e)
		{
			//Can't load the preferred reply serializer. Don't halt we can default to the request serializer.
			I18N.trace("Error loading preferred reply encoding serializer. Using request serializer", e); //$NON-NLS-1$
		}
		
		// Reached when no preferred encoding is set or it failed to load. With a null request,
		// this step is skipped and the factory serializer, possibly null, is returned.
		try
		{
			/* Step 2*/
			if (request != null)
			{
				return SerializerCache.getSerializer(request.getEncoding());
			}
		}
		catch (DataSerializationException ex)
		{
			//Can't load this serializer
			I18N.error("error.replySerializer", "Error loading reply serializer", ex); //$NON-NLS-1$ $NON-NLS-2$
		}
		
		//Default to the local serializer rather than raising an error serializer. Perhaps the receiver can actually use the same
		//serializer of ours.
		return serializer;
	}
	
	/**
	 * Sets a response-exception. Writes the {@code originalException} as the payload with the given serializer,
	 * temporarily clearing its cause, stack trace and suppressed exceptions.
	 * 
	 * @param builder The builder.
	 * @param serializer The serializer used for the payload.
	 * @param originalException The exception to set as the payload.
	 */
	private static void setFailure(IBusReply.Builder builder, DataSerializer serializer, IBusRemoteInvocationException originalException)
	{
		//Ignore if the exception wants to be thrown locally or no serializer
		if (originalException.isThrowRemotely() && serializer != null)
		{
			// Do not propagate the exception stacktrace as we want to hide the adapter stack from the client side.
			try {
				// The values returned by setField are kept as the old field values so they can be
				// restored after serializing. Clearing them keeps the responder's stack out of the
				// payload.
				Object originalCause = InternalUtils.setField(originalException, Throwable.class, "cause", null);
				Object originalStack = InternalUtils.setField(originalException, Throwable.class, "stackTrace", new StackTraceElement[0]);
				Object suppressedExceptions = InternalUtils.setField(originalException, Throwable.class, "suppressedExceptions",
						null);

				// Replaces the empty byte payload set by newErrorBuilder with the serialized
				// exception.
				try {
					builder.payload(originalException, serializer);
				} finally {
					// Restoring the fields leaves the caller's exception object unchanged after the
					// reply is built.
					InternalUtils.setField(originalException, Throwable.class, "cause", originalCause);
					InternalUtils.setField(originalException, Throwable.class, "stackTrace", originalStack);
					InternalUtils.setField(originalException, Throwable.class, "suppressedExceptions", suppressedExceptions);
				}
			} catch (Exception e) {
				I18N.error("error.serializeException", "Unable to properly serialize exception", e);
			}
		}
	}
}
