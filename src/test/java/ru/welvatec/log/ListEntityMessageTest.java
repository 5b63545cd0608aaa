/*
 * Checks the text that `ListEntityMessage` builds: the formatted pattern, then ` -- ` and the list
 * marshalled as XML inside `[[[ ]]]`.
 */
package ru.welvatec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.welvatec.xml.Doc;

class ListEntityMessageTest {

    @Test
    void wrapsObjectsUnderNamedRoot() {
        String text = new ListEntityMessage<>("записи {}", new Object[] {2},
                List.of(new Doc("Иван", null), new Doc("Пётр", null)), "docs").getFormattedMessage();
        // `{}` takes the argument 2. The XML declaration follows the brackets directly.
        assertTrue(text.startsWith("записи 2 -- [[[<?xml"), text);
        // Each `Doc` becomes a `doc` element under the root name passed in. The null `when`
        // produces no element.
        assertTrue(text.endsWith("<docs><doc><name>Иван</name></doc><doc><name>Пётр</name></doc></docs>]]]"), text);
    }

    @Test
    void emptyListGivesNoRoot() {
        String text = new ListEntityMessage<Doc>("нет", List.of(), "docs").getFormattedMessage();
        assertTrue(text.startsWith("нет -- [[["), text);
        // With an empty list, no root element named docs appears anywhere in the text.
        assertEquals(-1, text.indexOf("docs"), text);
    }
}
