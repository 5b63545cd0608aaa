/*
 * Tests `JMSSender` against an in-memory ActiveMQ broker that is started once for the class.
 * Messages are sent through a named-factory JNDI context or through the default `InitialContext`,
 * which simple-jndi backs with an in-memory store. Each send is read back by a separate consumer.
 * The naming system properties set by some tests are cleared after each test so that they do not
 * leak into later ones.
 */
package ru.welvatec.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.welvatec.exceptions.QueueInitException;
import ru.welvatec.jms.Entity.JMSData;

class JMSSenderTest {

    /**
     * The vm transport connects inside the JVM. `broker.persistent=false` keeps any broker it
     * starts out of the disk store.
     */
    private static final String URL = "vm://localhost?broker.persistent=false";
    private static BrokerService broker;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * `System` properties are global to the JVM. Without this cleanup the memory context factory
     * would stay in force for tests that expect the ActiveMQ JNDI factory.
     */
    @AfterEach
    void clearNaming() {
        System.clearProperty(InitialContext.INITIAL_CONTEXT_FACTORY);
        System.clearProperty("org.osjava.sj.jndi.shared");
    }

    private static Message receive(String queue) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(URL);
        // ActiveMQ refuses to deserialize `ObjectMessage` payloads from untrusted packages.
        // `ArrayList` comes from java.util and `JMSData` from ru.welvatec.
        factory.setTrustedPackages(List.of("ru.welvatec", "java.lang", "java.util"));
        try (Connection con = factory.createConnection()) {
            con.start();
            Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
            // Waits up to 5000 ms and returns null if nothing arrives. The try block closes the
            // connection after the receive.
            return consumer.receive(5000);
        }
    }

    @Test
    void sendsTextAndObjectThroughJndiFactory() throws Exception {
        // The ActiveMQ JNDI context creates a queue for any name under the `dynamicQueues/`
        // prefix. This one resolves to queue job5.
        JMSSender sender = new JMSSender("org.apache.activemq.jndi.ActiveMQInitialContextFactory",
                "ConnectionFactory", "dynamicQueues/job5", URL);
        sender.sendJMS("привет");
        assertEquals("привет", ((TextMessage) receive("job5")).getText());

        ArrayList<String> list = new ArrayList<>(List.of("a", "б"));
        // The `ArrayList` is `Serializable`, so it travels as an `ObjectMessage` and comes back
        // equal.
        sender.sendJMS(list, false);
        assertEquals(list, ((ObjectMessage) receive("job5")).getObject());
    }

    @Test
    void failedSendClosesConnection() throws Exception {
        // `noSuchQueue` has no `dynamicQueues/` prefix, so the destination lookup fails and the
        // send throws.
        JMSSender sender = new JMSSender("org.apache.activemq.jndi.ActiveMQInitialContextFactory",
                "ConnectionFactory", "noSuchQueue", URL);
        assertThrows(RuntimeException.class, () -> sender.sendJMS("привет"));
        // No client may remain on the broker. This means the connection opened before the failure
        // was closed.
        assertEquals(0, broker.getBroker().getClients().length);
    }

    @Test
    void sendToQueueSendsJmsDataThroughDefaultContext() throws Exception {
        // `shared=true` makes every new `InitialContext` use one in-memory namespace. The bindings
        // made here are then visible to the context that `sendToQueue` creates for itself.
        System.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        InitialContext ctx = new InitialContext();
        ctx.rebind("jmsFactory", new ActiveMQConnectionFactory(URL));
        ctx.rebind("jmsQueue", new ActiveMQQueue("job6"));

        // The factory and the queue are looked up by their bound names. The whole `JMSData` must
        // arrive as the object payload with all four fields intact.
        JMSSender.sendToQueue("jmsFactory", "jmsQueue", new JMSData(42L, "запрос", "errFactory", "errQueue"));

        JMSData data = (JMSData) ((ObjectMessage) receive("job6")).getObject();
        assertEquals(42L, data.getIdpbdocrequest());
        assertEquals("запрос", data.getRequestContent());
        assertEquals("errFactory", data.getErrorFactoryName());
        assertEquals("errQueue", data.getErrorQueueName());
    }

    @Test
    void sendToQueueFailsWhenContextCannotBeMade() {
        // No class by this name exists, so creating the `InitialContext` fails. The test expects
        // that failure to surface as `QueueInitException`.
        System.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY, "no.such.ContextFactory");
        assertThrows(QueueInitException.class, () -> JMSSender.sendToQueue("f", "q", new JMSData()));
    }
}
