/*
 * Checked exception, from a message or a cause, that lets callers tell a missing resource from
 * other failures.
 */
package com.garlavo.android.common.exception;

/**
 * Thrown when a remote resource does not exist (HTTP 404).
 */
public class NotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }
}
