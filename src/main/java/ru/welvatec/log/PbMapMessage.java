/*
 * Formatted log message that appends a set of key/value pairs after the pattern text. For example,
 * pattern "Saved" with with("id","5") and with("n",null) gives "Saved -- {", then "  {id='5'  }"
 * and "  {n=null  }" on separate lines, then "}". Pairs follow HashMap iteration order.
 */
package ru.welvatec.log;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.message.FormattedMessage;

@SuppressWarnings("unused")
public class PbMapMessage extends FormattedMessage{

	private static final long serialVersionUID = 1L;

    private Map<String, String> map;

    public PbMapMessage(String messagePattern, Object[] arguments) {
    	super(messagePattern, arguments);
    	map = new HashMap<>();
    }

    public PbMapMessage(String messagePattern) {
    	super(messagePattern, new Object[0]);
    	map = new HashMap<>();
    }

    /**
     * Keeps the given map itself, so with() writes into the caller's map. A null map makes
     * formatting and with() throw.
     */
    public PbMapMessage(String messagePattern, Object[] arguments, 
    		Map<String, String> map) {
    	super(messagePattern, arguments);
    	this.map = map;
    }

    @Override
    public String getFormattedMessage() {
    	StringBuilder res = new StringBuilder(super.getFormattedMessage());
    	res.append(" -- {\n");
		for (Map.Entry<String, String> elem: map.entrySet()) {
	    	res.append("  {").append(elem.getKey()).append("=");
	    	if (elem.getValue() == null) {
	    		res.append("null");
	    	} else {
	    		res.append("'").append(elem.getValue()).append("'");
	    	}
			res.append("  }\n");
		}
		res.append("}");
		return res.toString();
    }

    public PbMapMessage with(String key, String value) {
    	this.map.put(key, value); 
    	return this;
    }
}
