/*
 * Exercises the bus end to end inside one JVM. A LocalBroker runs in process, and
 * ConnectionManager opens connections from property files written into a temporary environment
 * directory. Handlers record what they receive into blocking queues. Each test writes its own
 * environment through env(), naming the LOCAL transport and usually the shared broker's URL, and
 * then checks arrivals with take() or a timed poll. Some tests start their own broker so they can
 * close it or start it late. After the class, all connections are dropped and then the shared
 * broker is closed.
 */
package com.ixravio.careaware.ibus.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.local.LocalBroker;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageRejectHandler.RejectReason;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.ClientTransaction;
import com.ixravio.careaware.ibus.connection.request.HandleClient;
import com.ixravio.careaware.ibus.connection.request.HandleTransaction;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.connection.request.PagedClientTransaction;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.Targeted;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.ixravio.careaware.ibus.directory.IBusDirectory;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publish, request, file transfer, downtime, secondary endpoints and the directory through ConnectionManager and the LOCAL transport, against an in-process broker. */
class LocalBusTest {
    /**
     * The raw string serializer makes deserializePayload return the payload strings as they were
     * sent.
     */
    private static final IBusMessageFactory MESSAGES = IBusMessageFactory.newFactory().serializer(RawStringSerializer.INSTANCE);

    /**
     * Static, so one directory holds the environment files and every store path used by the tests.
     */
    @TempDir
    static Path dir;
    private static LocalBroker broker;

    @BeforeAll
    static void startBroker() throws Exception {
        // Points the bus at the directory where env() writes the environment property files.
        System.setProperty("ibus.env.dir", dir.toString());
        // Port 0 is passed in, and the broker's actual port is read back later through getPort().
        broker = new LocalBroker(0).start();
    }

    @AfterAll
    static void stopBroker() {
        // Connections are dropped before the broker they use is closed.
        ConnectionManager.disconnectAll();
        broker.close();
    }

    /** Writes the property file of a base environment naming the LOCAL transport, returns the environment. */
    private static String env(String name, String... settings) throws Exception {
        // Copies the varargs into a mutable list so the transport line can be appended; the file
        // name is the environment name plus .properties.
        final List<String> lines = new ArrayList<>(Arrays.asList(settings));
        lines.add("ibus.connection.endpoint.impl=LOCAL");
        Files.write(dir.resolve(name + ".properties"), lines);
        return name;
    }

    private static String url(int port) {
        return "ibus.connection.endpoint.url=local://127.0.0.1:" + port;
    }

    /**
     * Polls count items, waiting up to five seconds for each, then requires the queue to stay
     * empty for 300 ms, so an extra or repeated delivery fails. A timed-out poll adds null, so the
     * set no longer equals the expected one.
     */
    private static <T> Set<T> take(BlockingQueue<T> queue, int count) throws InterruptedException {
        final Set<T> taken = new HashSet<>();
        for (int i = 0; i < count; i++) {
            taken.add(queue.poll(5, TimeUnit.SECONDS));
        }
        assertNull(queue.poll(300, TimeUnit.MILLISECONDS));
        return taken;
    }

    @Test
    void publishReachesFilteredAndOneSharedSubscriber() throws Exception {
        final IBusConnection a = ConnectionManager.connect(env("PUBSUB_A", url(broker.getPort())));
        final IBusConnection b = ConnectionManager.connect(env("PUBSUB_B", url(broker.getPort())));
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // This subscriber takes only EVENT.# messages whose color property is red.
        a.newMessageManager().register(new MessageSubscription.Builder(m -> got.add("red " + m.deserializePayload()))
                .channels("EVENT.#").filter("color", "red").build());
        // Both connections join the same shared non-durable group, so each matching message is
        // expected once for the group, not once per connection.
        for (IBusConnection connection : Arrays.asList(a, b)) {
            connection.newMessageManager().sharedNonDurable("group").register(new MessageSubscription.Builder(
                    m -> got.add("shared " + m.deserializePayload())).channels("EVENT.#").build());
        }
        b.publish(MESSAGES.newBuilder("EVENT.x.y", "1").property("color", "red").build());
        b.publish(MESSAGES.newBuilder("EVENT.z", "2").property("color", "blue").build());
        // OTHER.z matches neither pattern. The expected result is red 1 from the filter, plus
        // shared 1 and shared 2 from the group: three items in all.
        b.publish(MESSAGES.newMessage("OTHER.z", "3"));
        assertEquals(new HashSet<>(Arrays.asList("red 1", "shared 1", "shared 2")), take(got, 3));
    }

