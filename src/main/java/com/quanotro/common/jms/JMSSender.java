package com.quanotro.common.jms;

import com.quanotro.common.SipRuntimeException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Sends a message directly to a JMS queue or topic, over either an XA or a local connection.
 * 
 */
public abstract class JMSSender implements MessageProducer {

    private static final Logger log = Logger.getLogger(JMSSender.class);

    /**
     * Cache of the looked-up topics and queues.
     * key: destinationName, value: Destination. Synchronized, as senders may be created on several threads.
     */
    private static final Map destinations = Collections.synchronizedMap(new HashMap());

    /** The naming context used to look up the connection factory. */
    private final InitialContext namingContext;
    /**
     * The message built by the last create*Message call, or set directly; send() sends this one.
     */
    private Message message;

    /**
     * Creates a sender for the named topic using an XA connection.
     */
    public static JMSSender createJMSTopicSenderXA(final String destinationName, Properties initialContextProperties) {
        // Argument order is isQueue, isTopic, isXA. The four factories always pass isQueue and
        // isTopic as opposites.
        return createJMSSender(destinationName, false, true, true, initialContextProperties);
    }

    /**
     * Creates a sender for the named topic using a local connection.
     */
    public static JMSSender createJMSTopicSenderLocal(final String destinationName, Properties initialContextProperties) {
        return createJMSSender(destinationName, false, true, false, initialContextProperties);
    }

    /**
     * Creates a sender for the named queue using an XA connection.
     */
    public static JMSSender createJMSQueueSenderXA(final String destinationName, Properties initialContextProperties) {
        return createJMSSender(destinationName, true, false, true, initialContextProperties);
    }

    /**
     * Creates a sender for the named queue using a local connection.
     */
    public static JMSSender createJMSQueueSenderLocal(final String destinationName, Properties initialContextProperties) {
        return createJMSSender(destinationName, true, false, false, initialContextProperties);
    }

    /**
     * Looks up the destination and creates a queue or topic sender for it.
     *
     * @param destinationName JNDI name i.e. to the queue. 
     * @param isQueue If this should be point to point comms (JMS:PTP) (value should be <code>true</code>) or multicast
     *  comms (value should be <code>false</code>).
     * @param isTopic If this should be point to point comms (JMS:PTP) (value should be <code>false</code>) or multicast
     *  comms (JMS:PUBSUB)(value should be <code>true</code>).
     * @param isXA Use XA transactions if <code>true</code>. 
     * @param initialContextProperties Properties for the {@link InitialContext}; they may also name the connection factory.
     */
    private static JMSSender createJMSSender(final String destinationName, boolean isQueue, boolean isTopic, boolean isXA,
                                             Properties initialContextProperties) {

        // The cache is checked first, so only a miss goes to JNDI. A failed lookup is not cached.
        // The cache is keyed by name alone, so a later call with different context properties gets
        // the Destination found first. A new InitialContext is still built on every call because
        // the sender needs it for the factory lookup.
        Destination dest = (Destination) destinations.get(destinationName);
        InitialContext namingContext = null;
        try {
            namingContext = new InitialContext(initialContextProperties);
            if (dest == null) {
                dest = (Destination) namingContext.lookup(destinationName);
                destinations.put(destinationName, dest);
            }
        }
        catch (NamingException e) {
            closeQuietly(namingContext);
            throw new SipRuntimeException("SIP-09032", destinationName, null, e);
        }

        // The bound object must match the requested kind. For example, a Topic bound under a name
        // passed to a queue factory method ends in SIP-09033. A null lookup result fails both
        // tests and ends there too.
        if (isQueue && dest instanceof Queue)
            return new QSender((Queue) dest, isXA, namingContext, initialContextProperties);
        else if (isTopic && dest instanceof Topic)
            return new TopicSender((Topic) dest, isXA, namingContext, initialContextProperties);
        else {
            closeQuietly(namingContext);
            throw new SipRuntimeException("SIP-09033", destinationName, "" + dest);
        }
    }

