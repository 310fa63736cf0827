package com.brivedex.ssh;

/**
 * The connection to the SSH server cannot be established.
 */
public class SshConnectException extends SshException {

    /**
     * Subclass of SshException, so catching SshException also catches connect failures.
     */
    public SshConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
