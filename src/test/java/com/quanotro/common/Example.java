package com.quanotro.common;

import com.quanotro.common.jms.JMSSender;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Example host: sends the text given on the command line to a queue through JMSSender over
 * ActiveMQ's in-VM broker, reads it back and prints it.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String url = "vm://localhost?broker.persistent=false&broker.useJmx=false";
        Properties props = new Properties();
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        props.setProperty(Context.PROVIDER_URL, url);
        props.setProperty("queue.example", "example");
        props.setProperty("javax.jms.QueueConnectionFactory.name", "QueueConnectionFactory");

        // The in-VM broker lives while a connection is open, so the reader connects first.
        Connection connection = new ActiveMQConnectionFactory(url).createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createQueue("example"));
        JMSSender.createJMSQueueSenderLocal("example", props).sendAndClose(args.length > 0 ? args[0] : "hello");
        System.out.println("received: " + ((TextMessage) consumer.receive(5000)).getText());
        connection.close();
    }
}