    /**
     * 
     * @param config This can contain the following properties: <ul> <li><code> javax.jms.TopicConnectionFactory.name
     *  </code> - force the jndi name for the javax.jms.TopicConnectionFactory if this is a Topic.</li>
     *  <li><code> javax.jms.QueueConnectionFactory.name</code> - force the jndi name for the
     *  javax.jms.QueueConnectionFactory if this is a Queue.</li>
     * </ul>
     * The subclasses read these properties; without them they use their default factory names.
     */
    protected JMSSender(final InitialContext namingContext, Properties config) {
        // Config is not kept here. Each subclass reads its factory name from it in its own
        // constructor.
        this.namingContext = namingContext;
    }

    public InitialContext getNamingContext() {
        return this.namingContext;
    }

    /**
     * Sends the current message through the producer made by connect().
     */
    public abstract void send() throws JMSException;

    //----------- Helper Stuff --------- START
    /** 
     * Connect to JMS and create the session and send the message.
     * @param textMessage A String if this is a simple TextMessage that will be sent.
     */
    public final void sendAndClose(final String textMessage) {
        // The order is fixed: connect() creates the session, the message needs the session, and
        // send() needs both message and producer. Only JMSException is wrapped; runtime exceptions
        // from connect() pass through after the finally block.
        try {
            connect();
            createTextMessage(textMessage);
            send();
        }
        catch (JMSException e) {
            throw new SipRuntimeException("SIP-09034", null, toString() + " " + textMessage, e);
        }
        finally {
            // Resolves to the MessageProducer overload, so the subclass close() releases producer,
            // session and connection even when sending fails.
            closeQuietly(this);
        }
    }

    /** 
     * Connect to JMS and create the session and send the message.
     * @param objectMessage Serilizable object message that will be sent.
     *  Careful - make sure you know what you are creating!
     */
    public final void sendAndClose(final Serializable objectMessage) {
        try {
            connect();
            createObjectMessage(objectMessage);
            send();
        }
        catch (JMSException e) {
            throw new SipRuntimeException("SIP-09035", null, toString() + " " + objectMessage, e);
        }
        finally {
            closeQuietly(this);
        }
    }

    /** 
     * Connect to JMS and create the session and send the message.
     * @param mapMessage Map message passed to {@link #createMapMessage(java.util.Map)}
     * <br>
     */
    public final void sendAndClose(final Map mapMessage) {
        try {
            connect();
            createMapMessage(mapMessage);
            send();
        }
        catch (JMSException e) {
            throw new SipRuntimeException("SIP-xxxxx", null, toString() + " " + mapMessage, e);
        }
        finally {
            closeQuietly(this);
        }
    }

    //------ Helper Stuff ------------ END

    public abstract void connect();

    public abstract Session getSession();

    public abstract Destination getDestination();

    public abstract MessageProducer getMessageProducer();

    /**
     * These delegate to the producer created by connect(), so they apply only between connect()
     * and close(). sendAndClose creates a fresh producer in its own connect() call.
     */
    public final int getDeliveryMode() throws JMSException {
        return getMessageProducer().getDeliveryMode();
    }

    public final boolean getDisableMessageID() throws JMSException {
        return getMessageProducer().getDisableMessageID();
    }

    public final boolean getDisableMessageTimestamp() throws JMSException {
        return getMessageProducer().getDisableMessageTimestamp();
    }

    public final int getPriority() throws JMSException {
        return getMessageProducer().getPriority();
    }

    public final long getTimeToLive() throws JMSException {
        return getMessageProducer().getTimeToLive();
    }

    public final void setDeliveryMode(int mode) throws JMSException {
        getMessageProducer().setDeliveryMode(mode);
    }

    public final void setDisableMessageID(boolean disabled) throws JMSException {
        getMessageProducer().setDisableMessageID(disabled);
    }

    public final void setDisableMessageTimestamp(boolean disabled) throws JMSException {
        getMessageProducer().setDisableMessageTimestamp(disabled);
    }

