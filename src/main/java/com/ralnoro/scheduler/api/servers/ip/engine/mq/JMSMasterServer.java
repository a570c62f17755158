/*
 * Acts as a scheduler master server client that carries each call across a JMS request queue
 * instead of doing the work locally. Most methods follow one pattern: make a fresh GUID as the
 * request ID, register the calling thread under it with the shared JMSClusterSupport, send an
 * empty payload whose message properties hold the operation name and its arguments, then poll
 * through waitForResponse until a reply appears, the cluster shuts down or the timeout passes. The
 * reply is checked against the expected type, a String or a Boolean, and decoded; any other value
 * takes a fixed fallback. Two job callbacks send without waiting, and the calendar operations
 * throw UnsupportedOperationException.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.mq;

import com.ralnoro.entities.GUID;
import com.ralnoro.net.crypto.SealedString;
import com.ralnoro.scheduler.api.servers.ip.engine.AbstractUserSession;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowHistory;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowInstance;
import com.ralnoro.scheduler.api.servers.ip.engine.HistorySearchOptions;
import com.ralnoro.scheduler.api.servers.ip.engine.IPUtilities;
import com.ralnoro.scheduler.api.servers.ip.engine.JobRendererInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.MasterServer;
import com.ralnoro.scheduler.api.servers.ip.engine.PredefinedCalendar;
import com.ralnoro.scheduler.api.servers.ip.engine.ScheduleIDInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.TopLevelFlow;
import com.ralnoro.scheduler.api.servers.ip.engine.TopLevelFlowIDInfo;
import com.ralnoro.scheduler.model.SchedulerException;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.springframework.jms.core.MessagePostProcessor;

/**
 * Implements MasterServer by turning each call into a request message on the cluster's request
 * queue and rebuilding the result from the reply that the cluster stores under the same request
 * ID.
 */
public class JMSMasterServer implements MasterServer {
    // System properties
    // Milliseconds to wait before timing out; values below 1000 are ignored
    public static final String Key_JMS_Master_Response_Timeout = "sas.dip.JMSResponseTimeout";

    // Milliseconds to wait before timing out the create session; values below 1000 are ignored
    public static final String Key_JMS_Master_CreateSessionResponse_Timeout = "sas.dip.JMSCreateSessionResponseTimeout";

    // Default timeout for standard request/response commands
    protected final static long DefaultResponseTimeout = 35000L;

    // Default timeout for create session requests/response commands
    protected final static long DefaultCreateSessionTimeout = 25000L;

    /**
     * Supplies every piece of shared state used here: the request queue, the cluster and node IDs,
     * the table of registered responders and stored replies, the shutdown flag, the loggers and
     * the flow manager.
     */
    protected JMSClusterSupport mCluster;

    /**
     * In milliseconds. Every request that does not pass its own override waits this long. The
     * constructor only replaces it with values of at least 1000.
     */
    protected long mResponseTimeout = DefaultResponseTimeout;
    /**
     * In milliseconds. It is used only by createSession, so a session request and an ordinary
     * request can time out differently.
     */
    protected long mCreateSessionTimeout = DefaultCreateSessionTimeout;

    /**
     * The cluster must be set before the timeouts are read, because both lookups pass mCluster's
     * logger.
     */
    public JMSMasterServer(JMSClusterSupport cluster) {
        super();

        mCluster = cluster;

        // Override the timeout
        long timeout = IPUtilities.getLongValue(System.getProperties(), Key_JMS_Master_Response_Timeout, mResponseTimeout, mCluster.getLogger());
        // Each lookup passes the current field value as its default. The threshold rejects small
        // settings: a property of 500 keeps 35000, while 2000 replaces it. Values of exactly 1000
        // are accepted.
        if (timeout >= 1000L)
            mResponseTimeout = timeout;

        // Override the create session timeout
        timeout = IPUtilities.getLongValue(System.getProperties(), Key_JMS_Master_CreateSessionResponse_Timeout, mCreateSessionTimeout, mCluster.getLogger());
        // Uses the same 1000 millisecond floor as the general timeout, so a property of 800 keeps
        // the 25000 default.
        if (timeout >= 1000L)
            mCreateSessionTimeout = timeout;
    }

