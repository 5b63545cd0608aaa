/*
 * Checked exception for failures while preparing a JMS send.
 */
package ru.welvatec.exceptions;

public class QueueInitException extends PbException {

    public QueueInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
