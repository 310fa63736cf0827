package com.brivedex.ssh;

/**
 * Authentication with the SSH server failed.
 */
public class SshAuthException extends SshException {

    public SshAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * No underlying cause, so getCause() returns null.
     */
    public SshAuthException(String message) {
        super(message, null);
    }
}
