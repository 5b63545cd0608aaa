/*
 * Tests the EJB lookup helpers against an in-memory simple-jndi namespace. The namespace is filled
 * before each test and reset after it. A bean bound under either prefix must be found by its short
 * name alone.
 */
package ru.welvatec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.welvatec.exceptions.PbRuntimeException;

class PbClassUtilsTest {

    @BeforeEach
    void serverNaming() throws Exception {
        System.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        // The shared namespace makes the bindings here visible to the contexts that `PbClassUtils`
        // opens.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        InitialContext ctx = new InitialContext();
        // One bean sits under the `java:comp/env/ejb/local/` prefix and the other under
        // `java:module/`. The lookup must try both.
        ctx.rebind("java:comp/env/ejb/local/LocalBean", "локальный");
        ctx.rebind("java:module/ModuleBean", "модульный");
    }

    @AfterEach
    void clearNaming() {
        System.clearProperty(InitialContext.INITIAL_CONTEXT_FACTORY);
        System.clearProperty("org.osjava.sj.jndi.shared");
    }

    @Test
    void findsBeanInEachPlace() {
        assertEquals("локальный", PbClassUtils.lookupEjb("LocalBean"));
        assertEquals("модульный", PbClassUtils.lookupEjb("ModuleBean"));
        // Returns the class of the calling code, here the test class.
        assertEquals(PbClassUtilsTest.class.getName(), PbClassUtils.getCurrentClassName());
    }

    @Test
    void unknownNameFails() {
        // For an unbound name, the `OrNull` variant returns null and `lookupEjb` throws
        // `PbRuntimeException`.
        assertNull(PbClassUtils.lookupEjbOrNull("NoBean"));
        assertThrows(PbRuntimeException.class, () -> PbClassUtils.lookupEjb("NoBean"));
    }
}
