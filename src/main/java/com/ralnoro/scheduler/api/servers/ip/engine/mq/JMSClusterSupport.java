/*
 * Connects a node to a cluster over an ActiveMQ broker and, on the master, performs the requests
 * sent to the cluster. The constructor builds two JmsTemplates on one connection factory. Every
 * node subscribes to the topic named by the cluster ID for replies, and only the master also
 * consumes the request queue. On the master, onRequest passes each message to perform, which
 * dispatches on its operation property to the FlowManager and packs arrays into one string through
 * Utilities, then publishes the result. On any node, onReply hands a reply to setResponse, which
 * fills the holder a caller registered with addResponder under the request's ID. The responder map
 * is shared between JMS listener threads and callers and is guarded by its own monitor.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.mq;

import com.ralnoro.entities.GUID;
import com.ralnoro.net.crypto.SealedString;
import com.ralnoro.scheduler.api.servers.ip.engine.AbstractUserSession;
import com.ralnoro.scheduler.api.servers.ip.engine.ClientLogger;
import com.ralnoro.scheduler.api.servers.ip.engine.ClusterSupport;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowManager;
import com.ralnoro.scheduler.api.servers.ip.engine.HistorySearchOptions;
import com.ralnoro.scheduler.api.servers.ip.engine.JobRendererInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.MasterServer;
import com.ralnoro.scheduler.api.servers.ip.engine.TopLevelFlow;
import com.ralnoro.scheduler.model.SchedulerException;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

/**
 * A cluster joined through a JMS broker. Requests go to the queue "clusterID.Requests", which the
 * master consumes; replies are published, with the request's requestID, to the topic named by
 * its CallbackServer property, which every node of the cluster listens on.
 */
public class JMSClusterSupport extends ClusterSupport {
    protected ClientLogger mLogger;

    /**
     * A fresh GUID for each instance, so every support object has its own ID, apart from the
     * shared cluster ID.
     */
    protected String mNodeID = GUID.newGUID();

    protected String mClusterID;

    protected boolean mMaster;

    /**
     * Set by cleanup before anything is torn down; volatile so that threads other than the one
     * calling cleanup see the change without locking.
     */
    protected volatile boolean mShuttingDown;

    /**
     * Owns both listener sessions, so closing it in cleanup stops the reply consumer and, on the
     * master, the request consumer.
     */
    protected Connection mConnection;

    /**
     * Sends to its default destination clusterID.Requests, the same queue the master consumes.
     */
    protected JmsTemplate mRequestQueue;

    /**
     * Pub-sub is switched on, so destination names resolve to topics; it has no default
     * destination, so each send names its topic.
     */
    protected JmsTemplate mReplyTopic;

    /**
     * Keyed by request ID; a plain HashMap, so every access below synchronizes on the map itself.
     */
    protected Map<String, ResponseHolder> mResponderMap = new HashMap<>();

    /**
     * Throws JMSException if the connection or a session cannot be created. The connection is
     * started only after all listeners are attached, because JMS delivers no message to a consumer
     * before start.
     */
    public JMSClusterSupport(String brokerURL, String clusterID, boolean master, ClientLogger logger) throws JMSException {
        mClusterID = clusterID;
        mMaster = master;
        mLogger = logger;

        // JmsTemplate obtains a connection from this factory for each send, separate from
        // mConnection, which serves only the listeners.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerURL);
        mRequestQueue = new JmsTemplate(connectionFactory);
        mRequestQueue.setDefaultDestinationName(clusterID + ".Requests");
        mReplyTopic = new JmsTemplate(connectionFactory);
        mReplyTopic.setPubSubDomain(true);

        mConnection = connectionFactory.createConnection();
        // Non-transacted with AUTO_ACKNOWLEDGE, so a message counts as consumed once the listener
        // returns, even if it only logged an error.
        Session replies = mConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Every node, master included, listens here for replies.
        replies.createConsumer(replies.createTopic(clusterID)).setMessageListener(this::onReply);

        // Only the master consumes the request queue. Each queued message goes to one consumer, so
        // each request is performed once, by the master's FlowManager.
        if (master) {
            Session requests = mConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            requests.createConsumer(requests.createQueue(clusterID + ".Requests")).setMessageListener(this::onRequest);
            mLogger.logMessage(Level.INFO, "This node is the master of JMS cluster " + clusterID);
        }
        mConnection.start();
    }