    public final void setPriority(int priority) throws JMSException {
        getMessageProducer().setPriority(priority);
    }

    public final void setTimeToLive(long timeToLive) throws JMSException {
        getMessageProducer().setTimeToLive(timeToLive);
    }

    public final void send(Message message) throws JMSException {
        getMessageProducer().send(message);
    }

    public final void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        getMessageProducer().send(message, deliveryMode, priority, timeToLive);
    }

    public final void send(Destination destination, Message message) throws JMSException {
        getMessageProducer().send(destination, message);
    }

    public final void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        getMessageProducer().send(destination, message, deliveryMode, priority, timeToLive);
    }

    public final Message getMessage() {
        return message;
    }

    public final void setMessage(Message message) {
        this.message = message;
    }

    //----------------- MESSAGE STUFF --------------------- START
    public final void createObjectMessage(Serializable serializable) throws JMSException {
        message = getSession().createObjectMessage(serializable);
    }

    public final void createTextMessage(String textMessage) throws JMSException {
        message = getSession().createTextMessage(textMessage);
    }

    /**
     * create a map message and set it in the message getter.  In a mapMessage you can have mixtures of
     * Strings, boolean, int, float, long, doubles, etc...
     *
     * @param map must contain only Strings as the keys to the map.  And only one of the following objects for the
     *  corresponding values: String, Integer, Long, Float, Double, Boolean, Byte, byte[], Short.
     * <br>
     * See {@link MapMessage}'s methods that are listed as <code>setXXXX(String, xxx) </code>.
     */
    public final void createMapMessage(final Map map) throws JMSException {
        // Keys must be Strings, or the cast below throws ClassCastException. A null value falls
        // through to the rejecting branch.
        MapMessage message = getSession().createMapMessage();
        String key;
        Object obj;
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            key = (String) i.next();
            obj = map.get(key);
            if (obj instanceof String) {
                message.setString(key, (String) obj);
            }
            else if (obj instanceof Integer) {
                message.setInt(key, ((Integer) obj).intValue());
            }
            else if (obj instanceof Long) {
                message.setLong(key, ((Long) obj).longValue());
            }
            else if (obj instanceof Float) {
                message.setFloat(key, ((Float) obj).floatValue());
            }
            else if (obj instanceof Double) {
                message.setDouble(key, ((Double) obj).doubleValue());
            }
            else if (obj instanceof Boolean) {
                message.setBoolean(key, ((Boolean) obj).booleanValue());
            }
            else if (obj instanceof Byte) {
                message.setByte(key, ((Byte) obj).byteValue());
            }
            else if (obj instanceof byte[]) {
                message.setBytes(key, (byte[]) obj);
            }
            else if (obj instanceof Short) {
                message.setShort(key, ((Short) obj).shortValue());
            }
            else {
                throw new SipRuntimeException("SIP-xxxxx", null, "Cannot set the following JMS MapMessage value "
                                              + "the message to the queue: [key:" + key + " ; value:" + obj + "].  "
                                              + "The value of the object that is being set in the property map for this "
                                              + "message should be an instanceof one of the following: String, Integer, "
                                              + "Long, Float, Double, Boolean, Byte, byte[], Short." + " "
                                              + toString());
            }
        }
        // Assigned only after every entry is accepted, so a rejected map leaves the previous
        // message in place.
        this.message = message;
    }
    //--------------- MESSAGE STUFF -----------------------END

    //------------------ PROPERTY STUFF --------------------START
    /**
     * This mostly should exist so that a listener knows see the message and it's value so it can use it in message
     * selector. If you want to set the entire message as a map, then use
     * {@link JMSSender#createMapMessage(java.util.Map)}.
     *
     * @param jmsProps possible values are {@link Message#setBooleanProperty(java.lang.String , boolean)},
     *  {@link Message#setByteProperty(java.lang.String , byte)},
     *      {@link Message#setDoubleProperty(java.lang.String , double)},
     *          {@link Message#setFloatProperty(java.lang.String , float)}, {@link Message#setIntProperty(java.lang.String , int)},
     *              {@link Message#setLongProperty(java.lang.String , long)},
     *                      {@link Message#setShortProperty(java.lang.String , short)},
     *                          {@link Message#setStringProperty(java.lang.String , java.lang.String)}
     */
    public final void setMessageProperties(final Map jmsProps) throws JMSException {
        // A null map is a no-op. Properties go onto the current message, so call this after a
        // create*Message call. Unlike the map body, byte[] is not accepted here.
        if (jmsProps != null) {
            String key;
            Object obj;
            for (Iterator i = jmsProps.keySet().iterator(); i.hasNext();) {
                key = (String) i.next();
                obj = jmsProps.get(key);
                if (obj instanceof String) {
                    message.setStringProperty(key, (String) obj);
                }
                else if (obj instanceof Integer) {
                    message.setIntProperty(key, ((Integer) obj).intValue());
                }
                else if (obj instanceof Long) {
                    message.setLongProperty(key, ((Long) obj).longValue());
                }
                else if (obj instanceof Float) {
                    message.setFloatProperty(key, ((Float) obj).floatValue());
                }
                else if (obj instanceof Double) {
                    message.setDoubleProperty(key, ((Double) obj).doubleValue());
                }
                else if (obj instanceof Boolean) {
                    message.setBooleanProperty(key, ((Boolean) obj).booleanValue());
                }
                else if (obj instanceof Byte) {
                    message.setByteProperty(key, ((Byte) obj).byteValue());
                }
                else if (obj instanceof Short) {
                    message.setShortProperty(key, ((Short) obj).shortValue());
                }
                else {
                    throw new SipRuntimeException("SIP-09036", null, "Cannot set the following JMS property "
                                                  + "before sending the message to the queue: [key:" + key + " ; value:"
                                                  + obj + "].  " + "The value of the object that is "
                                                  + "being set in the property map for this "
                                                  + "message should be an instanceof one of the following: String, Integer, "
                                                  + "Long, Float, Double, Boolean, Byte, Short." + " " + toString());
                }
            }
        }
    }

    //------------------ PROPERTY STUFF --------------------END
    public static MessageProducer closeQuietly(MessageProducer object) {
        // A null argument is ignored. It returns null so callers can write x = closeQuietly(x). A
        // close failure is logged at warn level, but only when debug logging is enabled.
        if (object != null) {
            try {
                object.close();
            }
            catch (JMSException e) {
                if (log.isDebugEnabled()) {
                    log.warn("Problem closing " + object, e);
                }
            }
        }
        return null;
    }

    public static Session closeQuietly(Session object) {
        if (object != null) {
            try {
                object.close();
            }
            catch (JMSException e) {
                if (log.isDebugEnabled()) {
                    log.warn("Problem closing " + object, e);
                }
            }
        }
        return null;
    }

    public static Connection closeQuietly(Connection object) {
        if (object != null) {
            try {
                object.close();
            }
            catch (JMSException e) {
                if (log.isDebugEnabled()) {
                    log.warn("Problem closing " + object, e);
                }
            }
        }
        return null;
    }

    public static QueueReceiver closeQuietly(QueueReceiver object) {
        if (object != null) {
            try {
                object.close();
            }
            catch (JMSException e) {
                if (log.isDebugEnabled()) {
                    log.warn("Problem closing " + object, e);
                }
            }
        }
        return null;
    }

    /**
     * Same contract as the JMS overloads, but for naming contexts, whose close reports
     * NamingException.
     */
    public static Context closeQuietly(Context object) {
        if (object != null) {
            try {
                object.close();
            }
            catch (NamingException e) {
                if (log.isDebugEnabled()) {
                    log.warn("Problem closing " + object, e);
                }
            }
        }
        return null;
    }

    public String toString() {
        // Used in exception messages; it calls the subclass getDestination(), so it reports the
        // queue or topic.
        return "{" + super.toString() + " dest=" + getDestination() + " msg=" + message;
    }
}
