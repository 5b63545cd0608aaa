/*
 * Formatted log message that appends the JAXB XML of one object, indented, between "[[[" and "]]]"
 * after the pattern text. A null object is written as "null".
 */
package ru.welvatec.log;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;

@SuppressWarnings("unused")
public class XmlMessage extends FormattedMessage {

	private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger();
    Object obj2Marshall;
 
    /**
     * @param obj2Marshall объект для маршалинга в XML
     */
    public XmlMessage(String messagePattern, Object[] arguments, 
    		Serializable obj2Marshall) {
        super(messagePattern, arguments);
        this.obj2Marshall = obj2Marshall;
    }
    
    public XmlMessage(String messagePattern, Serializable obj2Marshall) {
        super(messagePattern, new Object[0]);
        this.obj2Marshall = obj2Marshall;
    }




	@Override
	public String getFormattedMessage() {

		StringWriter res = new StringWriter();
		res.append(super.getFormattedMessage()).append(" -- \n[[[");

        if (obj2Marshall == null) {
        	res.append("null");
        } else {
        	try {
        		// A new JAXB context is built from the runtime class on every call to
        		// getFormattedMessage.
        		JAXBContext jaxbContext = JAXBContext.newInstance(obj2Marshall.getClass());
        		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        		// The marshaller writes straight into the message text.
        		jaxbMarshaller.marshal(obj2Marshall, res);
        	} catch (JAXBException ex) {
        		LOGGER.catching(ex);
        	}
        }

		res.append("]]]");
		return res.toString();
	}

	@Override
	public String getFormat() {
		return super.getFormat();
	}

	@Override
	public Object[] getParameters() {
		return super.getParameters();
	}
}
