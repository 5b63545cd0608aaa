/*
 * Tests how `PbRuntimeException.checkAndThrowUp` walks a cause chain and rethrows only when the
 * innermost cause is a `PbRuntimeException`.
 */
package ru.welvatec.exceptions;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PbRuntimeExceptionTest {

    @Test
    void rethrowsOnlyExactClassAtBottomOfChain() {
        PbRuntimeException root = new PbRuntimeException("корень");
        Exception chain = new Exception("верх", new IllegalStateException(root));
        // The root sits two levels below the top. The same instance must come back, not a copy or
        // a wrapper.
        assertSame(root, assertThrows(PbRuntimeException.class, () -> PbRuntimeException.checkAndThrowUp(chain)));

        // An anonymous subclass is not the exact class, so the chain is left alone.
        PbRuntimeException sub = new PbRuntimeException("наследник") {
        };
        assertDoesNotThrow(() -> PbRuntimeException.checkAndThrowUp(new Exception(sub)));
        // This one has its own cause, so it is not at the bottom of the chain and is not rethrown.
        assertDoesNotThrow(() -> PbRuntimeException.checkAndThrowUp(new Exception(new PbRuntimeException("не внизу", new Exception()))));
    }
}
