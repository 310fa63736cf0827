package com.brivedex.ssh;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;
import ch.ethz.ssh2.transport.TransportManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.LinkedList;

/**
 * An SSH connection.
 *
 * The key characteristics are the hostname, port and authentication information.
 */
public class SshConnection {

    /**
     * Defaults in milliseconds: 120 s to connect, 120 s for key exchange and 300 s for a read.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 120 * 1000;
    private static final int DEFAULT_KEX_TIMEOUT = 120 * 1000;
    private static final int DEFAULT_SO_TIMEOUT = 300 * 1000;

    private final String host;
    private final int port;
    private final Authenticator authenticator;
    private final int connectTimeoutMillis;
    private final int keyExchangeTimeoutMillis;
    private final int soTimeoutMillis;
    private Connection connection;

    /**
     * Create a new SSH Connection specifying a host, port and username/password authentication.
     *
     * Definite timeout values are set.
     *
     * @param host host name (or ipv4 string)
     * @param port ssh server port
     * @param user username
     * @param pass password for username
     */
    public SshConnection(String host, int port, String user, String pass) {
         this(host, port, user, pass,
                 DEFAULT_CONNECT_TIMEOUT, DEFAULT_KEX_TIMEOUT, DEFAULT_SO_TIMEOUT);
    }

    /**
     * Create a new SSH Connection specifying a host, port and username/password authentication.
     *
     * Definite timeout values are set.
     *
     * @param host host name (or ipv4 string)
     * @param port ssh server port
     * @param user username
     * @param pass password for username
     * @param connectTimeoutMillis time in ms to give up on connection attempt
     */
    public SshConnection(String host, int port, String user, String pass,
                         int connectTimeoutMillis) {
        this(host, port,
                user, pass, connectTimeoutMillis, DEFAULT_KEX_TIMEOUT, DEFAULT_SO_TIMEOUT);
    }

    /**
     * Create a new SSH Connection specifying a host, port and username/password authentication.
     *
     * @param host host name (or ipv4 string)
     * @param port ssh server port
     * @param user username
     * @param pass password for username
     * @param connectTimeoutMillis time in ms to give up on connection attempt
     * @param keyExchangeTimeoutMillis time in ms to give up when waiting for key exchange
     * @param soTimeoutMillis time in ms before read times out
     */
    public SshConnection(String host, int port,
                         String user, String pass,
                         int connectTimeoutMillis, int keyExchangeTimeoutMillis, int soTimeoutMillis) {
        this(host, port,
             new PasswordAuthenticator(user, pass),
             connectTimeoutMillis, keyExchangeTimeoutMillis, soTimeoutMillis);
    }

    /**
     * Create a new SSH Connection specifying a host, port and username and private key authentication.
     *
     * Definite timeout values are set.
     *
     * @param host host name (or ipv4 string)
     * @param port ssh server port
     * @param user username
     * @param pass password for the private key file
     * @param privateKey private key file with username
     */
    public SshConnection(String host, int port,
                         String user, String pass,
                         File privateKey) {
         this(host, port,
                 user, pass, privateKey,
                 DEFAULT_CONNECT_TIMEOUT, DEFAULT_KEX_TIMEOUT, DEFAULT_SO_TIMEOUT);
    }

    /**
     * Create a new SSH Connection.
     *
     * @param host host name (or ipv4 string)
     * @param port ssh server port
     * @param user username
     * @param pass password for the private key file
     * @param privateKey private key file with username
     * @param connectTimeoutMillis time in ms to give up on connection attempt
     * @param keyExchangeTimeoutMillis time in ms to give up when waiting for key exchange
     * @param soTimeoutMillis time in ms before read times out
     */
    public SshConnection(String host, int port,
                         String user, String pass,
                         File privateKey,
                         int connectTimeoutMillis, int keyExchangeTimeoutMillis, int soTimeoutMillis) {
        this(host, port,
             new PublicKeyAuthenticator(user, privateKey, pass),
             connectTimeoutMillis,
             keyExchangeTimeoutMillis, soTimeoutMillis);
    }

