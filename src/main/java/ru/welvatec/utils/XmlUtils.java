/*
 * Converts between JAXB-bound objects and XML. It can read XML from a stream, with or without
 * schema checks, validate an object already in memory against a schema, and write objects to a
 * stream, a string or a locked file. Every write path ends in the three-argument stream
 * marshaller. That method sets the encoding and indented output and turns JAXB failures into
 * PbRuntimeException. Each method builds its own JAXBContext, so calls share no state except the
 * logger.
 */
package ru.welvatec.utils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.util.JAXBSource;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;
import org.xml.sax.SAXException;

import ru.welvatec.exceptions.PbRuntimeException;
import ru.welvatec.exceptions.SchemaValidationException;

public class XmlUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds one context from all the given classes, so the root element may be any of them. When
     * xsd is present, the schema is attached to the unmarshaller, and violations are thrown from
     * unmarshal itself rather than checked afterwards.
     */
    public static Object objFromXml(InputStream is, InputStream xsd, Class... classesToBeBound)
            throws JAXBException, SAXException {
        JAXBContext jaxbContext = JAXBContext.newInstance(classesToBeBound);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

        if (xsd != null) {
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            jaxbUnmarshaller.setSchema(sf.newSchema(new StreamSource(xsd)));
        }

        return jaxbUnmarshaller.unmarshal(is);
    }

    public static <T> T entityFromXml(InputStream is, Class<T> clazz, Validator validator)
            throws JAXBException, SAXException, XMLStreamException, SchemaValidationException {
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        XMLInputFactory xmlReaderFact = XMLInputFactory.newInstance();
        // внешние сущности во входном документе не разрешаются
        xmlReaderFact.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlReader = xmlReaderFact.createXMLStreamReader(is);
        JAXBElement<T> jaxbEl = jaxbUnmarshaller.unmarshal(xmlReader, clazz);
        // An empty result or an xsi:nil root gives null, and validation is then skipped.
        T resEntity = (jaxbEl != null && !jaxbEl.isNil()) ? jaxbEl.getValue() : null;
        if (resEntity != null && validator != null) {
            try {
                // JAXBSource replays the element as SAX events, so the validator sees the document
                // as JAXB would write it back.
                validator.validate(new JAXBSource(jaxbContext, jaxbEl));
            } catch (IOException | SAXException ex) {
                throw new SchemaValidationException("Ошибка проверки схемы документа", ex);
            }
        }
        return resEntity;
    }

    /**
     * Checks an in-memory object against a schema by wrapping it in a JAXBElement and streaming
     * that through the validator. I/O and SAX errors both become SchemaValidationException.
     */
    public static <T> void entityValidate(Class<T> clazz, T entity, Validator validator)
            throws JAXBException, SchemaValidationException {
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        // The annotation is read from the runtime class of entity. Without an explicit name it holds
        // "##default", and the name is then the one JAXB itself gives the root element.
        XmlRootElement ann = entity.getClass().getAnnotation(XmlRootElement.class);
        if (ann == null) {
            throw new RuntimeException("Класс " + clazz.getName() + " должен быть аннотирован @XmlRootElement");
        }
        String name = ann.name();
        if (name == null || "".equals(name) || "##default".equals(name)) {
            name = jaxbContext.createJAXBIntrospector().getElementName(entity).getLocalPart();
        }
        // The QName has an empty namespace and only the local name resolved above.
        JAXBElement<T> jaxbEl = new JAXBElement<>(new QName("", name), clazz, entity);
        try {
            validator.validate(new JAXBSource(jaxbContext, jaxbEl));
        } catch (IOException | SAXException ex) {
            throw new SchemaValidationException("Ошибка проверки схемы документа", ex);
        }
    }

    /**
     * Сериализует объект в XML и представляет результат сериализации в виде {@link InputStream}.
     *
     * @param obj2Marshall сериализуемый объект
     * @return сериализованный XML документ
     */

    public static InputStream obj2Xml(Serializable obj2Marshall) {
        ByteArrayOutputStream to = new ByteArrayOutputStream();
        obj2Xml(obj2Marshall, to);
        return new ByteArrayInputStream(to.toByteArray());
    }

    /**
     * Encodes and decodes with the same charset, so the bytes written match the string returned.
     * If decoding fails, the error is logged and an empty string comes back.
     */
    public static String obj2XmlString(Serializable obj2Marshall) {
        ByteArrayOutputStream to = new ByteArrayOutputStream();
        String codePage = "UTF-8";
        obj2Xml(obj2Marshall, to, codePage);
        String result = "";
        try {
            result = to.toString(codePage);
        } catch (UnsupportedEncodingException ex) {
            LOGGER.catching(Level.ERROR, ex);
        }
        return result;
    }

    /**
     * Holds an exclusive lock on the whole file while writing. channel.lock() blocks until that
     * lock is granted. I/O failures return false instead of throwing, but marshalling errors still
     * escape as PbRuntimeException. Closing the RandomAccessFile at the end of the try closes the
     * channel and releases the lock.
     */
    public static boolean obj2Xml(Serializable obj2Marshall, File to, String codePage) {
        try (RandomAccessFile file = new RandomAccessFile(to, "rw")) {
            FileChannel channel = file.getChannel();
            FileLock lock = channel.lock();
            if (lock == null || !lock.isValid()) {
                LOGGER.debug("::obj2Xml:: не удалось захватить файл '{}'", to.toString());
                return false;
            }
            // прежнее содержимое файла отбрасывается
            channel.truncate(0);
            // The stream writes through the channel at its current position, which is zero after
            // the truncate.
            OutputStream os = Channels.newOutputStream(channel);
            obj2Xml(obj2Marshall, os, codePage);
            return true;
        } catch (IOException ex) {
            LOGGER.debug(new FormattedMessage("::obj2Xml:: не удалось захватить файл '{}'", to.toString()), ex);
            return false;
        }
    }

    /**
     * Сериализует объект в XML и записывает его в заданный {@link OutputStream}
     *
     * @param obj2Marshall    сериализуемый объект
     * @param to              {@link OutputStream}, в который будет записан результат сериализации
     */
    public static void obj2Xml(Serializable obj2Marshall, OutputStream to) {
        obj2Xml(obj2Marshall, to, "UTF-8");
    }

    /**
     * codePage sets both the encoding declared in the XML header and the byte encoding of the
     * output.
     */
    public static void obj2Xml(Serializable obj2Marshall, OutputStream to, String codePage) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(obj2Marshall.getClass());

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, codePage);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(obj2Marshall, to);
        } catch (JAXBException ex) {
            LOGGER.catching(ex);
            String mess = ex.getMessage();
            // A JAXBException may carry no message of its own, with the useful text on the linked
            // exception. That text is taken so the runtime exception has a readable message.
            if (mess == null && ex.getLinkedException() != null) {
                mess = ex.getLinkedException().getMessage();
            }
            throw new PbRuntimeException(mess, ex);
        }
    }

    /**
     * Copies the stream byte by byte into memory and decodes it in one pass at the end, so
     * multibyte characters are never split. Closing the buffered wrapper also closes the given
     * stream. An unknown charset raises UnsupportedEncodingException, which is an IOException.
     */
    public static String inputStream2String(InputStream inputStream, String charset) throws IOException {
        try (
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            for (int result = bis.read(); result != -1; result = bis.read()) {
                buf.write(result);
            }
            return buf.toString(charset);
        }
    }
}
