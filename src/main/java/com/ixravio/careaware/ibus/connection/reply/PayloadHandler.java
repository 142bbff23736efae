package com.ixravio.careaware.ibus.connection.reply;

/**
 * If onReply throws, the future returned by thenHandle completes with that exception.
 */
public interface PayloadHandler<P>
{
	/**
	 * Handler to use if the reply itself is not needed when handling in clients, only its
	 * deserialized payload.
	 * @param payload Deserialized reply payload
	 */
	void onReply(P payload) throws Exception;
}
