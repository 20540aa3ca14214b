/*
 * Relays datagrams end to end through the proxy. src/test/test-host.sh starts a test host whose
 * EchoPeer answers with the text and the source port it saw. The proxy points at that host, and
 * two local clients talk to the proxy on PORT. The echoed source ports show how clients map to
 * upstream sockets.
 */
package me.ixratro.bedrockstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private static final int PORT = 19242;

    /** Sets up (up PORT) or takes down (down) the test host with src/test/test-host.sh. */
    private static void testHost(String... args) throws Exception {
        // Runs bash on the script with the given arguments, appends every run's output to one log,
        // and fails the test on a nonzero exit.
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = "src/test/test-host.sh";
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/test-host.log"))).start();
        assertEquals("src/test/test-host.sh (see target/test-host.log)", 0, process.waitFor());
    }

    private static void send(DatagramSocket client, String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        client.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", PORT)));
    }

    private static String exchange(DatagramSocket client, String message) throws Exception {
        send(client, message);
        // 2048 bytes hold the 1400-byte echo plus its from-port suffix.
        DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
        client.receive(answer);
        return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void relaysEachClientThroughASocketOfItsOwn() throws Exception {
        testHost("up", "" + PORT);
        AppHost host = new AppHost();
        try (DatagramSocket first = new DatagramSocket(); DatagramSocket second = new DatagramSocket()) {
            // A lost reply makes receive throw after three seconds instead of hanging.
            first.setSoTimeout(3000);
            second.setSoTimeout(3000);
            host.startDirect("10.213.77.2", "" + PORT);
            // Sending waits until the proxy thread's server field is set.
            while (((ProxyThread) host.service.proxyThread).server == null) {
                Thread.sleep(10);
            }
            String[] first1 = exchange(first, "first 1").split(" from ");
            String[] second1 = exchange(second, "second 1").split(" from ");
            String[] first2 = exchange(first, "first 2").split(" from ");
            assertEquals("first 1", first1[0]);
            assertEquals("second 1", second1[0]);
            assertEquals("first 2", first2[0]);
            // The first client's two datagrams show the same source port and the second client a
            // different one: the proxy keeps one socket per client.
            assertEquals(first1[1], first2[1]);
            assertNotEquals(first1[1], second1[1]);
            // a handshake datagram larger than 1024 bytes goes through whole
            String large = "x".repeat(1400);
            assertEquals(large, exchange(first, large).split(" from ")[0]);
            // the server is unreachable for a moment: that datagram is lost, the relay goes on
            testHost("block");
            send(first, "first 3");
            Thread.sleep(300);
            testHost("unblock");
            assertEquals("first 4", exchange(first, "first 4").split(" from ")[0]);
            assertTrue(host.service.isServerStarted());
            host.click("Finish Proxy");
            host.deliverStarts();
            assertFalse(host.service.isServerStarted());
        } finally {
            // Both cleanups run even when an assertion fails, so neither the proxy nor the test
            // host outlives the test.
            host.finish();
            testHost("down");
        }
    }
}
