/*
 * Checked exception that wraps JSON, XML, reflection and conversion failures as its cause.
 */
package com.garlavo.android.common.exception;

/**
 * Thrown when data cannot be parsed into its bean.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
