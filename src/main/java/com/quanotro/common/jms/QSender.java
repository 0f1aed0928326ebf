/*
 * Sends to a queue on behalf of JMSSender: the constructor settles which connection factory name
 * to look up, connect() builds the connection, session and sender from it, send() passes on the
 * message the base class built, and close() releases them. JMSSender.createJMSSender builds one
 * only when the looked-up destination is a Queue, and sendAndClose calls connect, message
 * creation, send and close in that order. Session and producer stay null until connect() runs, so
 * creating or sending a message before it fails.
 */
package com.quanotro.common.jms;

import com.quanotro.common.SipRuntimeException;

import java.util.Properties;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JMSSender for a queue.
 *
 */
final class QSender extends JMSSender
{
    /** Default XA factory name; overridden by the <code>javax.jms.QueueConnectionFactory.name</code> property.  See {@link JMSSender#JMSSender} */
    private static final String JMS_QUEUE_XA_FACTORY_NAME = "java:comp/env/jms/QCF-XA";

    /** Default local factory name; overridden by the <code>javax.jms.QueueConnectionFactory.name</code> property.  See {@link JMSSender#JMSSender} */
    private static final String JMS_QUEUE_FACTORY_NAME = "java:comp/env/jms/QCF";

    private final Queue queue;
    private QueueSender producer;

    private QueueSession session;
    private QueueConnection connection;
    private QueueConnectionFactory connectionFactory;

    private final String factoryName;
    private final boolean isXA;
    
    QSender(Queue queue, boolean isXA, InitialContext namingContext, Properties config)
    {
        super(namingContext, config);
        this.queue = queue;
        this.isXA = isXA;
        // The config key wins over both defaults; with config null or without the key, isXA alone
        // picks the default name.
        if (config != null && config.containsKey("javax.jms.QueueConnectionFactory.name"))
        {
            factoryName = config.getProperty("javax.jms.QueueConnectionFactory.name");
        }
        else
        {
            factoryName = isXA ?  JMS_QUEUE_XA_FACTORY_NAME : JMS_QUEUE_FACTORY_NAME;
        }
    }

    public Session getSession()
    {
        return session;
    }

    public Destination getDestination()
    {
        return queue;
    }
    
    public MessageProducer getMessageProducer()
    {
        return producer;
    }
    
    public void connect()
    {
        try
        {
            // Each call does a fresh lookup through the naming context from the factory method and
            // replaces the connection, session and sender fields.
            connectionFactory = (QueueConnectionFactory) getNamingContext().lookup(factoryName);
            connection = connectionFactory.createQueueConnection();
            // Only local connections are started here.
            if (!isXA) connection.start();
            // The first argument false makes the session non-transacted, and messages are
            // acknowledged automatically.
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createSender(queue);
        }
        catch (NamingException e)
        {
            throw new SipRuntimeException("SIP-09037", null, toString(), e);
        }
        catch (JMSException e)
        {
            throw new SipRuntimeException("SIP-09038", null, toString(), e);
        }
    }
    
    public void send() throws JMSException
    {
        producer.send(getMessage());
    }

    public void close() throws JMSException
    {
        // Closes in reverse order of creation; each closeQuietly skips null and swallows
        // JMSException, so a close after a failed connect() still runs all three steps.
        closeQuietly(producer);
        closeQuietly(session);
        closeQuietly(connection);
    }
}
