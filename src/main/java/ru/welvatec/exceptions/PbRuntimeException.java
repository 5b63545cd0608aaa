/*
 * Unchecked application exception, with a helper that looks past wrapper exceptions to an
 * underlying one of this type.
 */
package ru.welvatec.exceptions;

public class PbRuntimeException extends RuntimeException {
    
    /**
     * Walks to the deepest cause and rethrows it only if its class is exactly PbRuntimeException,
     * so subclasses do not match. Otherwise the method returns normally.
     */
    public static void checkAndThrowUp(Throwable ex) throws PbRuntimeException{
        Throwable ce = ex;
        while (ce.getCause() != null) ce = ce.getCause();
        if ((ce != null) && (ce.getClass().equals(PbRuntimeException.class))){
            throw (PbRuntimeException)ce;
        }
    }
    
	public PbRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public PbRuntimeException(String message) {
        super(message);
    }


}
