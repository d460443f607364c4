/*
 * Unchecked error with a message and cause, thrown by Exception.exception.
 */
package com.github.garlatra.launcher.exception;

public class Error extends java.lang.Error {

    public Error(final String message, final Throwable cause) {
        super(message, cause);
    }

}
