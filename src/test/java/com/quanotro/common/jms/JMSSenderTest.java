/*
 * Exercises JMSSender's factory methods for local and XA queue and topic senders against an in-VM
 * ActiveMQ broker, reading what they send through a plain session opened once for the class. Each
 * test builds a JNDI environment for ActiveMQ's initial context factory, naming the sender's
 * connection factory through a property. It then uses either sendAndClose or the step-by-step
 * connect, create, send and close sequence. Error cases check the SIP code that begins each
 * SipRuntimeException message, and XA senders without xaAckMode are expected to be refused outside
 * a transaction.
 */
package com.quanotro.common.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanotro.common.SipRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the senders against ActiveMQ's in-VM broker, which lives while the receiving connection is open.
 */
public class JMSSenderTest
{
    /**
     * Non-persistent and without JMX; the receiver and every JNDI environment use this same URL,
     * so they all reach one in-VM broker.
     */
    private static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    private static Connection receiver;
    private static Session session;

    @BeforeClass
    public static void openReceiver() throws Exception
    {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(URL);
        // ActiveMQ only deserializes ObjectMessage bodies from trusted packages; trusting all lets
        // the test read the Long sent as an object.
        factory.setTrustAllPackages(true);
        receiver = factory.createConnection();
        receiver.start();
        session = receiver.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void closeReceiver() throws Exception
    {
        receiver.close();
    }

    /**
     * queue.orders and topic.news bind JNDI names to destinations, while factoryProperty carries
     * the connection factory's JNDI name for the sender and is left out when factoryName is null.
     */
    private static Properties props(String factoryName, String factoryProperty)
    {
        Properties props = new Properties();
        props.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        props.setProperty("java.naming.provider.url", URL);
        props.setProperty("queue.orders", "orders");
        props.setProperty("topic.news", "news");
        if (factoryName != null)
        {
            props.setProperty(factoryProperty, factoryName);
        }
        return props;
    }

    private static Properties queueProps(String factoryName)
    {
        return props(factoryName, "javax.jms.QueueConnectionFactory.name");
    }

    private static Properties topicProps(String factoryName)
    {
        return props(factoryName, "javax.jms.TopicConnectionFactory.name");
    }

    private static Properties xaProps(Properties props)
    {
        // A connection.<factory>.<property> key sets a property on that named factory only, so
        // just the XAConnectionFactory binding gains xaAckMode, which lets its XA senders send
        // without a transaction.
        props.setProperty("connection.XAConnectionFactory.xaAckMode", "1");
        return props;
    }

    /**
     * Binds ActiveMQ's XA factory under the senders' default XA names, with no xaAckMode.
     */
    private static Properties xaDefaultProps()
    {
        Properties props = props(null, null);
        // Both names are bound, and each is marked xa below so the context makes XA-capable
        // factories for them.
        props.setProperty("connectionFactoryNames", "java:comp/env/jms/QCF-XA, java:comp/env/jms/TCF-XA");
        props.setProperty("connection.java:comp/env/jms/QCF-XA.xa", "true");
        props.setProperty("connection.java:comp/env/jms/TCF-XA.xa", "true");
        return props;
    }

    private static void assertRefusedOutsideTransaction(JMSSender sender)
    {
        // Without xaAckMode the XA session refuses to send outside a transaction.
        try
        {
            sender.sendAndClose("refused");
            // fail throws an AssertionError, which the catch below does not intercept, so a send
            // that succeeds fails the test.
            fail();
        }
        catch (SipRuntimeException e)
        {
            assertCode("SIP-09034", e);
            // The cause text tells this refusal apart from other failures reported under the same
            // code.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("enlisted"));
        }
    }

    private static Message receive(MessageConsumer consumer) throws Exception
    {
        Message message = consumer.receive(5000);
        // receive returns null after the 5 second timeout; failing here gives a clear message
        // instead of a NullPointerException at the caller.
        if (message == null)
        {
            fail("no message arrived");
        }
        return message;
    }

    private static void assertCode(String code, SipRuntimeException e)
    {
        // SipRuntimeException messages start with the code followed by a space, so, for example,
        // SIP-0903 would not match a SIP-09032 message.
        assertTrue(e.getMessage(), e.getMessage().startsWith(code + " "));
    }

    @Test
    public void localQueueSenderSendsTextObjectAndMap() throws Exception
    {
        MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
        Map map = new HashMap();
        map.put("count", Integer.valueOf(3));
        map.put("name", "widget");

        // Expected mapping, checked below in send order: a String arrives as a TextMessage, a Long
        // as an ObjectMessage and a Map as a MapMessage.
        JMSSender.createJMSQueueSenderLocal("orders", queueProps("QueueConnectionFactory")).sendAndClose("hello");
        JMSSender.createJMSQueueSenderLocal("orders", queueProps("QueueConnectionFactory")).sendAndClose(Long.valueOf(42));
        JMSSender.createJMSQueueSenderLocal("orders", queueProps("QueueConnectionFactory")).sendAndClose(map);

        assertEquals("hello", ((TextMessage) receive(consumer)).getText());
        assertEquals(Long.valueOf(42), ((ObjectMessage) receive(consumer)).getObject());
        MapMessage received = (MapMessage) receive(consumer);
        assertEquals(3, received.getInt("count"));
        assertEquals("widget", received.getString("name"));
        consumer.close();
    }

    @Test
    public void xaQueueSenderUsesTheXAFactory() throws Exception
    {
        MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
        JMSSender.createJMSQueueSenderXA("orders", xaProps(queueProps("XAConnectionFactory"))).sendAndClose("over xa");
        assertEquals("over xa", ((TextMessage) receive(consumer)).getText());
        consumer.close();
        // Same kind of XA sender, but under the default factory names with no xaAckMode.
        assertRefusedOutsideTransaction(JMSSender.createJMSQueueSenderXA("orders", xaDefaultProps()));
    }

    @Test
    public void topicSendersPublishToSubscribers() throws Exception
    {
        // A topic only delivers to subscribers that exist when a message is published, so the
        // consumer is created first.
        MessageConsumer subscriber = session.createConsumer(session.createTopic("news"));
        JMSSender.createJMSTopicSenderLocal("news", topicProps("TopicConnectionFactory")).sendAndClose("local news");
        JMSSender.createJMSTopicSenderXA("news", xaProps(topicProps("XAConnectionFactory"))).sendAndClose("xa news");
        assertEquals("local news", ((TextMessage) receive(subscriber)).getText());
        assertEquals("xa news", ((TextMessage) receive(subscriber)).getText());
        subscriber.close();
        assertRefusedOutsideTransaction(JMSSender.createJMSTopicSenderXA("news", xaDefaultProps()));
    }

    @Test
    public void stepByStepSendCarriesPropertiesAndPriority() throws Exception
    {
        MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
        JMSSender sender = JMSSender.createJMSQueueSenderLocal("orders", queueProps("QueueConnectionFactory"));
        sender.connect();
        sender.createTextMessage("step");
        sender.setMessageProperties(Collections.singletonMap("region", "north"));
        // 9 is the highest JMS priority; the receiver checks that both it and the property arrive
        // unchanged.
        sender.setPriority(9);
        sender.send();
        sender.close();

        Message received = receive(consumer);
        assertEquals("step", ((TextMessage) received).getText());
        assertEquals("north", received.getStringProperty("region"));
        assertEquals(9, received.getJMSPriority());
        consumer.close();
    }

    @Test
    public void errorsCarryTheirCodes() throws Exception
    {
        try
        {
            // There is no JNDI binding named missing, so creation fails at once with SIP-09032,
            // before any send.
            JMSSender.createJMSQueueSenderLocal("missing", queueProps("QueueConnectionFactory"));
            fail();
        }
        catch (SipRuntimeException e)
        {
            assertCode("SIP-09032", e);
        }
        try
        {
            // news is bound as a topic, so a queue sender for it is refused with a different code.
            JMSSender.createJMSQueueSenderLocal("news", queueProps("QueueConnectionFactory"));
            fail();
        }
        catch (SipRuntimeException e)
        {
            assertCode("SIP-09033", e);
        }

        JMSSender sender = JMSSender.createJMSQueueSenderLocal("orders", queueProps("QueueConnectionFactory"));
        sender.connect();
        try
        {
            sender.createTextMessage("kept");
            Message previous = sender.getMessage();
            try
            {
                // A plain Object is not a value a MapMessage can hold; the failure must leave the
                // earlier text message current, as the assertSame below checks.
                sender.createMapMessage(Collections.singletonMap("bad", new Object()));
                fail();
            }
            catch (SipRuntimeException e)
            {
                assertCode("SIP-xxxxx", e);
            }
            assertSame(previous, sender.getMessage());
            try
            {
                // JMS properties accept only primitive wrappers and String, so a byte array is
                // refused.
                sender.setMessageProperties(Collections.singletonMap("bytes", new byte[1]));
                fail();
            }
            catch (SipRuntimeException e)
            {
                assertCode("SIP-09036", e);
            }
        }
        finally
        {
            // Closes the connection that connect opened, even when an assertion fails.
            sender.close();
        }

        // Without a factory name the senders look up their container defaults, which are not bound here.
        try
        {
            // Creation succeeds here; the missing default factory only shows up at send, as
            // SIP-09037 for queues and SIP-09039 for topics.
            JMSSender.createJMSQueueSenderLocal("orders", queueProps(null)).sendAndClose("lost");
            fail();
        }
        catch (SipRuntimeException e)
        {
            assertCode("SIP-09037", e);
        }
        try
        {
            JMSSender.createJMSTopicSenderLocal("news", topicProps(null)).sendAndClose("lost");
            fail();
        }
        catch (SipRuntimeException e)
        {
            assertCode("SIP-09039", e);
        }
    }
}
