/*
 * Runs an Apache MINA SSHD server on the loopback address and a port that the OS picks. It lets
 * the user "tester" in with the fixed password or with the EC key generated for this instance.
 * Each shell runs bash inside script, so the session gets a pseudo-terminal and a fixed prompt.
 * All forwarding requests are accepted, and a client's agent-forwarding request is kept in
 * forwardedAgent. Callers read port() after construction, hand privateKey() to the client, and
 * call close() to stop the server at once.
 */
package com.obletec.vssh;

import org.apache.sshd.agent.SshAgentServer;
import org.apache.sshd.agent.local.AgentServerProxy;
import org.apache.sshd.agent.local.ProxyAgentFactory;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * An SSH server on 127.0.0.1 and a free port for the session tests: password and public-key
 * login, a real shell on a pty (bash under script), port and agent forwarding allowed.
 */
public class TestSshServer implements Closeable {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    public final KeyPair clientKey;
    public final SshServer sshd;
    /** The agent that the client forwarded, once it has. */
    public volatile AgentServerProxy forwardedAgent;

    public TestSshServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A new 256-bit EC key pair is made for each instance, so key login works only with the
        // key from this same server.
        generator.initialize(256);
        clientKey = generator.generateKeyPair();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS choose a free port; port() returns the real one once start has bound
        // it.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // The offered key must equal this instance's public key, and the user name must match too.
        sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && key.equals(clientKey.getPublic()));
        // The fixed prompt "tester$ " gives tests a marker to wait for. --norc and --noprofile
        // keep the machine's bash start-up files from changing the session.
        String shell = "PS1='tester$ ' /bin/bash --norc --noprofile -i";
        // script runs the shell on a pseudo-terminal. -q silences its banners, -f flushes output
        // at once, -e passes on the child's exit code, and -c gives the command. Writing the
        // typescript to /dev/null records nothing.
        sshd.setShellFactory(new ProcessShellFactory("script -qfec \"" + shell + "\" /dev/null",
                "script", "-qfec", shell, "/dev/null"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // createServer runs when a client asks for agent forwarding. The proxy goes into a
        // volatile field so the test thread sees it once it is set.
        sshd.setAgentFactory(new ProxyAgentFactory() {
            @Override
            public SshAgentServer createServer(ConnectionService service) throws IOException {
                forwardedAgent = new AgentServerProxy(service);
                return forwardedAgent;
            }
        });
        sshd.start();
    }

    public int port() {
        return sshd.getPort();
    }

    /** The client key in OpenSSH format, encrypted when a passphrase is given. */
    public String privateKey(String passphrase) throws Exception {
        // With no passphrase the context stays null, and the key is written unencrypted.
        OpenSSHKeyEncryptionContext options = null;
        if (passphrase != null) {
            options = new OpenSSHKeyEncryptionContext();
            options.setPassword(passphrase);
            options.setCipherName("AES");
            options.setCipherMode("CTR");
            options.setCipherType("256");
            // A low round count keeps the key-derivation step quick when the app decrypts the key.
            options.setKdfRounds(4);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "test" is written as the key's comment.
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(clientKey, "test", options, out);
        return out.toString("UTF-8");
    }

    @Override
    public void close() throws IOException {
        // stop(true) closes at once, without waiting for open sessions to end.
        sshd.stop(true);
    }
}