    @Test
    void publishAsyncIsAckedThenFailsToTheHandlerOnceTheBrokerIsLost() throws Exception {
        // The test uses its own broker so that closing it leaves the other tests untouched.
        try (LocalBroker own = new LocalBroker(0).start()) {
            final IBusConnection connection = ConnectionManager.connect(env("ASYNC", url(own.getPort())));
            final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
            // State changes, publish failures and deliveries all go into one queue, so their order
            // is checked as well.
            connection.registerStateListener(e -> got.add(e.getState()));
            connection.registerPublishFailureHandler((m, e) -> got.add("failed " + m.deserializePayload()));
            connection.newMessageManager().register(new MessageSubscription.Builder(m -> got.add("got " + m.deserializePayload()))
                    .channels("ASYNC").build());
            final CompletableFuture<String> ack = new CompletableFuture<>();
            connection.publishAsync(MESSAGES.newMessage("ASYNC", "1")).thenCall(ack::complete);
            // The ack completes with a non-empty value once the broker has accepted the async
            // publish.
            assertFalse(ack.get(5, TimeUnit.SECONDS).isEmpty());
            assertEquals("got 1", got.poll(5, TimeUnit.SECONDS));
            // Closing the broker is expected to drop the connection. The async publish after that
            // reaches the failure handler.
            own.close();
            assertEquals(ConnectionState.DROPPED, got.poll(5, TimeUnit.SECONDS));
            connection.publishAsync(MESSAGES.newMessage("ASYNC", "2"));
            assertEquals("failed 2", got.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void consolidatedHandlersAreCalledOnceWithoutRedelivery() throws Exception {
        // The 10 ms redelivery delay is well inside take()'s 300 ms quiet window, so a redelivered
        // "failing" would show up as an extra item.
        final IBusConnection connection = ConnectionManager.connect(env("CONSOLIDATE", url(broker.getPort()),
                "ibus.connection.subscribe.redeliver.delay.millis=10"));
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // With consolidation on, both SHARED handlers share one delivery. The first handler's
        // exception must not bring the message back, so each name appears exactly once.
        final MessageSubscriptionManager manager = connection.newMessageManager().consolidateMode(ConsolidateMode.on());
        manager.register(new MessageSubscription.Builder(m -> {
            got.add("failing");
            throw new IllegalStateException("fails");
        }).channels("SHARED").build());
        manager.register(new MessageSubscription.Builder(m -> got.add("other")).channels("SHARED").build());
        connection.publish(MESSAGES.newMessage("SHARED", "x"));
        assertEquals(new HashSet<>(Arrays.asList("failing", "other")), take(got, 2));
    }

    @Test
    void failingHandlerIsRedeliveredThenRejected() throws Exception {
        final IBusConnection connection = ConnectionManager.connect(env("REDELIVER", url(broker.getPort()),
                "ibus.connection.subscribe.redeliver.delay.millis=10"));
        final BlockingQueue<Integer> deliveries = new LinkedBlockingQueue<>();
        final CompletableFuture<RejectReason> rejected = new CompletableFuture<>();
        // The reject handler completes the future with the reason the message was given up.
        connection.newMessageManager().rejectHandler((m, details) -> rejected.complete(details.getReason()))
                .register(new MessageSubscription.Builder(m -> {
                    deliveries.add(m.getDeliveryCount());
                    throw new IllegalStateException("fails");
                }).channels("FAIL").build());
        connection.publish(MESSAGES.newMessage("FAIL", "x"));
        // Deliveries with counts 1 and 2 and then a MAX_REDELIVERIES rejection show that this
        // setup allows one redelivery.
        assertEquals(RejectReason.MAX_REDELIVERIES, rejected.get(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(deliveries));
    }

    @Test
    void requestsAreAnsweredForwardedAndTargeted() throws Exception {
        final String env = env("REQUEST", url(broker.getPort()));
        final IBusConnection server = ConnectionManager.connect(env);
        final IBusConnection client = ConnectionManager.connect(env("REQUEST_CLIENT", url(broker.getPort())));
        // The handler answers "<transaction> <payload>", except for transaction old, which it
        // forwards to RAW.moved as new. RAW.# also matches RAW.moved, so "old y" comes back as
        // "new y".
        server.newRequestManager().register(new RequestSubscription.Builder(request -> {
            if ("old".equals(request.getTransactionName())) {
                throw new IBusHandlerException(FailureAction.forward("RAW.moved", "new"));
            }
            return IBusReplyFactory.newFactory().newReply(request, request.getTransactionName() + " " + request.deserializePayload());
        }).channels("RAW.#").build());
        final IBusRequestFactory requests = IBusRequestFactory.newFactory("RAW.here").serializer(RawStringSerializer.INSTANCE);
        assertEquals("hello x", client.invoke(requests.newRequest("hello", "x")).deserializePayload());
        assertEquals("new y", client.invoke(requests.newRequest("old", "y")).deserializePayload());

        // The second part binds annotated handler classes: PingHandlers for targets t1 and t2. The
        // targeted transaction for t2 must reach only the second handler, giving "two z".
        final ObjectLoader loader = ObjectLoader.init(env);
        server.newRequestManager().register(IBusClientFactory.newSubscription(loader, new PingHandler("one"), Collections.singleton("t1")));
        server.newRequestManager().register(IBusClientFactory.newSubscription(loader, new PingHandler("two"), Collections.singleton("t2")));
        final IBusClientFactory pings = IBusClientFactory.newFactory(PingClient.class).encoding("ENCODING_XML");
        assertEquals("two z", new PingTransaction(client, pings, "z", "t2").invoke());
    }

    @Test
    void replyFactoryCarriesNoRequestPropertiesIntoALaterReply() {
        final IBusReplyFactory factory = IBusReplyFactory.newFactory().serializer(RawStringSerializer.INSTANCE);
        // The first reply is built for a request with the transaction "first". A later reply with
        // no request must not inherit that name.
        factory.newReply(IBusRequestFactory.newFactory("ECHO").serializer(RawStringSerializer.INSTANCE).newRequest("first", "x"), "a");
        assertNull(factory.newReply(null, "b").getTransactionName());
    }

    @Test
    void disconnectByLoaderRemovesTheConnectionStoredUnderTheCanonicalName() throws Exception {
        final String env = env("SPELLING", url(broker.getPort()));
        // The loader's name has a trailing space. Connect and disconnect through the loader must
        // act on the connection known under the trimmed name, which isConnected(env) checks.
        final ObjectLoader loader = ObjectLoader.init(env + " ");
        final IBusConnection connection = ConnectionManager.connect(loader);
        assertTrue(ConnectionManager.isConnected(env));
        ConnectionManager.disconnect(loader);
        assertFalse(ConnectionManager.isConnected(env));
        assertEquals(ConnectionState.DISCONNECTED, connection.getState());
    }

    @Test
    void pagedTransactionWalksThePages() throws Exception {
        final String env = env("PAGES", url(broker.getPort()));
        final IBusConnection connection = ConnectionManager.connect(env);
        connection.newRequestManager().register(IBusClientFactory.newSubscription(ObjectLoader.init(env), new PageHandler()));
        // limit(2) asks for two items per page. PageHandler returns 0-1 with cursor 2, then 2-3
        // with cursor 4, then 4 with no cursor, so the loop collects 0 to 4.
        final PageTransaction pages = new PageTransaction(connection,
                IBusClientFactory.newFactory(PageClient.class).encoding("ENCODING_XML")).limit(2);
        final List<String> items = new ArrayList<>();
        while (pages.next()) {
            items.addAll(pages.invoke());
        }
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), items);
        assertTrue(pages.hasReply());
    }

    @Test
    void fileRequestReceivesTheFile() throws Exception {
        // The small block size makes the 4500-byte file span several blocks.
        final IBusConnection connection = ConnectionManager.connect(env("FILES", url(broker.getPort()),
                "ibus.connection.file.transfer.block.size=1000"));
        final File source = dir.resolve("source.bin").toFile();
        final byte[] content = new byte[4500];
        // The fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(content);
        Files.write(source.toPath(), content);
        connection.newRequestManager().register(new RequestSubscription.Builder(
                request -> IBusReplyFactory.newFactory().newFileReply(request, source, null)).channels("FILES.get").build());
        final File target = dir.resolve("target.bin").toFile();
        connection.invoke(IBusRequestFactory.newFactory("FILES.get").serializer(RawStringSerializer.INSTANCE)
                .newFileRequest("download", target, "source.bin"));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));

        Files.write(source.toPath(), new byte[0]); // sent in no block, it replaces the older target
        connection.invoke(IBusRequestFactory.newFactory("FILES.get").serializer(RawStringSerializer.INSTANCE)
                .newFileRequest("download", target, "source.bin"));
        assertEquals(0, Files.size(target.toPath()));
    }

