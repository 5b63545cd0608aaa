/*
 * Exception for a failed HTTP exchange that can carry the Apache HttpClient status line of the
 * response.
 */
package ru.welvatec.exceptions;

import org.apache.http.StatusLine;

public class HttpExchangeException extends PbException {
    StatusLine status;

	public HttpExchangeException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpExchangeException() {
    }

    public HttpExchangeException(Throwable cause) {
        super(cause);
    }

    public HttpExchangeException(String message) {
        super(message);
    }

    /**
     * Only this constructor sets status, so getStatus returns null for any exception built by the
     * others. The status must be non-null, because the message reads its reason phrase.
     */
    public HttpExchangeException(StatusLine status) {
        super("Ошибка отправки запроса " + status + " -- " + status.getReasonPhrase());
        this.status = status;
    }

    public StatusLine getStatus() {
        return status;
    }
    
    
}
