/*
 * Checked exception for XML that fails its schema check.
 */
package ru.welvatec.exceptions;

public class SchemaValidationException extends PbException {

    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