    @Test
    void downtimeKeepsMessagesUntilTheBrokerStarts() throws Exception {
        // Takes a free loopback port and releases it, so the connection first starts with no
        // broker listening there.
        final int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Downtime is enabled together with a persist path, so the publish below is kept on disk
        // while no broker answers.
        final String env = env("DOWNTIME", url(port), "ibus.connection.downtime.enable=true",
                "ibus.connection.downtime.millis=2000", "ibus.connection.persist.path=" + dir.resolve("persist"));
        final IBusConnection down = ConnectionManager.connect(env);
        assertTrue(ConnectionManager.isInDowntime(env));
        final CompletableFuture<Boolean> up = new CompletableFuture<>();
        down.getConfig().downtime().addListener(() -> up.complete(true));
        down.publish(MESSAGES.newMessage("KEPT", "stored"));
        // The store is expected at persist/DowntimeReconnect/DOWNTIME and to hold one entry after
        // the single publish.
        final File store = dir.resolve("persist/DowntimeReconnect/DOWNTIME").toFile();
        assertEquals(1, store.list().length);

        // A broker started on the same port lets the downtime connection reconnect. The kept
        // message must then reach a new listener, the downtime listener must fire, and the store
        // must be gone.
        try (LocalBroker later = new LocalBroker(port).start()) {
            final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
            ConnectionManager.connect(env("DOWNTIME_LISTENER", url(port))).newMessageManager()
                    .register(new MessageSubscription.Builder(m -> got.add(m.deserializePayload())).channels("KEPT").build());
            assertEquals("stored", got.poll(10, TimeUnit.SECONDS));
            assertTrue(up.get(5, TimeUnit.SECONDS));
            assertFalse(store.exists());
            // Disconnected inside the try, so the connection closes before the later broker does.
            ConnectionManager.disconnect(env);
        }
    }

