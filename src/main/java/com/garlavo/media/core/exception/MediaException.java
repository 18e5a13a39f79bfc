/*
 * Checked exception for media failures, whose constructors pass the message and cause straight to
 * Exception.
 */
package com.garlavo.media.core.exception;

public class MediaException extends Exception {
    private static final long serialVersionUID = -3784967590841214593L;

    public MediaException() {

    }

    public MediaException(String detailMessage) {
        super(detailMessage);
    }

    public MediaException(Throwable throwable) {
        super(throwable);
    }

    public MediaException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
