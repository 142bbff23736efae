package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.concurrent.ContextualThreadFactory;
import com.ixravio.careaware.ibus.core.concurrent.ThreadLocalContext;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.security.InternalSecurityState;
import com.ixravio.careaware.ibus.core.security.SecurityContext;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A class with static methods that are common among iBus code, but should not be used directly by clients. 
 */
public class InternalUtils {
	private static final I18N I18N = I18NFactory.createI18N(InternalUtils.class);

	/**
	 * Number of caller frames copied into the outgoing IBUS_STACKTRACE property. A value of 0 or
	 * less turns the property off in prepare.
	 */
	private static final int MAX_STACK_TRACE_LINES = Integer.getInteger("ibus.connection.stacktrace.size",
	        15);

	/**
	 * Upper bound in characters on the whole formatted trace, including any remote trace appended
	 * after the local frames. Longer text is cut to this length.
	 */
	static final int MAX_STACK_TRACE_SIZE = Integer.getInteger("ibus.connection.stacktrace.maxlength",
	        16 * 1024);
	
	/**
	 * Holds the trace that arrived with the payload being handled on this thread, so requests sent
	 * while handling it can chain it after their own frames.
	 */
	private static final ThreadLocal<String> INCOMING_STACK_TRACE = new ThreadLocal<>();

	/** Don't allow instances of this class. */
	private InternalUtils() {
	}
	
	/**
	 * Sets the tenant context on the current thread.
	 * 
	 * @param tenant
	 *        the new context to be placed on the current thread
	 * @return the previous context that was on the current thread
	 * @deprecated Use {@link TenantContext.Advanced#setKey(String)} directly.
	 */
	@Deprecated
	public static String setTenantContext(String tenant) {
		return TenantContext.Advanced.setKey(tenant);
	}
	
	/**
	 * Called when processing an incoming payload to assign some internal properties in the payload to the current thread.
	 * 
	 * @param payload the payload to be processed
	 * @param connection the connection that the payload came from
	 * @param handler the callback handler for this payloads event
	 */
	public static void begin(IBusPayload payload, IBusConnection connection, Object handler) {
		// A missing or empty property clears the stored trace, so a trace from an earlier payload
		// on this thread is never carried forward.
		setStackTrace(payload.getProperty("IBUS_STACKTRACE"));
		TenantContext.Advanced.setKey(payload.getTenantKey());

		String securityContext = payload.getProperty("IBUS_SECURITY_CONTEXT", "");
		// A missing property reads as "", so absent and empty contexts both end up as NONE.
		if (IBusUtils.isEmpty(securityContext) == true) {
			SecurityContext.Advanced.setState(SecurityContext.Advanced.NONE);
		} else {
			try {
				InternalSecurityState state = ParsableFormatter.JSON.newParser().parseObject(securityContext,
				        InternalSecurityState.class);
				SecurityContext.Advanced.setState(state);
			} catch (RuntimeException e) {
				I18N.error("error.setSecurityState", "Unable to set security state to {0}", e, securityContext);
				// A context that cannot be parsed leaves the thread INVALID rather than NONE, so
				// it stays distinguishable from a payload sent without security.
				SecurityContext.Advanced.setState(SecurityContext.Advanced.INVALID);
			}
		}
		
		Optional<AbstractIBusConnection> unwrapped = AbstractIBusConnection.unwrap(connection);
		// Null is stored when the connection cannot be unwrapped to an AbstractIBusConnection.
		TransactionContext.Advanced.setContext("iBusConnectionId",
		        unwrapped.isPresent()? unwrapped.get().getConnectionId() : null);
		// An incoming correlation id always wins. An id is generated only when the payload has
		// none and the connection is set to generate them; otherwise the thread's current id is
		// left untouched.
		if(IBusUtils.isEmpty(payload.getCorrelationId()) == false) {
			CorrelationContext.Advanced.setId(payload.getCorrelationId());
		}else if (unwrapped.isPresent() && unwrapped.get().isGenerateCorrelationId()) {
			CorrelationContext.Advanced.generateAndSet();
		}
		// Messages record only a channel, while requests also record the transaction name.
		if (payload instanceof IBusMessage) {
			TransactionContext.Advanced.setContext("channel", ((IBusMessage) payload).getChannel());
		} else if (payload instanceof IBusRequest) {
			TransactionContext.Advanced.setContext("channel", ((IBusRequest) payload).getChannel());
			TransactionContext.Advanced.setContext("transactionName",
			        ((IBusRequest) payload).getTransactionName());
		}
		if (handler != null) {
			TransactionContext.Advanced.setContext("handler", handler.getClass().getName());
		}
	}
	
