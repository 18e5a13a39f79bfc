/*
 * A mutable holder for one error, either a plain message or a Throwable with its message. Each set
 * call replaces both fields.
 */
package com.garlavo.media.core.assist;

public class ErrorBuilder {
    private CharSequence mMessage;
    private Throwable mCause;

    public ErrorBuilder set(CharSequence message) {
        mMessage = message;
        mCause = null;
        return this;
    }

    public ErrorBuilder set(Throwable cause) {
        mMessage = cause.getMessage();
        mCause = cause;
        return this;
    }

    public CharSequence getMessage() {
        return mMessage;
    }

    public Throwable getCause() {
        return mCause;
    }
}
