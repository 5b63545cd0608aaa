package ru.welvatec.log;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * Markers form a hierarchy, and a filter on a parent also matches its children. For example, a DAO
 * filter accepts SQL, SQL_QUERY and the DAO_CREATE, DAO_UPDATE and DAO_DELETE events.
 */
public class Logging {
    /**
     * Маркер DAO.
     */
    public static final Marker DAO_MARKER;
    /**
     * Маркер SQL.
     * SQL_MARKER наследует маркер {@link #DAO_MARKER}.
     */
    public static final Marker SQL_MARKER;
    /**
     * Маркер SQL запросов.
     * QUERY_MARKER наследует маркер {@link #SQL_MARKER}.
     */
    public static final Marker QUERY_MARKER;
    /**
     * Маркер операции DAO "CREATE".
     * DAO_CREATE_MARKER наследует маркер {@link #DAO_MARKER}.
     */
    public static final Marker DAO_CREATE_MARKER;
    /**
     * Маркер операции DAO "UPDATE".
     * DAO_UPDATE_MARKER наследует маркер {@link #DAO_MARKER}.
     */
    public static final Marker DAO_UPDATE_MARKER;
    /**
     * Маркер операции DAO "DELETE".
     * DAO_DELETE_MARKER наследует маркер {@link #DAO_MARKER}.
     */
    public static final Marker DAO_DELETE_MARKER; 
    
    /**
     * Маркер HTTP взаимодействия.
     */
    public static final Marker HTTP_MARKER;
    /**
     * Маркер HTTP SOAP взаимодействия.
     * SOAP_MARKER наследует маркер {@link #HTTP_MARKER}.
     */
    public static final Marker SOAP_MARKER;
    /**
     * Маркер WEB взаимодействия.
     */
    public static final Marker WEB_MARKER;
    /**
     * Маркер WEB REST взаимодействия.
     * REST_MARKER наследует маркер {@link #WEB_MARKER}.
     */
    public static final Marker REST_MARKER;

    /**
     * Маркер JMS взаимодействия.
     */
    public static final Marker JMS_MARKER;

    static {
    	DAO_MARKER = MarkerManager.getMarker("DAO");
    	// MarkerManager returns one shared marker per name, and setParents replaces that marker's
    	// parents. Other code using the same names gets these same objects.
    	SQL_MARKER = MarkerManager.getMarker("SQL").setParents(DAO_MARKER);
    	QUERY_MARKER = MarkerManager.getMarker("SQL_QUERY").setParents(SQL_MARKER);
    	DAO_CREATE_MARKER = MarkerManager.getMarker("DAO_CREATE").setParents(DAO_MARKER);
    	DAO_UPDATE_MARKER = MarkerManager.getMarker("DAO_UPDATE").setParents(DAO_MARKER);
    	DAO_DELETE_MARKER = MarkerManager.getMarker("DAO_DELETE").setParents(DAO_MARKER);
    	
       	// HTTP, WEB and JMS are separate roots, so a WEB filter does not match SOAP events, nor an
       	// HTTP filter REST events.
       	HTTP_MARKER = MarkerManager.getMarker("HTTP");  
    	SOAP_MARKER = MarkerManager.getMarker("SOAP").setParents(HTTP_MARKER);
       	WEB_MARKER = MarkerManager.getMarker("WEB");
       	REST_MARKER = MarkerManager.getMarker("WEB_REST").setParents(WEB_MARKER);
		
       	JMS_MARKER = MarkerManager.getMarker("JMS");

    }

}
