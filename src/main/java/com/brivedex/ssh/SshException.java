package com.brivedex.ssh;

/**
 * An SSH communication error.
 */
public class SshException extends Exception {

    /**
     * Checked; the cause may be null, as SshAuthException passes.
     */
    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
