/*
 * Checks that `XmlMessage` appends the object, pretty-printed as XML, after the pattern inside
 * `[[[ ]]]`.
 */
package ru.welvatec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.welvatec.xml.Doc;

class XmlMessageTest {

    @Test
    void appendsObjectAsXml() {
        String text = new XmlMessage("ответ {}", new Object[] {7}, new Doc("Иван", null)).getFormattedMessage();
        assertTrue(text.startsWith("ответ 7 -- \n[[[<?xml"), text);
        // The marshalled output is indented by four spaces per level.
        assertTrue(text.contains("<doc>\n    <name>Иван</name>\n</doc>"), text);
        assertTrue(text.endsWith("]]]"), text);
    }

    @Test
    void nullObjectIsPrintedAsNull() {
        // A null object prints as the word `null` inside the brackets, and no XML is produced.
        assertEquals("пусто -- \n[[[null]]]", new XmlMessage("пусто", null).getFormattedMessage());
    }
}
