package com.ixravio.careaware.ibus.connection;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusRemoteInvocationException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.message.FutureAck;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.message.PublishFailureHandler;
import com.ixravio.careaware.ibus.connection.reply.FutureReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestFailureHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.connection.state.ConnectionStateListener;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;

/**
 * Generic interface for iBus connections.
 * 
 */
public interface IBusConnection {
	
	/**
	 * Returns the environment key associated with this connection instance
	 * @return the environment key associated with this connection instance
	 */
	String getEnvironment();

	/**
	 * Returns the environment details associated with this connection instance
	 * @return the environment details associated with this connection instance
	 */
	EnvironmentDetails getEnvironmentDetails();

	/**
	 * Returns the immutable configuration used for this connection
	 * @return the immutable configuration used for this connection
	 */
	public ConnectionConfig getConfig();

	/**
	 * Returns the current connection state
	 * 
	 * @return the current state
	 */
	ConnectionState getState();

	/**
	 * Registers a connection state listener with this connection. Listeners are
	 * notified of all state changes of the connection.
	 * 
	 * @param listener
	 *            the listener
	 * @return if the listener was not previously registered
	 */
	boolean registerStateListener(ConnectionStateListener listener);

	/**
	 * Deregisters a connection state listener from this connection. Listeners
	 * will no longer be notified of any state changes.
	 * 
	 * @param listener
	 *            the listener
	 * @return if the listener was previously registered
	 */
	boolean deregisterStateListener(ConnectionStateListener listener);

	/**
	 * Registers a publish failure handler, a publish failure handler is called
	 * when all retries have been exhausted and the default discard behavior is
	 * about to be executed.
	 * 
	 * @param handler
	 *            the handler
	 * @return if the handler was not already registered
	 */
	boolean registerPublishFailureHandler(PublishFailureHandler handler);

	/**
	 * Deregisters a publish failure handler, a publish failure handler is
	 * called when all retries have been exhausted and the default discard
	 * behavior is about to be executed.
	 * 
	 * @param handler
	 *            the handler
	 * @return if the handler was registered prior to deregistering
	 */
	boolean deregisterPublishFailureHandler(PublishFailureHandler handler);

	/**
	 * Registers a request failure handler, a request failure handler is called
	 * when all retries have been exhausted and the failure is set on all
	 * pending replies for the failed request.
	 * 
	 * @param handler
	 *            the handler
	 * @return if the handler was not already registered
	 */
	boolean registerRequestFailureHandler(RequestFailureHandler handler);

	/**
	 * Deregisters a request failure handler, a request failure handler is
	 * called when all retries have been exhausted and the failure is set on all
	 * pending replies for the failed request.
	 * 
	 * @param handler
	 *            the handler
	 * @return if the handler was registered prior to deregistering
	 */
	boolean deregisterRequestFailureHandler(RequestFailureHandler handler);

	/**
	 * Publishes a message synchronously over the channel this connection is
	 * connected to.
	 * 
	 * @param message
	 *            the message to publish
	 * @throws IBusConnectionException
	 *             if there were any errors in sending the message.
	 */
	void publish(IBusMessage message) throws IBusConnectionException;

	/**
	 * Publishes a message asynchronously over the channel this connection is
	 * connected to. The returned FutureAck may be {@link FutureAck#hasBeenSent() not yet sent} to the ibus server
	 * remote directly upon completion depending on the {@link PublishingConfig}
	 * 
	 * @param message
	 *            the message to publish
	 * @return the FutureAck object which can be used to wait for the message to
	 *         be transmitted.
	 */
	FutureAck publishAsync(IBusMessage message);

	/**
	 * Creates a {@link MessageSubscriptionManager} for this connection which
	 * allows listening for messages from the iBus. The new manager will be
	 * different from any existing manager in this connection, and so the client
	 * will need to listen for the a {@link MessageSubscriptionManager} truly
	 * necessary for the connection listening patterns.
	 * <p>
	 * {@link MessageSubscriptionManager}s created by this connection must
	 * eventually be closed by this connection or else this connection will not
	 * clean-up its resources properly.
	 * 
	 * @return a message subscription manager
	 * @throws IBusConnectionException
	 *             thrown on failure when creating a manager
	 */
	MessageSubscriptionManager newMessageManager() throws IBusConnectionException;