    @Test
    void secondaryEndpointsPublishToBoth() throws Exception {
        try (LocalBroker second = new LocalBroker(0).start()) {
            // MULTI names two endpoint URLs: A on the shared broker and B on the second one.
            // "MULTI#A" selects one endpoint, and "MULTI#A,B" selects both.
            env("MULTI", "ibus.connection.endpoint.url.A=local://127.0.0.1:" + broker.getPort(),
                    "ibus.connection.endpoint.url.B=local://127.0.0.1:" + second.getPort());
            final BlockingQueue<String> got = new LinkedBlockingQueue<>();
            for (String endpoint : Arrays.asList("MULTI#A", "MULTI#B")) {
                ConnectionManager.connect(endpoint).newMessageManager()
                        .register(new MessageSubscription.Builder(m -> got.add(endpoint)).channels("BOTH").build());
            }
            // One publish through the combined connection is expected to reach both brokers, so
            // each single-endpoint listener gets it once.
            ConnectionManager.connect("MULTI#A,B").publish(MESSAGES.newMessage("BOTH", "x"));
            assertEquals(new HashSet<>(Arrays.asList("MULTI#A", "MULTI#B")), take(got, 2));
            ConnectionManager.disconnect("MULTI#A,B");
        }
    }

    @Test
    void directoryIsSharedThroughTheBroker() throws Exception {
        // Two directory clients on different environments but the same broker are expected to see
        // the same entries.
        final IBusDirectory directory = ConnectionManager.getDirectory(env("DIRECTORY", url(broker.getPort())));
        assertTrue(directory.createDirectory("apps/one"));
        assertTrue(directory.setEntry("apps/one", "port", 8080));
        assertEquals(Collections.singletonList("one"), directory.listSubDirectories("apps"));
        final IBusDirectory other = ConnectionManager.getDirectory(env("DIRECTORY_OTHER", url(broker.getPort())));
        assertEquals(Collections.singletonMap("port", 8080), other.listEntries("apps/one"));
        // Deleting apps must remove its subdirectory too, as the other client sees it.
        assertTrue(directory.deleteDirectory("apps"));
        assertFalse(other.isDirectory("apps/one"));
    }

