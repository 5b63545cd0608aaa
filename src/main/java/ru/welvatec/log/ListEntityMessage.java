/*
 * Log4j message whose text is a formatted pattern followed by the XML of a whole list. Each
 * element is marshalled with JAXB into its own DOM, copied under one new root element named
 * rootElementName, and the combined document is serialized between "[[[" and "]]]". For example,
 * pattern "Loaded {}" with argument 2 and root "items" gives "Loaded 2 -- [[[", then XML with an
 * items root holding both elements, then "]]]".
 */
package ru.welvatec.log;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;
import org.apache.logging.log4j.message.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ListEntityMessage<T extends Serializable> 
                                                       implements Message {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();
    private FormattedMessage msg;
    private List<T> obj2Marshall;
    private String rootElementName;

    /**
     * The arguments may be null, which the shorter constructor passes.
     */
    public ListEntityMessage(String messagePattern, Object arguments[], 
   		 List<T> obj2Marshall, String rootElementName) {
        msg = new FormattedMessage(messagePattern, arguments);
        this.obj2Marshall = obj2Marshall;
        this.rootElementName = rootElementName;
    }

    public ListEntityMessage(String messagePattern, 
    		List<T> obj2Marshall, String rootElementName) {
        this(messagePattern, null, obj2Marshall, rootElementName);
    }

    @Override
    public String getFormattedMessage() {

        StringWriter res = new StringWriter();
        res.append(msg.getFormattedMessage()).append(" -- [[[");

        JAXBContext jaxbContext = null;
        Marshaller jaxbMarshaller = null;
        try {
        	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        	docFactory.setValidating(false);
        	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document topDocument = docBuilder.newDocument();
            Element rootElementOfTopDoc = null;
            // The JAXB context and marshaller come from the first element's runtime class and are
            // reused for every later element. With an empty list, no root element is created.
            for (T elem : obj2Marshall) {
            	if (jaxbContext == null) {
            		jaxbContext = JAXBContext.newInstance(elem.getClass());
            		jaxbMarshaller = jaxbContext.createMarshaller();
            	}
            	DOMResult elemDom = new DOMResult();
        		jaxbMarshaller.marshal(elem, elemDom);
        		// The DOMResult node is a document, and its first child is the marshalled element.
        		// That element is deep-copied so it can be moved.
        		Node copy =  elemDom.getNode().getFirstChild().cloneNode(true);
        		
        		if (rootElementOfTopDoc == null) {
        			// The new root takes the namespace of the first marshalled element.
        			String ns = copy.getNamespaceURI();
        			rootElementOfTopDoc = topDocument.createElementNS(ns, rootElementName);
        			topDocument.appendChild(rootElementOfTopDoc);
        		}
        		// Adoption is needed because DOM rejects appending a node owned by another
        		// document.
        		topDocument.adoptNode(copy);
        		rootElementOfTopDoc.appendChild(copy);
        	}
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(topDocument);
            StreamResult result =  new StreamResult(res);
            transformer.transform(source, result);
        } catch (Throwable ex) {
            LOGGER.catching(Level.ERROR, ex);
            res.append("ERROR:").append(ex.getMessage());
        }
        res.append("]]]");
        return res.toString();
        
    }

    /**
     * The format, parameters and throwable come from the wrapped pattern message alone, not from
     * the list.
     */
    @Override
    public String getFormat() {
    	return msg.getFormat();
    }

    @Override
    public Object[] getParameters() {
    	return msg.getParameters();
    }

    @Override
    public Throwable getThrowable() {
    	return msg.getThrowable();
    }
	
}
