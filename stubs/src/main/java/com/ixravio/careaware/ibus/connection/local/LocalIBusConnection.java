// Stand-in for the maker's message-bus client transport: an AbstractIBusConnection talking to the
// LocalBroker over a loopback socket. URL form: local://127.0.0.1:<port> (several separated by commas).
package com.ixravio.careaware.ibus.connection.local;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractDeliveryPool;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.impl.CompletableFutureAck;
import com.ixravio.careaware.ibus.connection.impl.CompletableFutureReply;
import com.ixravio.careaware.ibus.connection.impl.FileTransfer;
import com.ixravio.careaware.ibus.connection.impl.FileWrapper;
import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.impl.InternalUtils;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class LocalIBusConnection extends AbstractIBusConnection {
    private static final I18N I18N = I18NFactory.createI18N(LocalIBusConnection.class);
    /** Reply properties of one block of a file sent for a file request. */
    private static final String FILE_BLOCK = "IBUS_FILE_BLOCK";
    private static final String FILE_BLOCKS = "IBUS_FILE_BLOCKS";
    private static final String FILE_MD5 = "IBUS_FILE_MD5";

    final Map<Long, LocalDeliveryPool.Consumer<?, ?>> consumers = new ConcurrentHashMap<>();
    private final Map<PoolKey, LocalDeliveryPool> pools = new ConcurrentHashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private volatile Socket socket;
    private volatile DataOutputStream out;

    public LocalIBusConnection(ConnectionConfig config, ObjectLoader loader) {
        super(config, loader);
    }

    /** Opens a socket to the first broker of the configured URLs that answers. */
    static Socket open(ConnectionConfig config) throws IBusConnectionException {
        Exception failure = null;
        for (String url : config.endpoint().getUrls()) {
            final Socket socket = new Socket();
            try {
                final URI uri = URI.create(url.trim());
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()),
                        (int) config.getConnectTimeout(TimeUnit.MILLISECONDS));
                return socket;
            } catch (IOException | RuntimeException e) {
                IBusUtils.closeNoLog(socket);
                failure = e;
            }
        }
        throw new IBusConnectionException(I18N.translate("error.connect", "No local broker answers at url={0}",
                config.endpoint().getUrl()), failure);
    }

    @Override
    protected void connectInternal() throws IBusConnectionException {
        final Socket opened = open(config);
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(opened.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(opened.getOutputStream()));
            socket = opened;
            final Frame hello = new Frame(Frame.HELLO);
            hello.text = getConnectionId();
            send(hello);
            final Thread reader = IBusUtils.newThread(() -> read(opened, in), "LocalIBusConnection reader - " + env);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | IBusConnectionException e) {
            socket = null;
            IBusUtils.closeNoLog(opened);
            throw new IBusConnectionException(I18N.translate("error.connect", "No local broker answers at url={0}",
                    getConnectionUrl()), e);
        }
        setState(ConnectionState.CONNECTED);
    }

    @Override
    protected void disconnectInternal() {
        final Socket closing = socket;
        socket = null;
        IBusUtils.closeNoLog(closing);
        for (LocalDeliveryPool.Consumer<?, ?> consumer : consumers.values()) {
            consumer.stop();
        }
        consumers.clear();
        failPending(new IBusConnectionException(I18N.translate("disconnected",
                "The connection has been explicitly disconnected.")));
    }

    @Override
    protected void publishInternal(IBusMessage message) throws IBusConnectionException {
        send(frame(Frame.PUBLISH, message.getChannels(), message));
    }

    @Override
    protected void publishAsyncInternal(CompletableFutureAck future) throws Exception {
        publishInternal(future.getMessage());
        future.complete();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <P extends AbstractDeliveryPool> P getDeliveryPool(String dataGroup, String dataName) {
        return (P) pools.computeIfAbsent(new PoolKey(dataGroup, dataName),
                key -> new LocalDeliveryPool(this, dataGroup, dataName));
    }

    @Override
    protected <P> void invokeAsyncInternal(CompletableFutureReply<P> future) throws Exception {
        final String id = future.getRequest().getId();
        pending.put(id, new Pending(future));
        future.thenFinally(() -> pending.remove(id));
        sendRequest(future.getRequest());
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    void sendRequest(IBusRequest request) throws IBusConnectionException {
        send(frame(Frame.REQUEST, Collections.singletonList(request.getChannel()), request));
    }

    /** Answers a request: the file blocks of a file reply first, then the reply itself. */
    void sendReply(IBusRequest request, IBusReply reply) throws IBusConnectionException {
        final String requester = request.getProperty(IBusPayload.CONNECTION_ID);
        if (IBusUtils.isEmpty(requester)) {
            return;
        }
        IBusReply answer = reply;
        boolean file = request.isFileTransfer() && reply.getOutgoingFile() != null;
        if (file) {
            try {
                new FileTransfer() {
                    @Override
                    protected void sendFileBlock(byte[] payload, File sendFile, int blockSize, int blockNum,
                            int totalBlocks, String md5Hash) throws Exception {
                        final Frame frame = new Frame(Frame.REPLY);
                        frame.text = requester;
                        frame.props = new LinkedHashMap<>();
                        frame.props.put(IBusReply.REQUEST_ID, request.getId());
                        frame.props.put(FILE_BLOCK, String.valueOf(blockNum));
                        frame.props.put(FILE_BLOCKS, String.valueOf(totalBlocks));
                        frame.props.put(FILE_MD5, md5Hash);
                        frame.bytes = payload;
                        send(frame);
                    }
                }.performFileTransfer(config.advanced().get(ConnectionConfig.FILE_TRANSFER_BLOCK_SIZE, 65536),
                        reply.getOutgoingFile());
            } catch (Exception e) {
                answer = IBusReplyFactory.newFactory().newErrorReply(request, e);
                file = false;
            }
        }
        final Frame last = replyFrame(requester, request, answer);
        if (file) {
            // tells the requester a file was sent: an empty one comes in no block
            last.props.put(FILE_BLOCKS, "0");
        }
        send(last);
    }

    void schedule(Runnable task, long delayMillis) {
        requestTimeoutExecutor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    void send(Frame frame) throws IBusConnectionException {
        try {
            if (socket == null) {
                throw new IOException("not connected");
            }
            frame.write(out);
        } catch (IOException e) {
            throw new IBusConnectionException(I18N.translate("error.send", "Failed sending to the local broker of env={0}",
                    env), e);
        }
    }

    static Frame frame(char type, List<String> channels, IBusPayload payload) {
        final Frame frame = new Frame(type);
        frame.channels = new ArrayList<>(channels);
        frame.props = new LinkedHashMap<>(payload.getProperties());
        frame.bytes = payload.getBytes();
        return frame;
    }

    private static Frame replyFrame(String requester, IBusRequest request, IBusReply reply) {
        final Frame frame = frame(Frame.REPLY, Collections.emptyList(), reply);
        frame.text = requester;
        frame.props.put(IBusReply.REQUEST_ID, request.getId());
        return frame;
    }

    private void read(Socket from, DataInputStream in) {
        try {
            while (true) {
                final Frame frame = Frame.read(in);
                if (frame.type == Frame.REPLY) {
                    onReply(frame);
                } else {
                    final LocalDeliveryPool.Consumer<?, ?> consumer = consumers.get(frame.id);
                    if (consumer != null) {
                        consumer.deliver(frame);
                    }
                }
            }
        } catch (IOException e) {
            if (socket == from) {
                // later sends fail instead of being acknowledged
                socket = null;
                IBusUtils.closeNoLog(from);
                I18N.error("error.dropped", "Lost the local broker of env={0}", e, env);
                setState(ConnectionState.DROPPED);
                failPending(e);
            }
        }
    }

    private void onReply(Frame frame) {
        final Pending waiting = pending.get(frame.props.get(IBusReply.REQUEST_ID));
        if (waiting == null) {
            I18N.trace("No request waits for reply={0}", frame.props);
            return;
        }
        final IBusRequest request = waiting.future.getRequest();
        final IBusReply reply = new IBusReply.Builder(request) {
        }.payload(frame.bytes, frame.props.get(IBusPayload.ENCODING)).addProperties(frame.props).build();
        final String block = frame.props.get(FILE_BLOCK);
        try {
            if (block == null) {
                IBusUtils.closeNoLog(waiting.file);
                if (frame.props.containsKey(FILE_BLOCKS) && waiting.file.getFile() == null) {
                    Files.write(request.getIncomingFile().toPath(), new byte[0]);
                }
                waiting.future.complete(reply);
            } else {
                if ("1".equals(block)) {
                    Files.deleteIfExists(request.getIncomingFile().toPath());
                }
                InternalUtils.writeFilePart(request.getIncomingFile(), reply, Integer.parseInt(frame.props.get(FILE_BLOCKS)),
                        Integer.parseInt(block), waiting.file, frame.props.get(FILE_MD5));
            }
        } catch (Exception e) {
            IBusUtils.closeNoLog(waiting.file);
            waiting.future.completeExceptionally(e);
        }
    }

    private void failPending(Exception e) {
        for (Pending waiting : pending.values()) {
            waiting.future.completeExceptionally(e);
        }
    }

    /** A request waiting for its reply, with the file its file blocks go to. */
    private static final class Pending {
        private final CompletableFutureReply<?> future;
        private final FileWrapper file = new FileWrapper();

        Pending(CompletableFutureReply<?> future) {
            this.future = future;
        }
    }
}
