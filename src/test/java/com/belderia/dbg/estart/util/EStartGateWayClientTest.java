/*
 * Starts the stub gateway once per class on a free port and shares one client built against it
 * among all tests. The tests check four things: data sent comes back intact, a Failure reply
 * becomes a RemoteException, hosts are resolved when the client is built, and a connection failure
 * is traced only when debug is on.
 */
package com.belderia.dbg.estart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import gateway.EStartGateway;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class EStartGateWayClientTest {

    private static HttpServer gateway;
    private static EStartGateWayClient client;

    @BeforeClass
    public static void startGateway() throws IOException {
        // Port 0 lets the server pick any free port, and the client is addressed with the port it
        // actually got.
        gateway = EStartGateway.start(0);
        client = new EStartGateWayClient("localhost:" + gateway.getAddress().getPort());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    @Test
    public void callReturnsTheGatewayDataUnchanged() throws IOException {
        String data = "<Order id=\"7\">a&b=1+2 50%</Order>\n<Note>second line</Note>";
        assertEquals(data, client.callEStart("OrderService", "placeOrder", data));
        // The call keeps redirects off for its own connection alone
        assertTrue(HttpURLConnection.getFollowRedirects());
    }

    @Test
    public void failureReplyThrowsRemoteExceptionWithItsReason() {
        // An empty ServiceName makes the stub reply Failure with Reason "java.rmi.RemoteException:
        // ServiceName is missing", so the assertion checks that the client keeps only the text
        // after that prefix.
        RemoteException e = assertThrows(RemoteException.class, () -> client.callEStart("", "placeOrder", "x"));
        assertEquals("ServiceName is missing", e.getMessage());
    }

    @Test
    public void nullOrUnresolvableHostIsRefused() {
        // Both hosts are refused by the constructor itself, before any call is made.
        assertThrows(UnknownHostException.class, () -> new EStartGateWayClient(null));
        assertThrows(UnknownHostException.class, () -> new EStartGateWayClient("no-such-host.invalid:80"));
    }

    @Test
    public void unreachableGatewayThrowsIOExceptionAndIsTracedOnlyInDebug() throws IOException {
        int port;
        // Binding port 0 and closing the socket at once yields a port with no listener, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String unable = "Unable to connect to http://localhost:" + port + "/estart/servlet/gateway/EStartGateway";
        EStartGateWayClient closed = new EStartGateWayClient("localhost:" + port);
        StringWriter log = new StringWriter();
        closed.setLogWriter(new PrintWriter(log, true));
        ThrowingRunnable call = () -> closed.callEStart("OrderService", "placeOrder", "x");

        assertThrows(IOException.class, call);
        // With debug off, the failed call writes nothing to the log writer.
        assertEquals("", log.toString());

        closed.setDebug(true);
        assertThrows(IOException.class, call);
        assertTrue(log.toString(), log.toString().contains(unable));

        // With no log writer set, the trace goes to standard output
        closed.setLogWriter(null);
        // System.out is saved and restored in finally, so a failing assertion cannot leave later
        // output going into the capture buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        System.setOut(new PrintStream(stdout, true));
        try {
            assertThrows(IOException.class, call);
        } finally {
            System.setOut(out);
        }
        assertTrue(stdout.toString().contains(unable));
    }
}
