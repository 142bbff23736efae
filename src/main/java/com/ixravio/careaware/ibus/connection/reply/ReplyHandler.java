package com.ixravio.careaware.ibus.connection.reply;

/**
 * Gets the whole reply, so properties such as the failure message are still readable.
 */
public interface ReplyHandler
{
	/**
	 * Handler to use if the reply is needed in handlers on clients.
	 * @param reply
	 * @throws Exception
	 */
	void onReply(IBusReply reply) throws Exception;
}
