/*
 * Serializable carrier for a queued request: its id, content, and the factory and queue names for
 * error handling. Lombok generates the no-arg constructor, getters and setters.
 */
package ru.welvatec.jms.Entity;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class JMSData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long idpbdocrequest;
	/**
	 * Declared as Object, so Java serialization of the whole JMSData fails unless the content is
	 * serializable too.
	 */
	private Object requestContent;
	/**
	 * Defaults to empty when built with the no-arg constructor.
	 */
	private String errorQueueName = "";
	private String errorFactoryName = "";

	public JMSData(Long idpbdocrequest, Object requestContent, String errorFactoryName, String errorQueueName) {
		this.idpbdocrequest = idpbdocrequest;
		this.requestContent = requestContent;
		this.errorFactoryName = errorFactoryName;
		this.errorQueueName = errorQueueName;
	}
}
