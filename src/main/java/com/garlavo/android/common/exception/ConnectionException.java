/*
 * Checked exception, built from a message or a wrapped cause, that parse declares for an
 * unreachable resource.
 */
package com.garlavo.android.common.exception;

/**
 * Thrown when a remote resource cannot be reached or answers with an error status.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