    public ClientLogger getLogger() {
        return mLogger;
    }

    public String getNodeID() {
        return mNodeID;
    }

    public String getClusterID() {
        return mClusterID;
    }

    public JmsTemplate getRequestQueue() {
        return mRequestQueue;
    }

    public boolean isShuttingDown() {
        return mShuttingDown;
    }

    @Override
    public boolean isMasterServer() {
        return mMaster;
    }

    /**
     * Builds a new JMSMasterServer on each call, backed by this support object.
     */
    @Override
    public MasterServer getMasterServer() {
        return new JMSMasterServer(this);
    }

    @Override
    public void cleanup() {
        mShuttingDown = true;
        super.cleanup();
        // A failed close is only logged, so cleanup never throws a JMSException.
        try {
            mConnection.close();
        } catch (JMSException e) {
            mLogger.logMessage(Level.WARNING, e);
        }
    }

    /**
     * A reply with a charsRead property is rebuilt as an OutputHolder. Any other reply stores its
     * result property as is, which is null when the master sent no result. Replies for an ID that
     * has no registered responder are dropped by setResponse.
     */
    protected void onReply(Message message) {
        try {
            String requestID = message.getStringProperty("requestID");

            if (message.propertyExists("charsRead")) {
                setResponse(requestID, new OutputHolder(message.getIntProperty("charsRead"), message.getStringProperty("result")));
            } else {
                setResponse(requestID, message.getObjectProperty("result"));
            }
        } catch (JMSException e) {
            mLogger.logMessage(Level.WARNING, e);
        }
    }

    /**
     * Performs a request on this master's FlowManager and publishes the result; a request that
     * fails is answered with no result, so that the caller falls back at once.
     */
    protected void onRequest(Message request) {
        // Stays null when perform throws, so the reply still goes out but carries no result.
        Object result = null;
        try {
            result = perform(request);
        } catch (Exception e) {
            mLogger.logMessage(Level.WARNING, e);
        }

        try {
            final String requestID = request.getStringProperty("requestID");
            if (requestID == null) {
                return; // a report that expects no reply
            }
            // A final copy, so the lambda below can capture the result.
            final Object reply = result;

            // The body is an empty string and all data travels in properties. JMS object
            // properties accept only primitive wrappers and strings, so an OutputHolder is split
            // into an int and a string property. A null result sets no result property.
            mReplyTopic.convertAndSend(request.getStringProperty("CallbackServer"), "", message -> {
                message.setStringProperty("requestID", requestID);
                if (reply instanceof OutputHolder) {
                    message.setIntProperty("charsRead", ((OutputHolder) reply).getCharsRead());
                    message.setStringProperty("result", ((OutputHolder) reply).getData());
                } else if (reply != null) {
                    message.setObjectProperty("result", reply);
                }
                return message;
            });
        } catch (Exception e) {
            mLogger.logMessage(Level.WARNING, e);
        }
    }

