// Stand-in for the message-bus server: a small broker on 127.0.0.1 that keeps subscriptions and routes
// messages, requests and replies between LocalIBusConnections of any process on this machine, and keeps
// the directory store. Start: java -cp ... com.ixravio.careaware.ibus.connection.local.LocalBroker <port>
package com.ixravio.careaware.ibus.connection.local;

import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routing: a subscription pattern matches a channel when equal, or when it ends in {@code .#} and the
 * channel is its prefix or lies below it ({@code #} alone matches all). Every filter name must hold one of
 * its values in the payload properties. Each matching non-shared subscription gets a copy; each shared
 * group gets one copy, its members taking turns. Replies go to the connection whose id they name.
 */
public final class LocalBroker implements Closeable {
    private static final I18N I18N = I18NFactory.createI18N(LocalBroker.class);

    private final ServerSocket server;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> connections = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final DirectoryStore directory = new DirectoryStore();
    private final AtomicInteger turn = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        final LocalBroker broker = new LocalBroker(Integer.parseInt(args[0]));
        I18N.log("log.started", "Local broker listening on 127.0.0.1:{0}", String.valueOf(broker.getPort()));
        broker.run();
    }

    /**
     * @param port the loopback port, 0 for any free one
     */
    public LocalBroker(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections on a background thread. */
    public LocalBroker start() {
        final Thread thread = IBusUtils.newThread(this::run, "LocalBroker-" + getPort());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Accepts connections until closed. */
    public void run() {
        while (!server.isClosed()) {
            try {
                final Session session = new Session(server.accept());
                sessions.add(session);
                final Thread thread = IBusUtils.newThread(session, "LocalBroker session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                I18N.trace("Broker stopped accepting", e);
            }
        }
    }

    @Override
    public void close() {
        IBusUtils.closeNoLog(server);
        for (Session session : sessions) {
            session.close();
        }
    }

    private void handle(Session session, Frame frame) {
        switch (frame.type) {
            case Frame.HELLO:
                session.id = frame.text;
                connections.put(frame.text, session);
                break;
            case Frame.SUBSCRIBE:
                subscriptions.add(new Subscription(session, frame));
                session.send(frame);
                break;
            case Frame.UNSUBSCRIBE:
                subscriptions.removeIf(s -> s.session == session && s.id == frame.id);
                break;
            case Frame.PUBLISH:
            case Frame.REQUEST:
                route(frame);
                break;
            case Frame.REPLY:
                final Session requester = connections.get(frame.text);
                if (requester != null) {
                    requester.send(frame);
                }
                break;
            case Frame.DIRECTORY:
                frame.value = directory.apply(frame.text, frame.channels.get(0), frame.channels.get(1), frame.bytes);
                frame.bytes = null;
                session.send(frame);
                break;
            default:
                I18N.error("error.frame", "Unknown frame type={0}", frame.type);
        }
    }

    private void route(Frame frame) {
        final String now = String.valueOf(System.currentTimeMillis());
        final Map<String, List<Subscription>> groups = new LinkedHashMap<>();
        for (Subscription subscription : subscriptions) {
            if (subscription.matches(frame)) {
                if (subscription.group == null) {
                    deliver(subscription, frame, now);
                } else {
                    groups.computeIfAbsent(subscription.group, g -> new ArrayList<>()).add(subscription);
                }
            }
        }
        for (List<Subscription> members : groups.values()) {
            deliver(members.get(Math.floorMod(turn.getAndIncrement(), members.size())), frame, now);
        }
    }

    private static void deliver(Subscription subscription, Frame frame, String now) {
        final Frame delivery = new Frame(frame.type);
        delivery.id = subscription.id;
        delivery.channels = frame.channels;
        delivery.bytes = frame.bytes;
        delivery.props = new LinkedHashMap<>(frame.props);
        delivery.props.put(IBusPayload.DELIVERY_COUNT, "1");
        delivery.props.put(IBusPayload.SEND_TIMESTAMP, now);
        subscription.session.send(delivery);
    }

    static boolean matches(String pattern, String channel) {
        if ("#".equals(pattern)) {
            return true;
        }
        if (pattern.endsWith(".#")) {
            final String base = pattern.substring(0, pattern.length() - 2);
            return channel.equals(base) || channel.startsWith(base + ".");
        }
        return pattern.equals(channel);
    }

    private static final class Subscription {
        private final Session session;
        private final long id;
        private final char kind;
        private final String group;
        private final List<String> patterns;
        private final Map<String, Set<String>> filters;

        Subscription(Session session, Frame frame) {
            this.session = session;
            this.id = frame.id;
            this.kind = frame.text.charAt(0);
            this.group = frame.group;
            this.patterns = frame.channels;
            this.filters = frame.filters;
        }

        boolean matches(Frame frame) {
            if (frame.type != kind) {
                return false;
            }
            for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
                if (!filter.getValue().contains(frame.props.get(filter.getKey()))) {
                    return false;
                }
            }
            for (String pattern : patterns) {
                for (String channel : frame.channels) {
                    if (LocalBroker.matches(pattern, channel)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;
        private volatile String id;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    handle(this, Frame.read(in));
                }
            } catch (IOException e) {
                I18N.trace("Session {0} ended", e, id);
            } finally {
                close();
            }
        }

        void send(Frame frame) {
            try {
                frame.write(out);
            } catch (IOException e) {
                I18N.trace("Failed sending to {0}", e, id);
                close();
            }
        }

        void close() {
            IBusUtils.closeNoLog(socket);
            sessions.remove(this);
            subscriptions.removeIf(s -> s.session == this);
            if (id != null) {
                connections.remove(id, this);
            }
        }
    }
}