	/**
	 * Clears the state that was set on the thread in earlier calls to
	 * {@link #begin(IBusPayload, IBusConnection, Object)}.
	 */
	public static void end() {
		setStackTrace(null);
		TenantContext.Advanced.setKey(null);
		SecurityContext.Advanced.setState(null);
		CorrelationContext.Advanced.setId(null);
		TransactionContext.Advanced.setContext("iBusConnectionId", null);
		TransactionContext.Advanced.setContext("channel", null);
		TransactionContext.Advanced.setContext("transactionName", null);
		TransactionContext.Advanced.setContext("handler", null);
	}

	/**
	 * Adds standard public properties to the given payload builder before sending the payload. The tenant and security
	 * properties are always set from the current thread; the connection version, connection id and stack trace
	 * properties are only set if the caller has not set them already.
	 * 
	 * @param builder the builder of the payload being sent
	 * @param connection the connection being used to send the payload
	 * @return the prepared builder
	 */
	public static <B extends IBusPayload.Builder<?>> B prepare(B builder, IBusConnection connection) {
		// Tenant properties are overwritten on every send, so the current thread's values replace
		// anything the caller set.
		builder.property("IBUS_TENANT_KEY", TenantContext.getKey());
		builder.property("IBUS_TENANT_SHORT_NAME", TenantContext.getShortName());
		
		if (SecurityContext.isPresent() == true) {
			InternalSecurityState state = SecurityContext.Advanced.getContext();
			builder.property("IBUS_SECURITY_CONTEXT", ParsableFormatter.JSON.format(state));
		} else {
			// Removed rather than left in place, so the payload never carries a security context
			// the sending thread does not hold.
			builder.removeProperty("IBUS_SECURITY_CONTEXT");
		}

		// ensure the correlation id is carried along
		String correlationId = CorrelationContext.getId();
		// The thread's id overrides a caller-set one. With no thread id, a caller-set value is
		// kept, and one is generated only if none exists and the connection allows it.
		if (IBusUtils.isEmpty(correlationId) == false) {
			builder.property("Ixravio-Correlation-Id", correlationId);
		}else if (builder.getProperty("Ixravio-Correlation-Id") == null) {
			AbstractIBusConnection.unwrap(connection)
			        .filter(AbstractIBusConnection::isGenerateCorrelationId)
			        .ifPresent(c -> builder.property("Ixravio-Correlation-Id", CorrelationContext.generateId()));
		}

		if (builder.getProperty("IBUS_CONNECTION_VERSION") == null) {
			builder.property("IBUS_CONNECTION_VERSION", "1.23.0");
		}
		if (builder.getProperty("IBUS_CONNECTION_ID") == null) {
			AbstractIBusConnection.unwrap(connection)
			        .ifPresent(c -> builder.property("IBUS_CONNECTION_ID", c.getConnectionId()));
		}
		
		// Add the stack trace so that if the request we are about to send ends in an exception, 
		// the current stack trace is included as part of the exception 
		if ((builder instanceof IBusReply.Builder) == false && MAX_STACK_TRACE_LINES > 0 && builder.getProperty("IBUS_STACKTRACE") == null) {
			builder.property("IBUS_STACKTRACE", formatStackTrace(new Throwable().getStackTrace()));
		}	

		return builder;
	}

	private static String formatStackTrace(StackTraceElement[] stack) {
		StringBuilder buf = new StringBuilder(750);
		// Starts at 1 to skip prepare's own frame. At most MAX_STACK_TRACE_LINES frames are
		// written, fewer if the stack is shorter; with 15 that means frames 1 to 15.
		for (int i = 1; i <= MAX_STACK_TRACE_LINES && i < stack.length; i++) {
			buf.append(shortenClassName(stack[i].getClassName())).append('.').append(stack[i].getMethodName());
			// A line number of 0 or less means it is unknown. Native frames are marked, and other
			// unknown ones get no suffix.
			if (stack[i].getLineNumber() > 0) {
				buf.append(':').append(stack[i].getLineNumber());
			} else if (stack[i].isNativeMethod()) {
				buf.append(":native");
			}
			buf.append("\r\n");
		}
		// Each hop appends the trace it received, so the text grows with every hop; the size cap
		// below bounds it.
		if (getStackTrace() != null) {
			buf.append("__________________________________________________________\r\n");
			buf.append("***((The following is the stack from a remote process))***\r\n");
			buf.append(getStackTrace());
		}

		if (buf.length() > MAX_STACK_TRACE_SIZE) {
			I18N.trace("Truncating IBUS_STACKTRACE header to length={0}", MAX_STACK_TRACE_SIZE);
			// Cutting keeps the start, so the local frames survive and the tail of the remote part
			// is lost.
			buf.setLength(MAX_STACK_TRACE_SIZE);
		}
		return buf.toString();
	}

