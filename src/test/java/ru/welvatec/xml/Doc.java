/*
 * Small JAXB-mapped test type, `doc`, with a name and an optional date, together with its schema.
 * The schema is kept as a string and is turned into a new `Validator` on each call to
 * `validator()`. The tests use it both to marshal and unmarshal and to check documents against the
 * schema.
 */
package ru.welvatec.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import ru.welvatec.xml.adaptors.XMLDateTimeAdaptorImpl;

/**
 * Небольшой JAXB класс для тестов и схема, которой он соответствует (name не пустое).
 * Имя корневого элемента JAXB берёт по умолчанию: doc.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Doc implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The schema has no target namespace. It allows a `doc` with a required, non-empty `name` and
     * an optional `xs:dateTime` `when`, in that order.
     */
    public static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='doc'><xs:complexType><xs:sequence>"
            + "<xs:element name='name'><xs:simpleType><xs:restriction base='xs:string'>"
            + "<xs:minLength value='1'/></xs:restriction></xs:simpleType></xs:element>"
            + "<xs:element name='when' type='xs:dateTime' minOccurs='0'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    /**
     * Field access means JAXB reads and writes these public fields directly. A null field produces
     * no element.
     */
    public String name;

    /**
     * The adaptor converts between `Date` and the XML date-time text. Empty text becomes null.
     */
    @XmlJavaTypeAdapter(XMLDateTimeAdaptorImpl.class)
    public Date when;

    /**
     * JAXB needs the no-argument constructor to create instances while unmarshalling.
     */
    public Doc() {
    }

    public Doc(String name, Date when) {
        this.name = name;
        this.when = when;
    }

    /**
     * Builds a new schema and validator from `XSD` on every call.
     */
    public static Validator validator() throws Exception {
        return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(XSD))).newValidator();
    }
}
