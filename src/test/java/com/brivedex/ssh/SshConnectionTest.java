package com.brivedex.ssh;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs SshConnection against Apache MINA SSHD, started on 127.0.0.1 with a free port.
 */
public class SshConnectionTest {

    private static final String USER = "tester";
    private static final String PASS = "secret";
    private static final String KEY_PASS = "passphrase";
    /**
     * Writes two lines to standard output and one to standard error, so assertOutput can check
     * that the streams are kept apart and that their order is kept.
     */
    private static final String COMMAND = "echo one; echo two; echo three >&2";

    private static SshServer server;
    private static File privateKey;

    @BeforeClass
    public static void startServer() throws Exception {
        // The same PEM resource is used twice: the client loads this file with KEY_PASS, and the
        // block below decrypts it to get the public key that the server's authenticator compares
        // against.
        privateKey = new File(SshConnectionTest.class.getResource("/id_rsa.pem").toURI());
        PublicKey publicKey;
        try (InputStream in = SshConnectionTest.class.getResourceAsStream("/id_rsa.pem")) {
            // Decrypts the key with KEY_PASS and takes the public key of the first key pair
            // loaded.
            publicKey = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("id_rsa.pem"), in,
                    FilePasswordProvider.of(KEY_PASS)).iterator().next().getPublic();
        }
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA");

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, and the tests read the bound port through
        // server.getPort() once the server has started.
        server.setPort(0);
        server.setKeyPairProvider(hostKey);
        // Limits key exchange to the single group 14 Diffie-Hellman method, so the client must
        // support that method to connect.
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Collections.singletonList(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        server.setCommandFactory(new ProcessShellCommandFactory());
        // Only the exact tester and secret pair passes, so the wrong password in the failure test
        // is rejected.
        server.setPasswordAuthenticator((user, pass, session) -> USER.equals(user) && PASS.equals(pass));
        server.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && KeyUtils.compareKeys(publicKey, key));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static void assertOutput(SshCommandOutput output) {
        assertEquals(Arrays.asList("one", "two"), output.getOutLines());
        assertEquals(Collections.singletonList("three"), output.getErrLines());
    }

    @Test
    public void passwordOpenExecuteTwiceClose() throws Exception {
        SshConnection ssh = new SshConnection("127.0.0.1", server.getPort(), USER, PASS);
        ssh.open();
        assertTrue(ssh.isOpen());
        // Running a second command on the same open connection checks that execute leaves an
        // opened connection usable.
        assertEquals(Collections.singletonList(USER), ssh.execute("echo " + USER).getOutLines());
        assertOutput(ssh.execute(COMMAND));
        ssh.close();
        assertFalse(ssh.isOpen());
    }

    @Test
    public void privateKeyWithPassphrase() throws Exception {
        SshConnection ssh = new SshConnection("127.0.0.1", server.getPort(), USER, KEY_PASS, privateKey);
        ssh.open();
        try {
            assertOutput(ssh.execute(COMMAND));
        } finally {
            ssh.close();
        }
    }

    @Test
    public void executeWithoutOpenUsesTemporaryConnection() throws Exception {
        SshConnection ssh = new SshConnection("127.0.0.1", server.getPort(), USER, PASS);
        // Without open, execute still returns the output and leaves the connection closed
        // afterwards.
        assertOutput(ssh.execute(COMMAND));
        assertFalse(ssh.isOpen());
    }

    @Test
    public void failuresReportedAsConnectOrAuthException() throws Exception {
        SshConnection wrongPassword = new SshConnection("127.0.0.1", server.getPort(), USER, "wrong");
        try {
            wrongPassword.open();
            fail("wrong password accepted");
        } catch (SshAuthException expected) {
            assertFalse(wrongPassword.isOpen());
        }
        // The passphrase travels in the password slot, and a wrong one must surface as
        // SshAuthException.
        SshConnection wrongPassphrase = new SshConnection("127.0.0.1", server.getPort(), USER, "wrong", privateKey);
        try {
            wrongPassphrase.open();
            fail("wrong passphrase accepted");
        } catch (SshAuthException expected) {
            assertFalse(wrongPassphrase.isOpen());
        }
        int freePort;
        // Binding port 0 and then closing the socket gives a port where nothing listens, so open
        // is expected to fail with SshConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        try {
            new SshConnection("127.0.0.1", freePort, USER, PASS).open();
            fail("connected where nothing listens");
        } catch (SshConnectException expected) {
        }
    }
}