	/**
	 * Shortens a full class name which is delimited by dots to only include the first character of the left most parts.
	 * Example: com.ixravio.careaware.ibus.MessageClient -> c.c.c.i.MessageClient
	 * 
	 * @param fullClassName the class name to shorten
	 * @return the shortened class name, or the given name if it could not be shortened
	 */
	private static String shortenClassName(String fullClassName) {
		try {
			// A name without dots stays as it is. An empty segment, as in "a..B", makes charAt(0)
			// throw, and the name is returned unchanged.
			String[] parts = fullClassName.split("\\.");
			StringBuilder buf = new StringBuilder(40);

			for (int i = 0; i < parts.length; i++) {
				if (buf.length() > 0)
					buf.append(".");
				buf.append(i < parts.length - 1 ? parts[i].charAt(0) : parts[i]);
			}
			return buf.toString();
		} catch (RuntimeException e) {
			return fullClassName;
		}
	}

	/**
	 * Shorten a given string and replace the center portion with a SHA-1 hash of that portion. This will retain the
	 * beginning and end of the string with a hash value in the middle if shortening was used an no shortening being
	 * returned.
	 * 
	 * @param string the String to be shortened
	 * @param maxLength the maximum length of the resulting string
	 * @param hashBits the number of bits (maybe less than 160, and multiple of 8) to be represented as Base36 in the
	 *        output shortened string
	 * @return the original string if it is shorter than the maxLength value; otherwise, an shortened version of the
	 *         original string with a SHA-1 hash in the middle
	 */
	public static String shorten(String string, int maxLength, int hashBits) {
		if (string.length() <= maxLength)
			return string;

		// Hash bits are clamped to 8..160, since SHA-1 gives 160 bits. The Base36 length varies
		// with the value, so the room left is computed from the actual hash string.
		String hashString = getHashString(string, "SHA-1", Math.min(160, Math.max(8, hashBits)));

		int extraLength = maxLength - hashString.length();
		// With fewer than 2 characters to spare, only the hash is returned, whatever its length.
		if (extraLength < 2)
			return hashString;

		// Example: maxLength 20 with a 6-character hash leaves 14, giving a 7-character start and
		// a 7-character end. A remainder of 15 gives 8 and 7, with the odd character going to the
		// start.
		int half = extraLength / 2;
		String start = string.substring(0, half + extraLength % 2);
		String end = string.substring(string.length() - half, string.length());

		return start + hashString + end;

	}

	private static String getHashString(String string, String algorithm, int bits) {
		try {
			MessageDigest instance = MessageDigest.getInstance(algorithm);
			byte[] digest = instance.digest(string.getBytes(Charset.forName("UTF-8")));

			// Fold the bytes so we can convert them to an appropriate number of characters using Base36 encoding
			int size = bits / 8;
			byte[] smallDigest = new byte[size];
			for (int i = 0; i < digest.length; i++) {
				// XOR-folds the 20-byte digest: byte i goes into slot i % size. With 64 bits, size
				// is 8 and digest bytes 0, 8 and 16 share slot 0.
				smallDigest[i % size] = (byte) (smallDigest[i % size] ^ digest[i]);
			}

			// Signum 1 keeps the value non-negative. Leading zero digits are dropped, so 64 bits
			// gives up to 13 characters, and sometimes fewer.
			return new BigInteger(1, smallDigest).toString(36);
		} catch (NoSuchAlgorithmException e) {
			// This will never happen because SHA-1 is a valid algorithm
			throw new IllegalArgumentException(e);
		}

	}

	@SuppressWarnings("unchecked")
	public static Object setField(Object object, Class<?> klass, String fieldName, Object fieldValue) {
		try {
			// Finds only fields declared on klass itself, not inherited ones. Any failure is
			// logged at trace and returns null, the same result as a previous value of null.
			Field field = klass.getDeclaredField(fieldName);
			field.setAccessible(true);
			Object previous = field.get(object);
			field.set(object, fieldValue);
			return previous;
		} catch (Exception e) {
			I18N.trace("Field {0} does not exist.", e, fieldName);
		}
		return null;
	}

	/**
	 * Release the given file lock and only log an error if an exception occurs.
	 * 
	 * @param fileLock the file lock to release
	 */
	public static void releaseSilent(FileLock fileLock) {
		try {
			if (fileLock != null) {
				fileLock.release();
			}
		} catch (Exception e) {
			I18N.trace("Error releasing file lock.", e);
		}
	}
	