    /**
     * Maps each value to a string with form and packs the strings with Utilities; for example, the
     * Longs 5 and 12 become "1:52:12".
     */
    private static <T> String encode(T[] values, Function<T, String> form) {
        String[] strings = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            strings[i] = form.apply(values[i]);
        }
        return Utilities.createStringFromArray(strings);
    }

    private TopLevelFlow parseFlow(String xml) throws SchedulerException {
        return TopLevelFlow.createFromXML(new BufferedReader(new StringReader(xml)), mLogger);
    }

    /**
     * Reads sessionID and mainData for every operation, though some cases ignore them. A missing
     * operation property makes the string switch throw NullPointerException, which onRequest logs
     * before replying with no result. Whatever a case returns is what the reply carries.
     */
    protected Object perform(Message m) throws Exception {
        FlowManager manager = getManager();
        String operation = m.getStringProperty("operation");
        String sessionID = m.getStringProperty("sessionID");
        String data = m.getStringProperty("mainData");

        switch (operation) {
            case "CreateSession":
                String password = m.getStringProperty("password");
                // A missing password is passed on as null rather than sealed. The session goes
                // back in serialized form, or as null when the manager refuses it.
                AbstractUserSession session = manager.createSession(m.getStringProperty("userID"),
                        (password != null) ? new SealedString(password) : null);
                return (session != null) ? session.toSerializedForm() : null;
            case "TerminateSession":
                return manager.terminateSession(sessionID);
            case "IsAdministrator":
                return manager.isAdministrator(sessionID);
            case "AddFlows":
                List<TopLevelFlow> flows = new ArrayList<>();
                // If mainData is not in the packed form, the null it decodes to makes this loop
                // throw, and the caller gets a reply with no result.
                for (String flowDef : Utilities.getArrayFromEncodedString(data)) {
                    try {
                        // A definition that fails to parse is logged and skipped, so the manager
                        // receives only the flows that parsed.
                        flows.add(parseFlow(flowDef));
                    } catch (SchedulerException e) {
                        mLogger.logMessage(Level.WARNING, e);
                    }
                }
                return Utilities.createStringFromArray(manager.addFlows(sessionID, flows.toArray(new TopLevelFlow[0])));
            case "UpdateFlow":
                // Here a parse failure throws SchedulerException out of perform, and the caller
                // gets a reply with no result.
                return manager.updateFlow(sessionID, parseFlow(data));
            case "DeleteFlows":
                return Utilities.createStringFromArray(manager.deleteFlows(sessionID, Utilities.getArrayFromEncodedString(data)));
            case "GetAllFlowIDs":
                return encode(manager.getAllFlowIDs(sessionID), info -> info.toSerializedForm());
            case "GetFlowDefinitions":
                return encode(manager.getFlowDefinitions(sessionID, Utilities.getArrayFromEncodedString(data)), flow -> flow.toSerializedForm());
            case "GetFlowByName":
                return manager.getFlowID(sessionID, data);
            case "HoldFlows":
                return Utilities.createStringFromArray(manager.holdFlows(sessionID, Utilities.getArrayFromEncodedString(data)));
            case "ReleaseFlows":
                return Utilities.createStringFromArray(manager.releaseFlows(sessionID, Utilities.getArrayFromEncodedString(data)));
            case "RunFlows":
                return Utilities.createStringFromArray(manager.runFlows(sessionID, Utilities.getArrayFromEncodedString(data)));
            case "KillFlows":
                return Utilities.createStringFromArray(manager.killFlowInstances(sessionID, Utilities.getArrayFromEncodedString(data),
                        m.getBooleanProperty("auxData1")));
            case "KillExecutionItem":
                return manager.killExecutionItem(sessionID, data, m.getStringProperty("auxData1"), m.getBooleanProperty("auxData2"));
            case "TriggerExecutionItem":
                return manager.triggerExecutionItem(sessionID, data, m.getStringProperty("auxData1"));
            case "GetInstanceDefinitions":
                return encode(manager.getInstanceDefinitions(sessionID, Utilities.getArrayFromEncodedString(data)), instance -> instance.toSerializedForm());
            case "GetFlowHistories":
                return encode(manager.getFlowHistories(sessionID, Utilities.getArrayFromEncodedString(data), m.getIntProperty("auxData1")),
                        history -> history.toSerializedForm());
            case "SearchHistory":
                HistorySearchOptions options = HistorySearchOptions.createFromSerializedForm(data);
                // Options that do not parse give null, which goes back as a reply with no result.
                return (options == null) ? null : encode(manager.getFlowHistory(sessionID, options), history -> history.toSerializedForm());
            case "GetOutputData":
            case "GetErrorData":
                StringBuffer buffer = new StringBuffer();
                // Both stream operations share one case and differ only in which manager method
                // fills the buffer. auxData1 to auxData4 pass through in order as two strings, a
                // long and an int; the return value is the count and the buffer holds the text.
                int charsRead = operation.equals("GetOutputData")
                        ? manager.getOutputStreamData(sessionID, data, m.getStringProperty("auxData1"), m.getStringProperty("auxData2"),
                                m.getLongProperty("auxData3"), m.getIntProperty("auxData4"), buffer)
                        : manager.getErrorStreamData(sessionID, data, m.getStringProperty("auxData1"), m.getStringProperty("auxData2"),
                                m.getLongProperty("auxData3"), m.getIntProperty("auxData4"), buffer);
                // Wrapped so that onRequest publishes the count and the text as two separate
                // properties.
                return new OutputHolder(charsRead, buffer.toString());
            case "GetRendererSnapshots":
                // Takes no session ID; every renderer snapshot is serialized and packed.
                return encode(manager.getJobRendererSnapshots().toArray(new JobRendererInfo[0]),
                        info -> info.serialize());
            case "GetMasterServerConfig":
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Properties.store writes an empty header comment, a timestamp comment and then
                // each key and value; the text goes back as one string.
                manager.getServerConfig().store(out, "");
                return out.toString();
            case "GetNextTriggerTimes":
                // auxData1 carries the start as epoch milliseconds, wrapped in a Calendar in the
                // default time zone; no session is checked.
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(m.getLongProperty("auxData1"));
                List<Long> times = manager.getNextTriggerTimes(Arrays.asList(Utilities.getArrayFromEncodedString(data)), start);
                return encode(times.toArray(new Long[0]), time -> time.toString());
            case "GetJobRoutingRules":
                return manager.getJobRoutingRulesXML(sessionID);
            case "SetJobRoutingRules":
                return manager.setJobRoutingRulesXML(sessionID, data);
            // This case and UpdateJobStart take no session and return null. A request without a
            // requestID gets no reply at all.
            case "MarkJobFinished":
                manager.markJobFinished(data, m.getIntProperty("auxData1"), m.getIntProperty("auxData2"));
                return null;
            case "UpdateJobStart":
                manager.updateJobStartInfo(data, m.getLongProperty("auxData1"), m.getStringProperty("auxData2"), null);
                return null;
            default:
                mLogger.logMessage(Level.WARNING, "Unknown operation attempted: " + operation);
                return null;
        }
    }

    /**
     * A reply is kept only if its holder was registered here first, because setResponse drops
     * replies for unknown IDs. Registering the same ID again replaces the earlier holder and any
     * result it held.
     */
    public void addResponder(Thread waitingThread, String guid) {
        synchronized (mResponderMap) {
            mResponderMap.put(guid, new ResponseHolder(waitingThread));
        }
    }

    /**
     * The holder stays in the map after its result is set, until getResponse removes it.
     */
    public void setResponse(String guid, Object result) {
        synchronized (mResponderMap) {
            ResponseHolder holder = mResponderMap.get(guid);

            if (holder != null) {
                holder.setResult(result);
                holder.clearThread();
            }
        }
    }

    /**
     * Removes the holder as it reads it, so a second call for the same ID returns null. An unknown
     * ID also gives null, which a caller cannot tell apart from a null result.
     */
    public Object getResponse(String guid) {
        synchronized (mResponderMap) {
            ResponseHolder holder = mResponderMap.remove(guid);
            return (holder != null) ? holder.getResult() : null;
        }
    }

    /**
     * Answers through the holder's isValueSet for a registered ID. An unknown or already removed
     * ID gives false.
     */
    public boolean hasResponse(String guid) {
        synchronized (mResponderMap) {
            ResponseHolder holder = mResponderMap.get(guid);
            return (holder != null) && holder.isValueSet();
        }
    }
}