    /**
     * All public constructors end here; the authenticator fixes how open() logs in.
     */
    private SshConnection(String host, int port,
                          Authenticator authenticator,
                          int connectTimeoutMillis, int keyExchangeTimeoutMillis, int soTimeoutMillis) {
        this.host = host;
        this.port = port;
        this.authenticator = authenticator;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.keyExchangeTimeoutMillis = keyExchangeTimeoutMillis;
        this.soTimeoutMillis = soTimeoutMillis;
    }

    /**
     * Open the connection.
     *
     * Once opened the connection remains open until {@link #close()} is called.
     *
     * @throws SshAuthException if authentication fails
     * @throws SshConnectException if the connection cannot be established
     */
    public synchronized void open()
        throws SshException {
        if (connection != null) {
            // already open...
            return;
        }

        connection = new Connection(host, port);
        boolean success = false;
        try {
            // Connection timeout and key exchange timeout are applied here; the read timeout is
            // set separately afterwards because it has to be applied once connect() has returned.
            connection.connect(null,
                               connectTimeoutMillis,
                               keyExchangeTimeoutMillis);

        } catch (Exception cantConnect) {
            // Resetting to null keeps the "already open" check above from treating a failed
            // attempt as a live connection, so a later open() tries again.
            connection = null;
            throw new SshConnectException("Failed to create connection to " + host + ":" + port, cantConnect);
        }
        setSoTimeout(connection);
        try {
            success = authenticator.authenticate(connection);

        } catch (Exception authFailed) {
            // close() also resets the field to null, so a failed login leaves the object ready for
            // another open().
            close();
            // Only the authenticator's toString() goes into the message, and that never includes
            // the password.
            throw new SshAuthException("Exception while authenticating (" + authenticator
                                       + ") on " + host + ":" + port + ": " + authFailed,
                                       authFailed);
        }
        if (!success) {
            close();
            throw new SshAuthException("Authentication (" + authenticator
                                       + ") failed on " + host + ":" + port);
        }
    }

    /**
     * Execute a command on the server if this connection was previously opened, otherwise open a new, temporary connection for the purpose and then close it.
     *
     * If you're going to execute a series of commands, open the connection explicitly, and then use the stand-alone execute method.
     *
     * @param command the command line to execute (e.g. ls -il /etc)
     * @return command output, never null.
     * @throws SshException if an SSH communication error occurs.
     */
    public synchronized SshCommandOutput execute(String command)
        throws SshException {
         if (connection == null) {
             // open() throws before assigning anything if it fails, so the finally block only ever
             // closes a connection this call opened.
             SshCommandOutput result = null;
             open();
             try {
                 result = execute(command, connection);
             } finally {
                 // Runs even when the command fails, so a temporary connection never outlives this
                 // call.
                 close();
             }
             return result;
        } else {
             // we've been previously opened
            return execute(command, connection);
        }
    }

