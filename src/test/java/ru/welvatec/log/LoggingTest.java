/*
 * Checks the parent links of the library's log4j markers. Filtering on a parent such as DAO, SQL,
 * HTTP or WEB then matches its child markers and nothing unrelated.
 */
package ru.welvatec.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.Marker;
import org.junit.jupiter.api.Test;

class LoggingTest {

    @Test
    void filterOnParentMatchesItsChildrenOnly() {
        // The SQL, QUERY, DAO_CREATE, DAO_UPDATE and DAO_DELETE markers all have DAO as an
        // ancestor. For QUERY this holds through SQL.
        for (Marker m : new Marker[] {Logging.SQL_MARKER, Logging.QUERY_MARKER, Logging.DAO_CREATE_MARKER,
                Logging.DAO_UPDATE_MARKER, Logging.DAO_DELETE_MARKER}) {
            assertTrue(m.isInstanceOf("DAO"), m.getName());
        }
        assertTrue(Logging.QUERY_MARKER.isInstanceOf("SQL"));
        assertTrue(Logging.SOAP_MARKER.isInstanceOf("HTTP"));
        assertTrue(Logging.REST_MARKER.isInstanceOf("WEB"));

        // The links go upward only. A parent is not an instance of its child, and sibling groups
        // do not match each other.
        assertFalse(Logging.DAO_MARKER.isInstanceOf("SQL"));
        assertFalse(Logging.DAO_CREATE_MARKER.isInstanceOf("SQL"));
        assertFalse(Logging.SOAP_MARKER.isInstanceOf("WEB"));
        assertFalse(Logging.REST_MARKER.isInstanceOf("HTTP"));
        assertFalse(Logging.JMS_MARKER.isInstanceOf("DAO"));
        assertFalse(Logging.HTTP_MARKER.isInstanceOf("DAO"));
    }
}
