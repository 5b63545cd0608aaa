/*
 * Checks the text of `PbMapMessage`: the formatted pattern, then each field on its own line.
 */
package ru.welvatec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

class PbMapMessageTest {

    @Test
    void formatsPatternThenFieldsWithNullUnquoted() {
        PbMapMessage msg = new PbMapMessage("файл {}", new Object[] {"a.dbf"}, new LinkedHashMap<>())
                .with("a", "1").with("b", null).with("a", "2");
        // Setting a twice replaces its value but keeps its first position in the `LinkedHashMap`.
        // A null value prints as `null` without quotes.
        assertEquals("файл a.dbf -- {\n  {a='2'  }\n  {b=null  }\n}", msg.getFormattedMessage());
    }
}
