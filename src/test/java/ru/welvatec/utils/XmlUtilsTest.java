/*
 * Tests the JAXB helpers in `XmlUtils` using `Doc` and its schema. Covered are round trips through
 * a string, a stream and a file in another code page; optional schema checking on read; validation
 * of objects; and the handling of external entities.
 */
package ru.welvatec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.UnmarshalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.welvatec.exceptions.SchemaValidationException;
import ru.welvatec.xml.Doc;

class XmlUtilsTest {

    private static InputStream utf8(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static InputStream xsd() {
        return utf8(Doc.XSD);
    }

    @Test
    void stringRoundTripKeepsCyrillicAndDate() throws Exception {
        // The 123 ms part must survive the round trip, so the date adaptor has to keep
        // milliseconds.
        Date when = new Date(1700000000123L);
        String xml = XmlUtils.obj2XmlString(new Doc("Иван Иванович", when));
        // A null schema stream means no schema check.
        Doc back = (Doc) XmlUtils.objFromXml(utf8(xml), null, Doc.class);
        assertEquals("Иван Иванович", back.name);
        assertEquals(when, back.when);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlUtils.obj2Xml(new Doc("Пётр", null), out);
        // Writing to a given stream and reading the returned stream must produce the same text.
        assertEquals(XmlUtils.inputStream2String(XmlUtils.obj2Xml(new Doc("Пётр", null)), "UTF-8"),
                out.toString(StandardCharsets.UTF_8));

        // An empty `when` element maps to null through the date adaptor.
        Doc empty = (Doc) XmlUtils.objFromXml(utf8("<doc><name>x</name><when></when></doc>"), null, Doc.class);
        assertNull(empty.when);
    }

    @Test
    void fileInCodePageReadsBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("doc.xml").toFile();
        // The file is first filled with text much longer than the new document. If the write did
        // not truncate the file, its old tail would remain and the ending check below would fail.
        Files.writeString(file.toPath(), "прежнее содержимое, которое длиннее нового документа ".repeat(10));
        assertTrue(XmlUtils.obj2Xml(new Doc("Иван", null), file, "windows-1251"));
        String text = XmlUtils.inputStream2String(new FileInputStream(file), "windows-1251");
        // The declaration names the requested encoding, and the bytes are decoded with it.
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"windows-1251\""), text);
        assertTrue(text.trim().endsWith("<name>Иван</name>\n</doc>"), text);
    }

    @Test
    void objFromXmlChecksSchemaOnlyWhenGiven() throws Exception {
        // An empty name breaks the schema's `minLength` of 1. Without a schema it still parses as
        // an empty string.
        String invalid = "<doc><name></name></doc>";
        assertEquals("", ((Doc) XmlUtils.objFromXml(utf8(invalid), null, Doc.class)).name);
        // When a schema is given, an invalid document fails as `UnmarshalException`.
        assertThrows(UnmarshalException.class, () -> XmlUtils.objFromXml(utf8(invalid), xsd(), Doc.class));
        assertEquals("Иван", ((Doc) XmlUtils.objFromXml(utf8("<doc><name>Иван</name></doc>"), xsd(), Doc.class)).name);
    }

    @Test
    void entityFromXmlValidates() throws Exception {
        assertEquals("Иван", XmlUtils.entityFromXml(utf8("<doc><name>Иван</name></doc>"), Doc.class, Doc.validator()).name);
        SchemaValidationException ex = assertThrows(SchemaValidationException.class,
                () -> XmlUtils.entityFromXml(utf8("<doc><name></name></doc>"), Doc.class, Doc.validator()));
        // The failure is wrapped in `SchemaValidationException`, whose message contains the
        // schema-check text.
        assertTrue(ex.getMessage().contains("Ошибка проверки схемы"));
    }

    @Test
    void entityFromXmlDoesNotExpandExternalEntity(@TempDir Path dir) throws Exception {
        Path secret = Files.writeString(dir.resolve("secret.txt"), "секрет");
        // The DOCTYPE declares an external entity that points to a local file. The name must come
        // back as "a" only, meaning the entity was not expanded and parsing did not fail.
        String xml = "<!DOCTYPE doc [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><doc><name>a&x;</name></doc>";
        Doc doc = XmlUtils.entityFromXml(utf8(xml), Doc.class, null);
        assertEquals("a", doc.name);
    }

    @Test
    void entityValidateChecksObject() throws Exception {
        // A valid object passes without an exception. An empty name is rejected.
        XmlUtils.entityValidate(Doc.class, new Doc("Иван", new Date()), Doc.validator());
        assertThrows(SchemaValidationException.class,
                () -> XmlUtils.entityValidate(Doc.class, new Doc("", null), Doc.validator()));
    }
}
