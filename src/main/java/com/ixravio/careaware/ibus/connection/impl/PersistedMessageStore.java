package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;

import java.util.List;

/**
 * Interface where {@link IBusMessage}s can be persisted and loaded.
 */
public interface PersistedMessageStore {
	/**
	 * Persists the given {@link IBusMessage} into the persisted message store.
	 * 
	 * @param message the {@link IBusMessage} to persist.
	 * @throws IBusConnectionException if there was a problem persisting the message.
	 */
	public void persistMessage(final IBusMessage message) throws IBusConnectionException;
	
	/**
	 * Removes the specified number of {@link IBusMessage}s from persistent store.
	 * 
	 * @param count the number of messages to remove.
	 * @return the list of messages that were removed from persistent store.
	 * @throws IBusConnectionException if there was a problem loading the message.
	 */
	public List<IBusMessage> removeMessages(int count) throws IBusConnectionException;
	
	/**
	 * Get the number of persisted messages.
	 * 
	 * @return the number of persisted messages.
	 * @throws IBusConnectionException if there is a problem determining the size.
	 */
	public int size() throws IBusConnectionException;
	
	/**
	 * Cleans up all resources maintained by the {@link PersistedMessageStore}.
	 */
	public void cleanup();
}
