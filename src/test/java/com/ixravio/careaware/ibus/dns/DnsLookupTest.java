/*
 * Before all tests, a dnsmasq process is started on a free loopback UDP port and DnsLookup is
 * pointed at it through system properties. The tests then check the SRV and TXT records returned
 * for short names, which gain the search suffix ibus.test. After all tests the process is
 * destroyed and the properties are cleared.
 */
package com.ixravio.careaware.ibus.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs Debian's dnsmasq on a loopback port with the records of dns/dnsmasq.conf. The settings are made before the
 * first lookup in this JVM, when dnsjava reads them.
 */
class DnsLookupTest {
    private static Process dnsmasq;

    @BeforeAll
    static void startServer() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port;
        // Binding to port 0 picks a free port. The socket is closed at once so that dnsmasq can
        // bind that port.
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            port = socket.getLocalPort();
        }
        String conf = new File(DnsLookupTest.class.getResource("/dns/dnsmasq.conf").toURI()).getPath();
        // The Debian path is used when it exists, otherwise dnsmasq is looked up on PATH. With -k
        // dnsmasq stays in the foreground, so the Process handle tracks it and destroy() stops it.
        // Its stdout is discarded and its stderr goes to the test output.
        dnsmasq = new ProcessBuilder(new File("/usr/sbin/dnsmasq").exists() ? "/usr/sbin/dnsmasq" : "dnsmasq", "-k",
                "--conf-file=" + conf, "--port=" + port, "--listen-address=127.0.0.1")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // serving once the port is taken
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try (DatagramSocket socket = new DatagramSocket(port, loopback)) {
                continue;
            } catch (BindException e) {
                break;
            }
        }
        System.setProperty("dns.server", "127.0.0.1:" + port);
        System.setProperty(DnsLookup.DNS_SEARCH_SUFFIX_PROP, "ibus.test");
        System.setProperty(DnsLookup.DNS_TIMEOUT_PROP, "2");
    }

    @AfterAll
    static void stopServer() {
        dnsmasq.destroy();
        System.clearProperty("dns.server");
        System.clearProperty(DnsLookup.DNS_SEARCH_SUFFIX_PROP);
        System.clearProperty(DnsLookup.DNS_TIMEOUT_PROP);
    }

    @Test
    void srvRecordsSortByPriorityThenWeight() {
        // With priority as the last constructor argument and weight as the third, this order is
        // priority ascending (0, then 10, 10). Within priority 10, weight descends (60 before 5).
        assertEquals(Arrays.asList(new SrvConnectionRecord("a.ibus.test", 7001, 1, 0),
                new SrvConnectionRecord("c.ibus.test", 7003, 60, 10), new SrvConnectionRecord("b.ibus.test", 7002, 5, 10)),
                DnsLookup.lookupSrvRecords("_ibus._tcp"));
    }

    @Test
    void txtRecords() {
        List<TxtRecord> records = DnsLookup.lookupTxtRecords("_ibusclient");
        // The returned name is fully qualified with a trailing dot, and the two strings of the one
        // TXT record keep their order.
        assertEquals(Arrays.asList(new TxtRecord("_ibusclient.ibus.test.", Arrays.asList("port=7001", "mode=test"))), records);
    }
}
