package ru.welvatec.xml.adaptors;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * {@link XmlAdapter} для обработки полей типа dateTime (xsd).
 * В java соответствующий тип {@link Date}.
 */

public class XMLDateTimeAdaptorImpl extends XmlAdapter<String, Date> {

    @Override
    public Date unmarshal(String v) throws Exception {
        // An empty string maps to null rather than to a parse error.
        if (v == null || "".equals(v)) {
            return null;
        }
        return DatatypeConverter.parseDateTime(v).getTime();
    }

    /**
     *
     * @param v дата-время, которое надо представить в виде строки в соответствии с типом dateTime
     * @return дата-время в виде строки {@link String}
     */
    @Override
    public String marshal(Date v) throws Exception {
        if (v == null) {
            return null;
        }
        // The calendar uses the JVM default time zone, so the printed value carries the host's
        // local offset.
        Calendar cal = new GregorianCalendar();
        cal.setTime(v);
        return DatatypeConverter.printDateTime(cal);
    }
}
