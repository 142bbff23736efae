/*
 * A local broker is started, and a scenario listing EchoService and RelayService is written into a
 * temporary directory. A configuration container and a "Client" container are then launched. The
 * tests drive client proxies against these containers: request-reply, error and timeout mapping,
 * message listeners, and a proxy injected into a service. The proxy from CareAwareClient is shared
 * by all tests, and everything is closed after all tests, with the broker last.
 */
package com.ixravio.careaware.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixravio.careaware.core.CareAwareException;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.local.LocalBroker;
import com.ixravio.careaware.ibus.container.ContainerTestBed;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.container.StandaloneLauncher;
import com.ixravio.careaware.ibus.core.annotation.Invocable;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.service.IBusService;
import com.ixravio.careaware.service.client.bindings.ServiceMessageListener;
import com.ixravio.careaware.service.client.serviceproxy.CareAwareAbstractServiceClientProxy;
import com.ixravio.careaware.service.client.serviceproxy.CareAwareServiceClientProxy;
import com.ixravio.careaware.service.client.serviceproxy.CareAwareServiceProxyException;
import com.ixravio.careaware.service.client.serviceproxy.CareAwareServiceProxyTimeoutException;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proxies from the toolkit reach services of a container started by {@link StandaloneLauncher}.
 * The proxy classes are named in src/test/resources/META-INF/registry.properties.
 */
class ServiceClientProxyTest {
    /**
     * The field is static, so one directory serves the whole class and is ready for the BeforeAll
     * method.
     */
    @TempDir
    static Path dir;
    private static LocalBroker broker;
    private static StandaloneLauncher configContainer;
    private static StandaloneLauncher container;
    private static EchoServiceProxyImpl echo;

    public interface EchoServiceProxy extends CareAwareServiceClientProxy {
        Object call(String method, Object payload) throws CareAwareServiceProxyException;
    }

    /**
     * The service name picks the target service. The method name and payload go to
     * executeRequestReplyMessage, and the reply object is returned.
     */
    public static class EchoServiceProxyImpl extends CareAwareAbstractServiceClientProxy implements EchoServiceProxy {
        @Override
        protected String getServiceName() {
            return "EchoService";
        }

        @Override
        public Object call(String method, Object payload) throws CareAwareServiceProxyException {
            return executeRequestReplyMessage(payload, method, null, getClass().getClassLoader()).getReply();
        }

        void listen(ServiceMessageListener listener, String channel) throws CareAwareServiceProxyException {
            registerServiceMessageListener(listener, channel, null, false);
        }
    }

    /**
     * Only the target name changes, so call("relay", ...) reaches RelayService.relay.
     */
    public static class RelayServiceProxyImpl extends EchoServiceProxyImpl {
        @Override
        protected String getServiceName() {
            return "RelayService";
        }
    }

    public static class EchoService extends IBusService {
        @Invocable
        public String echo(String text) {
            return "echo " + text;
        }

        @Invocable
        public String fail(String text) throws CareAwareException {
            throw new CareAwareException(text, 42L);
        }

        @Invocable
        public String slow(String text) throws InterruptedException {
            // The sleep outlasts the 300 timeout that the timeout test sets for this method.
            Thread.sleep(2000);
            return text;
        }
    }

    /** Calls EchoService through the proxy that ServiceProxyLoader injects. */
    public static class RelayService extends IBusService {
        @InjectValue
        EchoServiceProxy echo;

        @Invocable
        public Object relay(String text) throws CareAwareServiceProxyException {
            return echo.call("echo", text);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        broker = ContainerTestBed.start(dir, "CLI", "c");
        ContainerTestBed.scenario(dir, "Client", List.of("EchoService", "RelayService"));
        for (Class<?> service : List.of(EchoService.class, RelayService.class)) {
            // Each service is registered under its simple name, which matches the names that the
            // proxies' getServiceName methods return.
            ContainerTestBed.service(dir, service.getSimpleName(), service);
        }

        // The configuration container is launched before the Client container.
        configContainer = launch("ConfigurationContainer");
        container = launch("Client");
        // The cast works only if the registry maps EchoService to EchoServiceProxyImpl. Otherwise
        // setup fails with a ClassCastException.
        echo = (EchoServiceProxyImpl) CareAwareClient.init("CLI").getServiceClientProxy("EchoService");
    }

    /**
     * The scenario name reaches the launcher only through a system property, so the property must
     * be set before launch(). It stays set afterwards and is overwritten by the next call.
     */
    private static StandaloneLauncher launch(String scenario) throws Exception {
        System.setProperty("ibus.scenarioName", scenario);
        StandaloneLauncher launcher = new StandaloneLauncher();
        launcher.launch();
        return launcher;
    }

    @AfterAll
    static void stop() throws Exception {
        // Shutdown runs in the reverse order of start-up: the client, then the containers, then
        // all connections, then the broker.
        CareAwareClient.init("CLI").close();
        container.shutdown();
        configContainer.shutdown();
        ConnectionManager.disconnectAll();
        broker.close();
    }

    @Test
    void invocableMethodAnswersTheProxy() throws Exception {
        assertEquals("echo hi", echo.call("echo", "hi"));
    }

    @Test
    void missingMethodErrorStatusAndTimeoutComeBackAsProxyExceptions() {
        CareAwareServiceProxyException e = assertThrows(CareAwareServiceProxyException.class, () -> echo.call("nothing", "x"));
        // An unknown method yields the base exception class itself, not a subclass.
        assertEquals(CareAwareServiceProxyException.class, e.getClass());
        // the service's own error code reaches the caller
        assertEquals(42L, assertThrows(CareAwareServiceProxyException.class, () -> echo.call("fail", "x")).getErrorCode());

        // The timeout is keyed by "Service.method". The expected timeout exception carries error
        // code 16.
        echo.setTransactionMethodTimeout("EchoService.slow", 300);
        assertEquals(16L, assertThrows(CareAwareServiceProxyTimeoutException.class, () -> echo.call("slow", "x")).getErrorCode());
    }

    @Test
    void listenerReceivesPublishedMessage() throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        // The channel is registered with the received queue's add method as the listener.
        echo.listen(received::add, "ECHO.NEWS");
        // The message is published directly on a bus connection with XML encoding, not through the
        // service.
        ConnectionManager.connect("CLI").publish(IBusMessageFactory.newFactory().encoding("ENCODING_XML").newMessage("ECHO.NEWS", "news"));
        // The poll waits up to 10 seconds. On timeout it returns null and the assertion fails.
        assertEquals("news", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void proxyIsInjectedIntoService() throws Exception {
        // This proxy is built directly rather than taken from CareAwareClient, so setEnv must come
        // before the call. The request goes from RelayService through its injected echo proxy to
        // EchoService.echo, giving "echo via relay".
        RelayServiceProxyImpl relay = new RelayServiceProxyImpl();
        relay.setEnv("CLI");
        assertEquals("echo via relay", relay.call("relay", "via relay"));
        relay.close();
    }
}
