/*
 * Publishes to a topic on behalf of JMSSender, in the same way as the queue sender: the
 * constructor settles the connection factory name, connect() builds connection, session and
 * publisher, send() publishes the message the base class holds, and close() tears them down.
 * JMSSender.createJMSSender returns one only when the looked-up destination is a Topic, and
 * sendAndClose calls connect, message creation, send and close in that order. Until connect()
 * succeeds, getSession() and getMessageProducer() return null.
 */
package com.quanotro.common.jms;

import com.quanotro.common.SipRuntimeException;

import java.util.Properties;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JMSSender for a topic.
 *
 */
final class TopicSender extends JMSSender
{
    /** Default XA factory name; overridden by the <code>javax.jms.TopicConnectionFactory.name</code> property.  See {@link JMSSender#JMSSender} */
    private static final String JMS_TOPIC_XA_FACTORY_NAME = "java:comp/env/jms/TCF-XA";

    /** Default local factory name; overridden by the <code>javax.jms.TopicConnectionFactory.name</code> property.  See {@link JMSSender#JMSSender} */
    private static final String JMS_TOPIC_FACTORY_NAME = "java:comp/env/jms/TCF";

    private final Topic topic;
    private TopicPublisher producer;

    private TopicSession session;
    private TopicConnection connection;
    private TopicConnectionFactory connectionFactory;

    private final String factoryName;
    private final boolean isXA;
    
    public TopicSender(Topic topic, boolean isXA, InitialContext namingContext, Properties config)
    {
        super(namingContext, config);
        this.topic = topic;
        this.isXA = isXA;
        // With config null or lacking this key, isXA picks the default; for example isXA false and
        // no key gives the local TCF name.
        if (config != null && config.containsKey("javax.jms.TopicConnectionFactory.name"))
            factoryName = config.getProperty("javax.jms.TopicConnectionFactory.name"); 
        else factoryName = isXA ? JMS_TOPIC_XA_FACTORY_NAME : JMS_TOPIC_FACTORY_NAME;
    }
    
    public Session getSession()
    {
        return session;
    }
    
    public Destination getDestination()
    {
        return topic;
    }
    
    public MessageProducer getMessageProducer()
    {
        return producer;
    }

    public void connect()
    {
        try
        {
            // The factory is looked up on every connect() call, through the naming context the
            // creating factory method opened.
            connectionFactory = (TopicConnectionFactory) getNamingContext().lookup(factoryName);
            connection = connectionFactory.createTopicConnection();
            // Only local connections are started here.
            if (!isXA) connection.start();
            // The first argument false makes the session non-transacted, with automatic
            // acknowledgement.
            session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createPublisher(topic);
        }
        catch (NamingException e)
        {
            throw new SipRuntimeException("SIP-09039", null, toString(), e);
        }
        catch (JMSException e)
        {
            throw new SipRuntimeException("SIP-09040", null, toString(), e);
        }
    }
    
    public void send() throws JMSException
    {
        producer.publish(getMessage());
    }
    
    public void close() throws JMSException {
        // Publisher, then session, then connection: each step ignores null and logs rather than
        // throws a JMSException, so all three run even after a partial connect().
        closeQuietly(producer);
        closeQuietly(session);
        closeQuietly(connection);
    }
}