    /**
     * Added to every request as clusterNodeID, which tells the receiver which node sent the
     * request.
     */
    public String getNodeID() {
        return mCluster.getNodeID();
    }

    @Override
    public String[] addFlows(final String sessionID, TopLevelFlow[] newFlows) {
        // Flows are serialized before sending because message properties can carry only strings
        // and primitives. The array is then packed into one string with
        // Utilities.createStringFromArray.
        final String[] flowDefs = new String[newFlows.length];

        for (int i = 0; i < newFlows.length; i++) {
            TopLevelFlow flow = newFlows[i];

            flowDefs[i] = flow.toSerializedForm();
        }

        // A new GUID for each call keys both the outgoing requestID property and the reply slot,
        // so concurrent calls from different threads do not pick up each other's replies.
        final String guid = GUID.newGUID();

        // The thread is registered before the message goes out, so the request ID is already known
        // to the cluster if the reply arrives very quickly.
        mCluster.addResponder(Thread.currentThread(), guid);

        // The converted body is an empty array. All request data travels in the string, int, long
        // and boolean properties that the post processor sets.
        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                // CallbackServer names this cluster so the receiver can address its reply. The
                // other requests set the same property for the same purpose.
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowDefs));
                message.setStringProperty("operation", "AddFlows");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        // Blocks this thread for up to mResponseTimeout milliseconds. It returns null if the wait
        // times out, is interrupted or fails.
        Object result = waitForResponse(guid);

        // A reply of any type other than String, including null after a timeout, is treated as no
        // answer.
        if (result instanceof String) {
            // The reply is decoded as an encoded string array. What the entries mean is decided by
            // the responding side.
            return Utilities.getArrayFromEncodedString((String) result);
        } else {
            return new String[0]; // No reply came back, so no flow is known to be added
        }
    }

    /**
     * Calendar operations are not sent over JMS, so each of them throws here instead of sending a
     * request.
     */
    @Override
    public String[] addPredefinedCalendars(String sessionID, PredefinedCalendar[] calendars) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public AbstractUserSession createSession(final String userID, final String password) {
        // Wraps the plain password so both overloads send through one path. A null password stays
        // null.
        return createSession(userID, (password != null ? new SealedString(password) : null));
    }

    @Override
    public AbstractUserSession createSession(final String userID, final SealedString password) {
        // Follows the same register, send and wait sequence as the other requests, but waits with
        // the separate create session timeout.
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "CreateSession");
                message.setStringProperty("userID", userID);
                // The sealed characters are turned back into a plain string because message
                // properties cannot hold a SealedString. A null password is sent as a null
                // property.
                message.setStringProperty("password", password != null ? String.valueOf(password.getCharacters()) : null);
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        // Passes mCreateSessionTimeout as the override, which replaces mResponseTimeout because it
        // is always at least 1000 and therefore positive.
        Object result = waitForResponse(guid, mCreateSessionTimeout);

        if (result instanceof String) {
            // The reply string is handed to the execution provider to rebuild a session object.
            // The flow manager is attached afterwards so the session can reach the local manager.
            AbstractUserSession userSession = mCluster.getManager().getExecutionProvider().constructSession((String) result);
            userSession.setFlowManager(mCluster.getManager());
            return userSession;
        } else {
            // Callers receive null when no String reply arrived, for example after a timeout.
            return null;
        }
    }

    @Override
    public String[] deleteFlows(final String sessionID, final String[] flowIDs) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        // Flow IDs are packed into mainData the same way that addFlows packs serialized flows.
        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowIDs));
                message.setStringProperty("operation", "DeleteFlows");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            return Utilities.getArrayFromEncodedString((String) result);
        } else {
            // Returns the input IDs unchanged. This differs from addFlows, holdFlows, releaseFlows
            // and runFlows, which return an empty array when no reply arrives.
            return flowIDs; // No reply came back, so no flow is known to be deleted
        }
    }

    @Override
    public TopLevelFlowIDInfo[] getAllFlowIDs(final String sessionID) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "GetAllFlowIDs");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            // Each entry is one serialized TopLevelFlowIDInfo. Entries are parsed one at a time so
            // a single bad entry does not discard the rest.
            String[] idInfoStrings = Utilities.getArrayFromEncodedString((String) result);

            List<TopLevelFlowIDInfo> idInfos = new ArrayList<>();

            for (int i = 0; i < idInfoStrings.length; i++) {
                String defString = idInfoStrings[i];

                try {
                    // A null parse result is skipped, and an exception is logged and skipped. The
                    // returned array can therefore be shorter than the reply: five entries with
                    // one malformed gives four infos.
                    TopLevelFlowIDInfo newFlowInfo = TopLevelFlowIDInfo.createFromSeralizedForm(defString, mCluster.getManager().getLogger());

                    if (newFlowInfo != null) {
                        idInfos.add(newFlowInfo);
                    }

                } catch (Exception e) {
                    // ignore the element
                    mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
                }
            }
            // Passing an empty array lets toArray allocate a new array of exactly the list's size.
            return idInfos.toArray(new TopLevelFlowIDInfo[0]);
        } else {
            return new TopLevelFlowIDInfo[0];
        }
    }

    @Override
    public PredefinedCalendar getCalendarForID(String calendarID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TopLevelFlow[] getFlowDefinitions(final String sessionID, final String[] flowIDs) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        // Requests the stored definitions for the given flow IDs. The reply carries one XML
        // document per flow.
        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowIDs));
                message.setStringProperty("operation", "GetFlowDefinitions");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            String[] flowDefs = Utilities.getArrayFromEncodedString((String) result);

            List<TopLevelFlow> defs = new ArrayList<>();

            for (int i = 0; i < flowDefs.length; i++) {
                String defString = flowDefs[i];

                try {
                    // Each definition is read as XML from an in-memory reader. A failing entry is
                    // logged at WARNING and skipped, so the result can hold fewer flows than were
                    // requested.
                    TopLevelFlow newFlow = TopLevelFlow.createFromXML(new BufferedReader(new StringReader(defString)), mCluster.getManager().getLogger());

                    if (newFlow != null) {
                        defs.add(newFlow);
                    }

                } catch (Exception e) {
                    // ignore the element
                    mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
                }

            }

            return defs.toArray(new TopLevelFlow[0]);
        } else {
            return new TopLevelFlow[0];
        }
    }

    @Override
    public FlowHistory[] getFlowHistories(final String sessionID, final String[] flowIDs, final int countPerFlow) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowIDs));
                // countPerFlow goes as an int property, while the flow IDs use the shared mainData
                // string.
                message.setIntProperty("auxData1", countPerFlow);
                message.setStringProperty("operation", "GetFlowHistories");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            String[] historiesAsString = Utilities.getArrayFromEncodedString((String) result);

            List<FlowHistory> histories = new ArrayList<>();

            for (int i = 0; i < historiesAsString.length; i++) {
                String historyString = historiesAsString[i];

                try {
                    // Each history string is parsed on its own. Null results and failed parses are
                    // dropped, so the result size need not match the number of flows.
                    FlowHistory history = FlowHistory.GetHistoryFromString(historyString, mCluster.getManager().getLogger());

                    if (history != null) {
                        histories.add(history);
                    }

                } catch (Exception e) {
                    // ignore the element
                    mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
                }
            }

            return histories.toArray(new FlowHistory[0]);
        } else {
            return new FlowHistory[0];
        }
    }

    @Override
    public FlowHistory[] getFlowHistory(final String sessionID, HistorySearchOptions options) {
        // The search options are serialized before the message is built, so the post processor
        // only copies an existing string.
        final String optionsString = options.toSerializedForm();

        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                // The operation name sent is SearchHistory, and it carries the serialized options
                // instead of a flow ID list.
                message.setStringProperty("mainData", optionsString);
                message.setStringProperty("operation", "SearchHistory");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        // Decodes and parses the reply the same way as getFlowHistories, dropping entries that
        // fail to parse.
        if (result instanceof String) {
            String[] historiesAsString = Utilities.getArrayFromEncodedString((String) result);

            List<FlowHistory> histories = new ArrayList<>();

            for (int i = 0; i < historiesAsString.length; i++) {
                String historyString = historiesAsString[i];

                try {
                    FlowHistory history = FlowHistory.GetHistoryFromString(historyString, mCluster.getManager().getLogger());

                    if (history != null) {
                        histories.add(history);
                    }

                } catch (Exception e) {
                    // ignore the element
                    mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
                }
            }

            return histories.toArray(new FlowHistory[0]);

        } else {
            return new FlowHistory[0];
        }
    }

    @Override
    public String getFlowID(final String sessionID, final String flowName) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                // The flow name is sent as-is in mainData. The reply, if it is a String, is
                // returned directly as the ID.
                message.setStringProperty("mainData", flowName);
                message.setStringProperty("operation", "GetFlowByName");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            return (String) result;
        } else {
            // Null means no String reply arrived. The caller cannot tell this apart from a name
            // that has no flow.
            return null;
        }
    }

    @Override
    public FlowInstance[] getInstanceDefinitions(final String sessionID, final String[] instanceIDs) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "GetInstanceDefinitions");
                message.setStringProperty("requestID", guid);
                // Here requestID is set before mainData. The order of property setters does not
                // matter, because all of them run before the message is sent.
                message.setStringProperty("mainData", Utilities.createStringFromArray(instanceIDs));

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            String[] instanceDefs = Utilities.getArrayFromEncodedString((String) result);

            List<FlowInstance> defs = new ArrayList<>();

            for (int i = 0; i < instanceDefs.length; i++) {
                String defString = instanceDefs[i];

                try {
                    // Only SchedulerException is caught and skipped here. Any other exception from
                    // createFromXML propagates out of this method, unlike the parsing loops in the
                    // other methods, which catch Exception.
                    FlowInstance newInstance = FlowInstance.createFromXML(new BufferedReader(new StringReader(defString)), mCluster.getManager().getLogger());

                    if (newInstance != null) {
                        defs.add(newInstance);
                    }

                } catch (SchedulerException e) {
                    // ignore the element and continue
                    mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
                }
            }

            // Returns only the instances that parsed to a non-null value.
            return defs.toArray(new FlowInstance[0]);
        } else {
            return new FlowInstance[0];
        }
    }

    @Override
    public ScheduleIDInfo[] getPredefinedCalendarIDInfos(String sessionID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PredefinedCalendar[] getPredefinedCalendars(String sessionID, String[] calendarIDs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] holdFlows(final String sessionID, final String[] flowIDs) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "HoldFlows");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowIDs));

                return message;
            }
        });

        Object result = waitForResponse(guid);

        // The decoded array holds the messages passed back by the responder. An empty fallback
        // means that no messages were received.
        if (result instanceof String) {
            return Utilities.getArrayFromEncodedString((String) result);
        } else {
            return new String[0]; // No reason was passed back so it succeeded without an error message
        }
    }

    @Override
    public boolean isAdministrator(final String sessionID) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "IsAdministrator");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        // Only a Boolean reply counts. A timeout, a null or a reply of another type yields false.
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    @Override
    public String[][] isPredefinedCalendarInUse(String sessionID, String scheduleID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean killExecutionItem(final String sessionID, final String flowInstanceID, final String subItemID, final boolean force) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "KillExecutionItem");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", flowInstanceID);
                // Property names are shared across operations but their types differ: for this
                // operation auxData1 is a string, while other operations use an int, long or
                // boolean.
                message.setStringProperty("auxData1", subItemID);
                // The force flag goes as a boolean property. In killFlowInstances the same flag
                // travels in auxData1 instead.
                message.setBooleanProperty("auxData2", force);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    @Override
    public String[] killFlowInstances(final String sessionID, final String[] instanceIDs, final boolean force) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "KillFlows");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", Utilities.createStringFromArray(instanceIDs));
                // For this operation auxData1 holds the force flag, while the instance IDs are
                // packed into mainData.
                message.setBooleanProperty("auxData1", force);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            return Utilities.getArrayFromEncodedString((String) result);
        } else {
            // As in deleteFlows, the requested IDs are returned when no reply arrives, instead of
            // an empty array.
            return instanceIDs; // No reply came back, so no instance is known to be killed
        }
    }

    @Override
    public String[] releaseFlows(final String sessionID, final String[] flowIDs) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "ReleaseFlows");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowIDs));

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            // A String reply is decoded into the list of messages. Any other reply falls through
            // to an empty array.
            return Utilities.getArrayFromEncodedString((String) result);
        } else {
            return new String[0]; // No reason was passed back so it succeeded without an error message
        }
    }

    @Override
    public String[] runFlows(final String sessionID, final String[] flowIDs) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "RunFlows");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowIDs));

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            // A String reply is decoded the same way as for holdFlows and releaseFlows.
            return Utilities.getArrayFromEncodedString((String) result);
        } else {
            return new String[0]; // No reason was passed back so it succeeded without an error message
        }
    }

    @Override
    public boolean terminateSession(final String sessionID) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "TerminateSession");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        // Returns false when no Boolean reply arrived, so a timeout looks the same as a refused
        // termination.
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean triggerExecutionItem(final String sessionID, final String flowInstanceID, final String subItemID) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "TriggerExecutionItem");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", flowInstanceID);
                // The instance ID goes in mainData and the sub-item ID in auxData1, matching the
                // layout used by killExecutionItem apart from the force flag.
                message.setStringProperty("auxData1", subItemID);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean updateFlow(final String sessionID, TopLevelFlow flow) {
        // Serialized once outside the post processor, as in addFlows, so that only a string is
        // captured by the anonymous class.
        final String flowString = flow.toSerializedForm();

        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "UpdateFlow");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", flowString);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        // Returns false unless the responder sends back a Boolean true.
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    @Override
    public boolean updatePredefinedCalendar(String sessionID, PredefinedCalendar newCalendarDef) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sent without a request ID and without registering a responder, so the call returns as soon
     * as the message is queued and never waits for a reply.
     */
    @Override
    public void markJobFinished(final String rendevousID, final int statusCode, final int exitCode) {
        // No sessionID is set. The rendezvous ID in mainData identifies the job, with the status
        // code and exit code in auxData1 and auxData2 as ints.
        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "MarkJobFinished");
                message.setStringProperty("mainData", rendevousID);
                message.setIntProperty("auxData1", statusCode);
                message.setIntProperty("auxData2", exitCode);

                return message;
            }
        });
    }

    /**
     * Also fire-and-forget. The start time goes as a long property and the renderer name as a
     * string.
     */
    @Override
    public void updateJobStartInfo(final String rendevousID, final long startTime, final String rendererName) {
        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "UpdateJobStart");
                message.setStringProperty("mainData", rendevousID);
                message.setLongProperty("auxData1", startTime);
                message.setStringProperty("auxData2", rendererName);

                return message;
            }
        });
    }

    /**
     * Both stream getters share getStreamData and differ only in the operation name sent.
     */
    @Override
    public int getErrorStreamData(String sessionID, String flowID, String instanceID, String uniqueSubitemID, long startPos, int maxCharacters, StringBuffer buffer) {
        return getStreamData("GetErrorData", sessionID, flowID, instanceID, uniqueSubitemID, startPos, maxCharacters, buffer);
    }

    @Override
    public int getOutputStreamData(String sessionID, String flowID, String instanceID, String uniqueSubitemID, long startPos, int maxCharacters, StringBuffer buffer) {
        return getStreamData("GetOutputData", sessionID, flowID, instanceID, uniqueSubitemID, startPos, maxCharacters, buffer);
    }

    /**
     * Appends the returned text to the caller's buffer and returns the character count that the
     * reply reports. It returns -1 when no usable reply arrives; in that case the buffer is left
     * unchanged.
     */
    public int getStreamData(final String opCode, final String sessionID, final String flowID, final String instanceID, final String uniqueSubitemID, final long startPos, final int maxCharacters, StringBuffer buffer) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", opCode);
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", flowID);
                message.setStringProperty("auxData1", instanceID);
                message.setStringProperty("auxData2", uniqueSubitemID);
                // The start position is a long and the maximum count an int, so the receiver must
                // read auxData3 and auxData4 with the matching typed getters.
                message.setLongProperty("auxData3", startPos);
                message.setIntProperty("auxData4", maxCharacters);

                return message;
            }
        });

        // Unlike the other requests, there is no instanceof check here. Any reply problem surfaces
        // as an exception in the block below.
        Object result = waitForResponse(guid);

        try {
            // A null reply casts without error and then fails on getData with a
            // NullPointerException. A reply of another type fails the cast. Both cases are logged
            // and end at the -1 return.
            OutputHolder holder = (OutputHolder) result;

            // Appends before returning the count, so the buffer gains data only when the whole
            // reply was readable.
            buffer.append(holder.getData());

            return holder.getCharsRead();

        } catch (Exception e) {
            mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
        }

        // -1 marks a failed request, which keeps it separate from a reply that reports zero
        // characters read.
        return -1;
    }

    @Override
    public Collection<JobRendererInfo> getJobRendererSnapshots() {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "GetRendererSnapshots");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        // The list is created before the wait so that every path returns a list, empty when no
        // String reply arrived.
        List<JobRendererInfo> results = new ArrayList<>();

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            String[] infos = Utilities.getArrayFromEncodedString((String) result);

            for (String serializedData : infos) {
                try {
                    // Each entry is rebuilt from its serialized form. Null results are skipped,
                    // and exceptions are logged and skipped.
                    JobRendererInfo object = JobRendererInfo.createFromData(serializedData);

                    if (object != null) {
                        results.add(object);
                    }

                } catch (Exception e) {
                    mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
                }
            }

            return results;
        }

        return results;
    }

    @Override
    public Properties getMasterServerConfig() {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "GetMasterServerConfig");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            Properties props = new Properties();

            try {
                // The string is turned into bytes with the platform default charset. The bytes are
                // then read by Properties.load.
                props.load(new ByteArrayInputStream(((String) result).getBytes()));

            } catch (IOException e) {
                mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
            }

            // If loading fails partway, the keys read before the failure are still returned.
            return props;
        }
        return new Properties();
    }

    @Override
    public List<Long> getNextTriggerTimes(List<String> flowIDs, final Calendar startTime) {
        // Copied to an array before the post processor runs, because
        // Utilities.createStringFromArray takes an array and the anonymous class needs a final
        // reference.
        final String[] flowArray = flowIDs.toArray(new String[0]);
        final String guid = GUID.newGUID();

        // A null start time is sent as 0. Otherwise the calendar's epoch milliseconds are sent.
        long startTimeCode = 0;

        if (startTime != null) {
            startTimeCode = startTime.getTimeInMillis();
        }

        // A separate final copy is needed because startTimeCode is reassigned and so cannot be
        // captured by the anonymous class.
        final long finalStartTime = startTimeCode;

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "GetNextTriggerTimes");
                message.setStringProperty("requestID", guid);
                message.setStringProperty("mainData", Utilities.createStringFromArray(flowArray));
                message.setLongProperty("auxData1", finalStartTime);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            // Decodes the reply into one Long per flow, in the order the flow IDs were sent.
            Long[] longArray = Utilities.getLongArrayFromEncodedString((String) result);

            List<Long> results = new ArrayList<>();

            // A reply longer than the request is kept whole; nothing is trimmed.
            results.addAll(Arrays.asList(longArray));

            // Pad with zeros so there is one entry per requested flow
            for (int i = results.size(); i < flowIDs.size(); i++) {
                // A 0 fills each missing slot. For three flows and a two-entry reply, the result
                // is the two times followed by 0.
                results.add(Long.valueOf(0));
            }

            return results;
        }
        // With no String reply, the result is one 0 per requested flow, so callers can still index
        // it by flow position.
        List<Long> results = new ArrayList<>();

        for (int i = 0; i < flowIDs.size(); i++) {
            results.add(Long.valueOf(0));
        }

        return results;
    }

    @Override
    public String getJobRoutingRulesXML(final String sessionID) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "GetJobRoutingRules");
                message.setStringProperty("requestID", guid);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        if (result instanceof String) {
            return (String) result;
        }
        // An empty string means no String reply arrived. Callers cannot tell this apart from an
        // empty rule set sent back by the responder.
        return "";
    }

    @Override
    public boolean setJobRoutingRulesXML(final String sessionID, final String xml) {
        final String guid = GUID.newGUID();

        mCluster.addResponder(Thread.currentThread(), guid);

        mCluster.getRequestQueue().convertAndSend(new Object[0], new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message message) throws JMSException {
                message.setStringProperty("CallbackServer", mCluster.getClusterID());
                message.setStringProperty("sessionID", sessionID);
                message.setStringProperty("clusterNodeID", getNodeID());
                message.setStringProperty("operation", "SetJobRoutingRules");
                message.setStringProperty("requestID", guid);
                // The rules XML is sent whole in mainData without any encoding.
                message.setStringProperty("mainData", xml);

                return message;
            }
        });

        Object result = waitForResponse(guid);

        // Returns false when no Boolean reply arrived, so a timeout reads the same as a rejected
        // update.
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        } else {
            return false;
        }
    }

    /**
     * A zero override means mResponseTimeout is used.
     */
    protected Object waitForResponse(String guid) {
        return waitForResponse(guid, 0);
    }

    /**
     * Polls the cluster's reply store for the given request ID. It returns whatever getResponse
     * yields for that ID, or null if an exception is thrown.
     */
    protected Object waitForResponse(String guid, long overrideTimeout) {
        // Only a positive override replaces the default. Zero or a negative value keeps
        // mResponseTimeout.
        long timeout = mResponseTimeout;
        if (overrideTimeout > 0) {
            timeout = overrideTimeout;
        }

        try {
            // The wall clock start is taken after any setup, so the timeout measures only the
            // polling.
            long startTime = System.currentTimeMillis();

            // Poll until the response arrives, the cluster shuts down or the timeout expires
            while ((!mCluster.isShuttingDown()) && (!mCluster.hasResponse(guid))) {
                // The elapsed time is checked before each sleep. With the 35000 default, the loop
                // ends on the first check after more than 35000 ms, which can be up to about 250
                // ms later than that.
                if (System.currentTimeMillis() - startTime > timeout) {
                    mCluster.getLogger().logMessage(Level.FINE, "Timeout waiting for jms response: " + guid);
                    break;
                }

                // A 250 ms interval bounds both the added delay after a reply arrives and how
                // often the cluster is queried.
                Thread.sleep(250);
            }

            // getResponse is called even after a timeout or shutdown, so a reply that arrives
            // after the last loop check can still be returned. Otherwise the result depends on the
            // cluster for a missing entry.
            return mCluster.getResponse(guid);

        } catch (Exception e) {
            // Restores the interrupt flag that sleep cleared, so code further up the call stack
            // can still see that the thread was interrupted.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
            // A null return sends every caller to its fallback branch, because null never passes
            // the instanceof checks.
            return null;
        }
    }
}
