/*
 * Helpers that get the calling class's name from a stack trace and look up an EJB by name in JNDI,
 * trying several name prefixes in turn.
 */
package ru.welvatec.utils;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;

import ru.welvatec.exceptions.PbRuntimeException;

public class PbClassUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Element 0 of the trace is this method, so element 1 is the class of its caller.
	 */
	public static String getCurrentClassName() {
		try {
			throw new RuntimeException();
		} catch (RuntimeException ex) {
			return ex.getStackTrace()[1].getClassName();
		}
	}

	/**
	 * Same lookup as lookupEjbOrNull, but a null result is logged and turned into
	 * PbRuntimeException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T lookupEjb(String name) {
		LOGGER.debug("Ищем EJB с именем '{}'", name);
		T ejb = lookupEjbOrNull(name);
		if (ejb == null) {
			LOGGER.error("Не удалось найти EJB с именем '{}'", name);
			throw new PbRuntimeException("Не удалось найти EJB с именем '" + name + "'");
        }
		return ejb;
	}
	
	/**
	 * Tries java:comp/env/ejb/local/, then java:module/, then java:comp/env/, and a hit in the
	 * first or third returns at once. A java:module hit is returned only if the java:comp/env
	 * lookup then fails, and null comes back when all three fail. If InitialContext cannot be
	 * created, the method throws instead of returning null.
	 */
	@SuppressWarnings("unchecked")
    public static <T> T lookupEjbOrNull(String name) {
        T ejb = null;
        Context initContext;
        try {
            initContext = new InitialContext();
        } catch (NamingException e) {
            LOGGER.error(new FormattedMessage("Не удалось найти EJB с именем '{}'", name), e);
            throw new PbRuntimeException("Не удалось найти EJB с именем '" + name + "'", e);
        }
        try {
            ejb = (T) initContext.lookup("java:comp/env/ejb/local/" + name);
            LOGGER.debug("...найден в java:comp/env/ejb/local/");
            return ejb;
        } catch (NamingException e) {
            //пробуем ещё
            try {
                ejb = (T) initContext.lookup("java:module/" + name);
                LOGGER.debug("...найден в java:module/");
            } catch (NamingException e1) {
            }
            try {
                ejb = (T) initContext.lookup("java:comp/env/" + name);
                LOGGER.debug("...найден в java:comp/env/");
                return ejb;
            } catch (NamingException e1) {
                LOGGER.catching(Level.DEBUG, e1);
            }
        }
        return ejb;
    }
	
}
