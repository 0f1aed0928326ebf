package com.quanotro.common;

import com.quanotro.common.jms.JMSSender;
import com.quanotro.common.multiThread.MultiThreadUtil;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Example host: sends the text given on the command line to a queue through JMSSender over
 * ActiveMQ's in-VM broker, reads it back and prints it, then runs a two-job batch on the text.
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
        String text = ((TextMessage) consumer.receive(5000)).getText();
        System.out.println("received: " + text);
        connection.close();

        int batchId = MultiThreadUtil.createNewBatch();
        MultiThreadUtil.executeJob(batchId, text, "toUpperCase", null, false);
        MultiThreadUtil.executeJob(batchId, text, "length", null, false);
        System.out.println("batch result: " + MultiThreadUtil.getResult(batchId));
        System.out.println("batch result: " + MultiThreadUtil.getResult(batchId));
        // The pool's timer thread is not a daemon.
        MultiThreadUtil.shutdown();
    }
}
