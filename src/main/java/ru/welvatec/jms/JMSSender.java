/*
 * Sends one message per call to a JMS queue. Each sendJMS call looks up the connection factory and
 * queue through JNDI, opens a connection, session and sender, and fills a text or object message.
 * It then sends the message, commits if the session is transacted, and closes everything. The JNDI
 * context is either supplied or built on the first send from the factory class and provider URL,
 * then reused. The per-send objects live in instance fields, so one instance carries state from
 * call to call.
 */
package ru.welvatec.jms;

import jakarta.jms.JMSException;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Queue;
import jakarta.jms.QueueConnection;
import jakarta.jms.QueueConnectionFactory;
import jakarta.jms.QueueSender;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.welvatec.exceptions.QueueInitException;
import ru.welvatec.jms.Entity.JMSData;

public class JMSSender {

	private static final Logger LOGGER = LogManager.getLogger();

	private String jndiFactory;

	private String jmsFactory;
	private String jmsURL;
	private String queueName;

	private QueueConnectionFactory qFactory;
	private QueueConnection qConnection;
	private QueueSession qSession;
	private QueueSender qSender;
	private Queue queue;
	private ObjectMessage msg;
	private TextMessage msgTxt;
	private InitialContext ctx;

	private Boolean transactionMode;

	public JMSSender(String jndiFactory, String jmsFactory, String QueueName, String jmsURL) {
		this.jndiFactory = jndiFactory;
		this.jmsFactory = jmsFactory;
		queueName = QueueName;
		this.jmsURL = jmsURL;
	}

	public JMSSender(String jmsFactory, String QueueName, InitialContext ctx) {
		this.jmsFactory = jmsFactory;
		queueName = QueueName;
		this.ctx = ctx;
	}

	/**
	 * Defaults to a transacted session.
	 */
	public void sendJMS(Object jmsMsg) {
		sendJMS(jmsMsg, true);
	}

	/**
	 * A String goes out as a TextMessage. Anything else is cast to Serializable, so other objects
	 * throw ClassCastException. Naming and JMS failures are rethrown wrapped in RuntimeException.
	 */
	public void sendJMS(Object jmsMsg, Boolean transacted) {
		try {
			initJMS(jmsMsg, transacted);
			if (jmsMsg instanceof String) {
				msgTxt.setText((String) jmsMsg);
				qSender.send(msgTxt);
			} else {
				msg.setObject((Serializable) jmsMsg);
				qSender.send(msg);
			}
			close();
		} catch (NamingException e) {
			throw new RuntimeException(e);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} finally {
			// после ошибки соединение закрывается вместе с сессией и отправителем, транзакция откатывается;
			// после успешной отправки оно уже закрыто, и повторное закрытие ничего не делает
			if (qConnection != null) {
				try {
					qConnection.close();
				} catch (JMSException e) {
					LOGGER.catching(e);
				}
			}
		}
	}

	private void initJMS(Object jmsMsg, Boolean transacted) throws NamingException, JMSException {
		// The context is built only once, so later changes to jndiFactory or jmsURL have no
		// effect.
		if (ctx == null) {
			Hashtable env = new Hashtable();
			env.put(InitialContext.INITIAL_CONTEXT_FACTORY, jndiFactory);
			env.put(InitialContext.PROVIDER_URL, jmsURL);
			ctx = new InitialContext(env);
		}
		transactionMode = transacted;
		qFactory = (QueueConnectionFactory) ctx.lookup(jmsFactory);
		qConnection = qFactory.createQueueConnection();
		qSession = qConnection.createQueueSession(transactionMode, Session.AUTO_ACKNOWLEDGE);
		queue = (Queue) ctx.lookup(queueName);
		qSender = qSession.createSender(queue);
		// Uses the same instanceof test as sendJMS, so the field that sendJMS fills is the one
		// created here.
		if (jmsMsg instanceof String) {
			msgTxt = qSession.createTextMessage();
		} else {
			msg = qSession.createObjectMessage();
		}
		qConnection.start();

	}

	/**
	 * Commits before closing, and only when a transacted session was requested and the session
	 * reports it. The sender, session and connection are closed in that order.
	 */
	private void close() throws JMSException {
		if ((transactionMode) && (qSession.getTransacted())) {
			qSession.commit();
		}
		qSender.close();
		qSession.close();
		qConnection.close();
	}

	/**
	 * Uses the default InitialContext with no environment. Only a NamingException from creating
	 * that context reaches this catch. Lookup failures inside sendJMS arrive already wrapped in
	 * RuntimeException.
	 */
	public static void sendToQueue(String JMS_FACTORY_START, String QUEUE_NAME_START, JMSData jmsData) throws QueueInitException {
		try {
			InitialContext ic = new InitialContext();
			JMSSender jmsSender = new JMSSender(JMS_FACTORY_START, QUEUE_NAME_START, ic);
			jmsSender.sendJMS(jmsData, true);
		} catch (NamingException ex) { 
			LOGGER.catching(Level.FATAL, ex);
			throw new QueueInitException("Ошибка инициализации очереди сообщений: " + ex.getMessage(), ex);
		}
	}
}