	/**
	 * creates a {@link MessageSubscriptionManager} for this connection which
	 * allows listening for messages from the iBus. The new manager will be
	 * different from any existing manager in this connection, and so the client
	 * will need to listen for the a {@link MessageSubscriptionManager} truly
	 * necessary for the connection listening patterns.
	 * <p>
	 * {@link MessageSubscriptionManager}s created by this connection must
	 * eventually be closed by this connection or else this connection will not
	 * clean-up its resources properly.
	 * 
	 * @param destination
	 *            the destination or null
	 * @param selectors
	 *            the selectors or null
	 * @return a message subscription manager
	 * @throws IBusConnectionException
	 *             thrown on failure when creating a manager
	 */
	MessageSubscriptionManager newMessageManager(String destination, String selectors) throws IBusConnectionException;

	/**
	 * Invokes a request to a remote service on the iBus synchronously over the
	 * channel this connection is connected to. The call may return an error or
	 * hang indefinitely waiting for an IBusReply from the remote service
	 * depending on the {@link RequestConfig} of the request.
	 * 
	 * @param request
	 *            the request to invoke
	 * @return the reply received from the remote service
	 * @throws IBusConnectionException
	 *             if there was any problem after the request was thrown
	 * @throws IBusRemoteInvocationException
	 *             if there was any problem with the remote request
	 * @throws IBusTimeoutException
	 *             if the reply timed out before the defined timeout threshold
	 *             of the request
	 * @throws InterruptedException
	 *             if the thread is interrupted
	 */
	IBusReply invoke(IBusRequest request) throws IBusConnectionException, IBusRemoteInvocationException,
			IBusTimeoutException, InterruptedException;

	/**
	 * Invokes a request to a remote service on the iBus asynchronously over the
	 * channel this connection is connected to. The {@link FutureReply} may be
	 * {@link FutureReply#hasBeenSent() not yet sent} to the ibus server remote
	 * directly upon completion depending on the {@link PublishingConfig} and
	 * {@link RequestConfig} of the request.
	 * 
	 * @param request
	 *            the request to invoke
	 * @return the FutureReply object which can be used to wait for a reply from
	 *         the remote service.
	 */
	<P> FutureReply<P> invokeAsync(IBusRequest request);

	/**
	 * Creates a {@link RequestSubscriptionManager} for this connection which
	 * allows listening for messages from requesting clients on the iBus. The
	 * new manager will be different from any existing manager in this
	 * connection, and so the client will need to listen for the a
	 * {@link RequestSubscriptionManager} truly necessary for the connection
	 * listening patterns.
	 * <p>
	 * {@link RequestSubscriptionManager}s created by this connection must
	 * eventually be closed by this connection or else this connection will not
	 * clean-up its resources properly.
	 * 
	 * @return a request subscription manager
	 * @throws IBusConnectionException
	 *             thrown on failure when creating a manager
	 */
	RequestSubscriptionManager newRequestManager() throws IBusConnectionException;

	/**
	 * Creates a {@link RequestSubscriptionManager} for this connection which
	 * allows listening for messages from requesting clients on the iBus. The
	 * new manager will be different from any existing manager in this
	 * connection, and so the client will need to listen for the a
	 * {@link RequestSubscriptionManager} truly necessary for the connection
	 * listening patterns.
	 * <p>
	 * {@link RequestSubscriptionManager}s created by this connection must
	 * eventually be closed by this connection or else this connection will not
	 * clean-up its resources properly.
	 * 
	 * @param destination
	 *            the destination or null
	 * @param selectors
	 *            the selectors or null
	 * @return a request subscription manager
	 * @throws IBusConnectionException
	 *             thrown on failure when creating a manager
	 */
	RequestSubscriptionManager newRequestManager(String destination, String selectors) throws IBusConnectionException;
}