	/**
	 * Validate that the MD5 hash of the given file matches the given MD5 hash. If no hash was
	 * sent by the sender (hash == null) then no validation will be performed.
	 * 
	 * @param md5Hash the MD5 hash of the sender's file.
	 * @param file the file to compute the MD5 hash for.
	 * @throws IBusConnectionException if the given md5Hash doesn't match the recipient's MD5 hash.
	 */
	public static void validateMD5Hash(final String md5Hash, final File file) throws IBusConnectionException {
		// If no hash was sent by the sender, no validation can be performed.
		if (IBusUtils.isEmpty(md5Hash) == false) {
			// A failed read gives "" here, so it surfaces as a hash mismatch rather than an
			// IOException. The comparison ignores case because hex digits may arrive in either
			// case.
			final String localHash = computeMD5Hash(file);
			if (md5Hash.equalsIgnoreCase(localHash) == false) {
				throw new IBusConnectionException(I18N.translate("error.badMD5", "The files MD5 hash does not match the senders."));
			}
		}
	}
	
	/**
	 * Compute and return the MD5 hash of the given file.
	 * 
	 * @param file the file to compute the MD5 hash of.
	 * @return the MD5 hash of the file.
	 */
	public static String computeMD5Hash(final File file) {
		I18N.trace("Computing the MD5 hash for file={0}", file.getPath());
		String md5Hash = "";
		try (FileInputStream fis = new FileInputStream(file)) {
			md5Hash = DigestUtils.md5Hex(fis);
		} catch (Exception e) {
			I18N.error("error.calcMD5", "Error occurred computing the md5 hash for file={0}", e, file.getPath());
		}
		return md5Hash;
	}
	
	/**
	 * Write the bytes from the given chunkReply to the given saveFile.
	 * 
	 * @param saveFile the file to save the bytes to (possibly be appended).
	 * @param chunkReply the reply containing bytes to write.
	 * @param totalBlocks the total number of blocks for the entire file.
	 * @param blockNum the current block number.
	 * @param fileWrapper contains either a RandomAccessFile or a File.
	 * @param md5Hash the MD5 hash of the sender's file.
	 * @return true if the last block of the file was written to the saveFile; false otherwise.
	 * @throws IOException if writing the block fails.
	 * @throws IBusConnectionException indicates the MD5 hash of the sent file didn't match.
	 */
	public static boolean writeFilePart(final File saveFile, final IBusReply chunkReply, final int totalBlocks, final int blockNum, final FileWrapper fileWrapper, final String md5Hash) throws IOException, IBusConnectionException {
		I18N.trace("Received file={0} - Block {1} of {2} blocks", saveFile.getPath(), blockNum, totalBlocks);
		// The file is opened only for block 1 on an uninitialized wrapper. Each block is written
		// at the current file position, so blocks must be passed in order from 1 to totalBlocks.
		if (blockNum == 1 && fileWrapper.getFile() == null) {
			I18N.trace("The file will be received in {0} blocks.", totalBlocks);
			// Need to init before we try to write to the random access file.
			fileWrapper.init(saveFile, false);
		}
		fileWrapper.getRandomAccessFile().write(chunkReply.getBytes());
		I18N.trace("Wrote block {0} to disk for file={1}", blockNum, saveFile.getPath());
		// The file is closed before hashing so the hash reads the finished file. On a mismatch the
		// exception is thrown after the whole file has been written.
		if (blockNum == totalBlocks) {
			// Close the random access file
			IBusUtils.closeNoLog(fileWrapper);
			// Validate the file MD5 hash if necessary
			validateMD5Hash(md5Hash, saveFile);
			return true;
		}
		return false;
	}

	/**
	 * Generates a simple thread factory that is not dependent on the ContextExecutorService class. It does <code>not</code> wrap
	 * the created {@link Runnable}s.
	 * 
	 * @param threadName default thread name prefix
	 * @return a newly configured non contextual {@link ThreadFactory}
	 */
	public static ThreadFactory nonContextualThreadFactory(String threadName) {
		return new ContextualThreadFactory(threadName, true).wrapWithContext(false);
	}
	
	private static String getStackTrace() {
		return INCOMING_STACK_TRACE.get();
	}
	
	private static String setStackTrace(String stackTrace) {
		String previousStack = getStackTrace();
		// Null or empty removes the entry instead of storing it, so formatStackTrace never appends
		// an empty remote section. The previous value is returned either way.
		if (IBusUtils.isEmpty(stackTrace) == false) {
			INCOMING_STACK_TRACE.set(stackTrace);
		} else {
			INCOMING_STACK_TRACE.remove();
		}
		return previousStack;
	}
	
	/**
	 * Exposes this thread's incoming trace through ThreadLocalContext. Setting null or empty
	 * clears it.
	 */
	@DefaultBinding(ThreadLocalStackTrace.class)
	static class ThreadLocalStackTrace implements ThreadLocalContext<String> {
		private ThreadLocalStackTrace() {
		}
		
		@Override
		public String getContext() {
			return InternalUtils.getStackTrace();
		}
		
		@Override
		public String setContext(String stackTrace) {
			return InternalUtils.setStackTrace(stackTrace);
		}
	}
}