    @Test
    void directoryAnswersFromItsLocalStoreWhileTheBrokerIsDown() throws Exception {
        final String env;
        try (LocalBroker own = new LocalBroker(0).start()) {
            // The directory store settings keep a local copy under dirstore. The entry written
            // while the own broker runs is later served from that copy.
            env = env("DIRECTORY_LOCAL", url(own.getPort()), "com.ixravio.edc.conn.busDirStoreEnabled=true",
                    "com.ixravio.edc.conn.busDirStoreLoc=" + dir.resolve("dirstore"));
            assertTrue(ConnectionManager.getDirectory(env).setEntry("apps/one", "port", 8080));
        }
        // Dropping the connection makes the next getDirectory start after the broker has closed,
        // so the new client is in downtime.
        ConnectionManager.disconnect(env);
        final IBusDirectory offline = ConnectionManager.getDirectory(env);
        assertTrue(offline.isInDowntime());
        assertEquals(8080, offline.getEntry("apps/one", "port"));
        assertTrue(offline.isDirectory("apps/one"));
        // An entry name is not a directory, even when it sits under one.
        assertFalse(offline.isDirectory("apps/one/port"));
    }

    /** A targeted client: requests go to REQUEST.TARGETED.Ping.<target>.ping. */
    @Targeted
    public interface PingClient {
        PingTransaction ping(String target, String text);
    }

    public static class PingTransaction extends ClientTransaction<String> {
        /**
         * The payload is only the text, and the target is set separately, which matches the
         * handler's single String parameter.
         */
        public PingTransaction(IBusConnection connection, IBusClientFactory factory, String text, String target) {
            super(connection, factory, text);
            target(target);
        }

        public static class Request {
            @InjectValue
            String text;
        }

        public static class Reply {
            @InjectValue
            String text;
        }
    }

    public interface PageClient {
        PageTransaction page();
    }

    public static class PageTransaction
            extends PagedClientTransaction<List<String>, PageTransaction.Request, PageTransaction.Reply, PageTransaction> {
        public PageTransaction(IBusConnection connection, IBusClientFactory factory) {
            super(connection, factory);
        }

        public static class Request extends PagedClientTransaction.Request {
        }

        public static class Reply extends PagedClientTransaction.Reply {
            /**
             * Only items is declared here; cursor, limit and nextCursor come from the base Request
             * and Reply.
             */
            public List<String> items;
        }
    }

    /** Pages of the numbers 0-4. */
    @HandleClient(PageClient.class)
    public static class PageHandler {
        @HandleTransaction(PageTransaction.class)
        public PageTransaction.Reply page(PageTransaction.Request request) {
            // A null cursor means the first page; otherwise the cursor holds the next index as a
            // string.
            final int from = request.cursor == null ? 0 : Integer.parseInt(request.cursor);
            // Caps the pages at 5 items in total: from 4 with limit 2 gives to = 5, which is a
            // single item.
            final int to = Math.min(5, from + request.limit);
            final PageTransaction.Reply reply = new PageTransaction.Reply();
            reply.items = new ArrayList<>();
            for (int i = from; i < to; i++) {
                reply.items.add(String.valueOf(i));
            }
            // A null nextCursor marks the last page. For example, to = 2 gives the cursor "2".
            reply.nextCursor = to < 5 ? String.valueOf(to) : null;
            return reply;
        }
    }

    @HandleClient(PingClient.class)
    public static class PingHandler {
        private final String name;

        PingHandler(String name) {
            this.name = name;
        }

        @HandleTransaction(PingTransaction.class)
        public String ping(String text) {
            // The handler's name comes first, so the reply shows which target answered.
            return name + " " + text;
        }
    }
}