    private SshCommandOutput execute(String command, Connection connect)
        throws SshException {
        Session session = null;

        try {
            session = connect.openSession();
        } catch (Exception cantOpen) {
            throw new SshException("Failed to create SSH session for "
                                   + host + ":" + port, cantOpen);
        }

        SshCommandOutput output = null;
        SshException ex = null;
        BufferedReader outRdr = null;
        BufferedReader errRdr = null;

        try {
            session.execCommand(command);
            // StreamGobbler buffers each stream as data arrives, so reading all of stdout before
            // stderr does not stall a command that writes a lot to stderr first.
            InputStream stdout = new StreamGobbler(session.getStdout());
            InputStream stderr = new StreamGobbler(session.getStderr());

            // Use java.io.BufferedReader so we can read each stream
            // one line at a time. The java.io.InputStreamReader uses
            // the platform default character set
            outRdr = new BufferedReader(new InputStreamReader(stdout));
            errRdr = new BufferedReader(new InputStreamReader(stderr));

            LinkedList outLines = new LinkedList();
            String line = null;
            while ((line = outRdr.readLine()) != null) {
                outLines.add(line);
            }

            LinkedList errLines = new LinkedList();
            while ((line = errRdr.readLine()) != null) {
                errLines.add(line);
            }
            // Each list holds one entry per line with the line terminator removed; a command with
            // no output gives two empty lists.
            output = new SshCommandOutput(outLines, errLines);

        } catch (Exception execFailed) {
            ex = new SshException("Execute failed for command \"" + command + "\"", execFailed);
        } finally {
            // Readers are closed before the session. Only the first exception is kept, so a close
            // failure never hides the execute failure. When nothing is thrown, output has been
            // set, which keeps the "never null" contract.
            ex = close(outRdr, ex);
            ex = close(errRdr, ex);
            ex = close(session, ex);
            if (ex != null) {
                throw ex;
            }
        }
        return output;
    }

    private void setSoTimeout(Connection connection)
            throws SshException {
        try {
            // Reflection reaches the private field "tm" of the runtime Connection class, casts it
            // to TransportManager and applies soTimeoutMillis to it. getDeclaredField sees only
            // fields declared on that exact class, so if the field is absent, renamed or of
            // another type, the failure surfaces here as an SshException.
            Field f = connection.getClass().getDeclaredField("tm");
            f.setAccessible(true);
            TransportManager tm = (TransportManager) f.get(connection);
            tm.setSoTimeout(soTimeoutMillis);
        } catch (Exception doh) {
            throw new SshException("Failed to set read timeout (SO_TIMEOUT)", doh);
        }
    }

    /**
     * Returns ex unchanged unless it was null and closing failed; a null reader is skipped.
     */
    private SshException close(Reader rdr, SshException ex) {
        try {
            if (rdr != null) {
                rdr.close();
            }
        } catch (Exception closeFailed) {
            if (ex == null) {
                ex = new SshException("Failed to close reader", closeFailed);
            }
        }
        return ex;
    }

    /**
     * Same first-exception-wins rule as the reader variant; a null session is skipped.
     */
    private SshException close(Session session, SshException ex) {
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception closeFailed) {
            if (ex == null) {
                ex = new SshException("Failed to close session", closeFailed);
            }
        }
        return ex;
    }

    /**
     * Calling this when not open does nothing. The field is cleared even if the underlying close
     * throws.
     */
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                connection = null;
            }
        }
    }

    public synchronized boolean isOpen() {
        return connection != null;
    }

    /**
     * false means the server rejected the credentials; an IOException means the exchange itself
     * failed. open() reports both as SshAuthException.
     */
    private interface Authenticator {

        /**
         * @return true if authenticated
         */
        boolean authenticate(Connection connection)
            throws IOException;
    }

    private static class PasswordAuthenticator implements Authenticator {

        final String user;
        final String password;

        public PasswordAuthenticator(String user, String password) {
            this.user = user;
            this.password = password;
        }

        public boolean authenticate(Connection connection)
            throws IOException {
            return connection.authenticateWithPassword(user, password);
        }

        public String toString() {
            return "user=" + user;
        }
    }

    /**
     * Reuses the user and password fields, but here the password is the passphrase for the private
     * key file.
     */
    private static class PublicKeyAuthenticator extends PasswordAuthenticator {

        final File privateKey;

        public PublicKeyAuthenticator(String user, File privateKey, String password) {
            super(user, password);
            this.privateKey = privateKey;
        }

        public boolean authenticate(Connection connection)
            throws IOException {
            return connection.authenticateWithPublicKey(user, privateKey, password);
        }

        public String toString() {
            // Names the key file and user but not the passphrase, since this text ends up in
            // exception messages.
            return "key file=" + privateKey + ",user=" + user;
        }
    }
}
