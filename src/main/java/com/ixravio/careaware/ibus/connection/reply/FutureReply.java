package com.ixravio.careaware.ibus.connection.reply;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusRemoteInvocationException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestFailureHandler;

/**
 * An object of this class represents a reply that may arrive in the future or may
 * complete exceptionally. You can use this object to chain calls to take specific
 * action on success or failure.
 * 
 * @see java.util.concurrent.CompletableFuture
 */
public interface FutureReply<P>
{
	/**
	 * @return The associated request;
	 */
	IBusRequest getRequest();
	
	/**
	 * @return {@code true} if this reply is completed either successfully or in exception case. {@code false}
	 * otherwise.
	 */
	boolean isComplete();
	
	/**
	 * Query whether this reply is completed exceptionally.
	 * 
	 * @return {@code true} if there was an exception otherwise {@code false}.
	 */
	boolean isCompletedExceptionally();
	
	/**
	 * Get the deserialized payload. This blocks for the reply.
	 * 
	 * @return The payload.
	 * @throws IBusConnectionException There was a connection problem making the request. This is a high-level transport problem 
	 * where the request could not be sent at-all or a reply-channel problem where a reply was requested and could not be 
	 * properly received.
	 * @throws IBusRemoteInvocationException A failure was encountered in the caller businesslogic.
	 * @throws IBusTimeoutException A timeout was encountered awaiting the reply.
	 * @throws InterruptedException Interrupted while waiting for the reply.
	 */
	P await() throws IBusConnectionException, IBusRemoteInvocationException, IBusTimeoutException, InterruptedException;

	/**
	 * Get the reply. This blocks for the reply.
	 * 
	 * @return The reply.
	 * @throws IBusConnectionException There was a connection problem making the request. This is a high-level transport problem 
	 * where the request could not be sent at-all or a reply-channel problem where a reply was requested and could not be 
	 * properly received.
	 * @throws IBusRemoteInvocationException A failure was encountered in the caller business-logic.
	 * @throws IBusTimeoutException A timeout was encountered awaiting the reply.
	 * @throws InterruptedException Interrupted while waiting for the reply.
	 */
	IBusReply awaitReply() throws IBusConnectionException, IBusRemoteInvocationException, IBusTimeoutException, InterruptedException;
	
	/**
	 * Handle the successful reply with the given {@code consumer} and return a new future that completes either when the original
	 * did, or when the consumer finishes, whichever is <em>later</em>. If there's an exception in the original reply or if the 
	 * consumer throws an exception, the returned future throws this exception.
	 * 
	 * @param payloadHandler the action to perform before completing the returned future
	 * 
	 * @return a new future instance of this reply
	 * 
	 * @deprecated use {@code thenHandle} instead
	 * @see #thenHandle(PayloadHandler)
	 */
	@Deprecated
	FutureReply<P> thenCall(PayloadHandler<P> payloadHandler);
	
	/**
	 * Handle the successful reply with the given {@code consumer} and return a new future that completes either when the original
	 * did, or when the consumer finishes, whichever is <em>later</em>. If there's an exception in the original reply or if the 
	 * consumer throws an exception, the returned future throws this exception.
	 * 
	 * @param payloadHandler the action to perform before completing the returned future
	 * 
	 * @return a new future instance of this reply
	 */
	FutureReply<P> thenHandle(PayloadHandler<P> payloadHandler);
	
	/**
	 * Handle the successful reply with the given {@code consumer} and return a new future that completes either when the original
	 * did, or when the consumer finishes, whichever is <em>later</em>. If there's an exception in the original reply or if the 
	 * consumer throws an exception, the returned future throws this exception.
	 * 
	 * @param replyHandler the action to perform before completing the returned future
	 * 
	 * @return a new future instance of this reply
	 * 
	 * @deprecated use {@code thenHandleReply} instead
	 * @see #thenHandleReply(ReplyHandler)
	 */
	@Deprecated
	FutureReply<P> thenCall(ReplyHandler replyHandler);
	
	/**
	 * Handle the successful reply with the given {@code consumer} and return a new future that completes either when the original
	 * did, or when the consumer finishes, whichever is <em>later</em>. If there's an exception in the original reply or if the 
	 * consumer throws an exception, the returned future throws this exception.
	 * 
	 * @param replyHandler the action to perform before completing the returned future
	 * 
	 * @return a new future instance of this reply
	 */
	FutureReply<P> thenHandleReply(ReplyHandler replyHandler);
	
	/**
	 * In the event of an exception, apply function on this reply and return a new future to handle the result
	 * 
	 * @param handler function to perform on error
	 * 
	 * @return a new future instance of this reply
	 */
	FutureReply<P> exceptionally(RequestFailureHandler handler);
	
	/**
	 * Executes the given {@code action} when this reply completes either as success or in an exception case. An exception
	 * thrown by the given {@code action} is ignored.
	 * 
	 * @param action to perform
	 * 
	 * @return a new future instance of this reply
	 */
	FutureReply<P> thenFinally(Runnable action);
}
