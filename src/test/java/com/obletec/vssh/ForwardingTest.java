/*
 * Checks each kind of port forwarding a bookmark can carry. The app connects to a local test SSH
 * server, and four bytes go through the forward to a one-shot echo socket. bookmarkWith stores the
 * forwarding before connect taps the bookmark, so the tunnel is set up as the session logs in.
 * offMain runs the blocking socket exchange on a pool thread while the test thread waits through
 * the harness. The last test checks agent forwarding instead: the agent the server captured must
 * hold the app's key and must be able to log in by itself.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.activities.SSHSessionActivity;

import org.apache.sshd.agent.local.LocalAgentFactory;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest extends AppTestCase {
    private TestSshServer server;
    private ServerSocket echo;

    @Before
    public void setUp() throws Exception {
        server = new TestSshServer();
        echo = new ServerSocket(0);
        // The thread accepts exactly one connection and copies its bytes back until the peer
        // closes, and each test opens at most one. When tearDown closes echo while accept is still
        // pending, accept throws, and the catch lets the thread end.
        new Thread(() -> {
            try (Socket peer = echo.accept()) {
                peer.getInputStream().transferTo(peer.getOutputStream());
            } catch (Exception e) {
                // the test is over
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        echo.close();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, and the socket is closed on return so
        // the app can bind that number for its own listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private SSHConnectionItem bookmarkWith(SSHConnectionItem.PortForwardingType type, int port) throws Exception {
        SSHConnectionItem bookmark = SessionHarness.bookmark("forward", server.port(), TestSshServer.PASSWORD);
        SSHConnectionItem.SSHPortForwardingItem forwarding = new SSHConnectionItem.SSHPortForwardingItem(type);
        forwarding.setLocalPort(port);
        // A dynamic forward gets its target per connection through SOCKS, so only local and remote
        // forwards are given the echo socket as a fixed target.
        if (type != SSHConnectionItem.PortForwardingType.Dynamic) {
            forwarding.setRemoteHost("127.0.0.1");
            forwarding.setRemotePort(echo.getLocalPort());
        }
        bookmark.getPortForwardings().add(forwarding);
        SSHSessionManager.getInstance().saveNetworkConnection(bookmark);
        return bookmark;
    }

    private SSHSessionActivity connect() {
        SessionHarness.tapRow(main, 0, 0);
        SSHSessionActivity session = SessionHarness.sessionScreen(main);
        // An unknown host key question comes first, and the positive button accepts it. The prompt
        // text tester$ marks a finished login.
        AppHarness.waitFor("the host key question", () -> AppHarness.alertMessage(AppHarness.latestAlert())
                .contains("key fingerprint"));
        AppHarness.click(AppHarness.latestAlert(), AlertDialog.BUTTON_POSITIVE);
        SessionHarness.waitForScreen(session, "tester$");
        return session;
    }

    /** Runs blocking network work off the main thread, which keeps serving the session. */
    private static <T> T offMain(Callable<T> work) {
        CompletableFuture<T> future = CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // join is reached only once waitFor has seen the future done, so it never blocks. An
        // exception thrown by work comes out of join as a CompletionException wrapping the
        // RuntimeException above.
        AppHarness.waitFor("the forwarded exchange", future::isDone);
        return future.join();
    }

    private static String ping(Socket socket) throws Exception {
        socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
        byte[] answer = new byte[4];
        // readFully keeps reading until all four bytes have arrived, so an echo that comes back in
        // pieces still compares whole; an early end of stream throws EOFException.
        new DataInputStream(socket.getInputStream()).readFully(answer);
        return new String(answer, StandardCharsets.US_ASCII);
    }

    @Test
    public void localForwardReachesTheEchoServerThroughTheServer() throws Exception {
        int port = freePort();
        bookmarkWith(SSHConnectionItem.PortForwardingType.Local, port);
        connect();
        assertEquals("ping", offMain(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return ping(socket);
            }
        }));
    }

    @Test
    public void remoteForwardOnTheServerReachesTheEchoServerHere() throws Exception {
        int port = freePort();
        bookmarkWith(SSHConnectionItem.PortForwardingType.Remote, port);
        connect();
        assertEquals("ping", offMain(() -> {
            // The server listens on port here, and its listener may appear only after the prompt
            // shows, so refused connects are retried. Attempts 0 to 51 give 52 tries with 51
            // sleeps of 100 ms, about 5.1 seconds, and then the last ConnectException is thrown.
            for (int attempt = 0; ; attempt++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return ping(socket);
                } catch (java.net.ConnectException e) {
                    if (attempt > 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }));
    }

    @Test
    public void dynamicForwardIsASocksProxy() throws Exception {
        int port = freePort();
        bookmarkWith(SSHConnectionItem.PortForwardingType.Dynamic, port);
        connect();
        assertEquals("ping", offMain(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                // SOCKS5 greeting: version 5, one method, method 0 (no authentication). The second
                // byte of the reply is the method the proxy chose.
                out.write(new byte[] {5, 1, 0});
                assertEquals(0, in.readNBytes(2)[1]);
                int target = echo.getLocalPort();
                out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (target >> 8), (byte) target});
                assertEquals("granted", 0, in.readNBytes(10)[1]);
                return ping(socket);
            }
        }));
    }

    @Test
    public void keyForwardingOffersTheAppsKeysOnlyWhenAsked() throws Exception {
        SSHSessionManager.getInstance().addKeyWithContent(server.privateKey(null));
        SessionHarness.bookmark("plain", server.port(), TestSshServer.PASSWORD);
        SessionHarness.bookmark("agent", server.port(), TestSshServer.PASSWORD).setKeyForwarding(true);
        SessionHarness.tapRow(main, 0, 0);
        SSHSessionActivity plain = SessionHarness.sessionScreen(main);
        AppHarness.waitFor("the host key question", () -> AppHarness.alertMessage(AppHarness.latestAlert())
                .contains("key fingerprint"));
        // After the neutral answer, the second session below reaches the prompt without a host key
        // question of its own.
        AppHarness.click(AppHarness.latestAlert(), AlertDialog.BUTTON_NEUTRAL);
        SessionHarness.waitForScreen(plain, "tester$");
        assertNull("no agent without key forwarding", server.forwardedAgent);

        // Row 1 of group 0 is the agent bookmark, saved second.
        main = AppHarness.launchMain().get();
        SessionHarness.tapRow(main, 0, 1);
        SessionHarness.waitForScreen(SessionHarness.sessionScreen(main), "tester$");
        AppHarness.waitFor("the forwarded agent", () -> server.forwardedAgent != null);
        // The first identity the forwarded agent offers must be the public half of the key stored
        // above.
        assertEquals(server.clientKey.getPublic(), offMain(() -> server.forwardedAgent.createClient()
                .getIdentities().iterator().next().getKey()));
        assertTrue("a login through the forwarded agent", offMain(() -> {
            try (SshClient client = SshClient.setUpDefaultClient()) {
                // This client has no password and uses the forwarded agent as its only key source,
                // so a successful auth shows the agent can sign with the app's key.
                client.setAgentFactory(new LocalAgentFactory(server.forwardedAgent.createClient()));
                client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
                client.start();
                try (ClientSession login = client.connect(TestSshServer.USER, "127.0.0.1", server.port())
                        .verify(10000).getSession()) {
                    login.auth().verify(10000);
                    return login.isAuthenticated();
                }
            }
        }));
    }
}
