/*
 * Checked base exception of the library: the subtypes below pass their message and cause straight
 * to it.
 */
package ru.welvatec.exceptions;

public class PbException extends Exception {

    public PbException(String message, Throwable cause) {
        super(message, cause);
    }

    public PbException() {
    }

    public PbException(Throwable cause) {
        super(cause);
    }

    public PbException(String message) {
        super(message);
    }
}
