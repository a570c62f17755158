/*
 * Carries out the master's operations for any cluster node by sending each request as an Object[]
 * message to the master's address. It then polls for the reply that the cluster support object
 * stores under a fresh GUID, waiting up to the cluster's timeout. Each message holds the operation
 * name, then the arguments, then that GUID; getNextTriggerTimes is the one exception and puts a
 * start time after the GUID. Replies are checked by type, so a missing or unexpected reply turns
 * into each method's fallback, such as false, null, -1, an empty array or the requested IDs. Job
 * start and finish reports are sent without waiting, to the execution master when one is set.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.jgroups;

import com.ralnoro.entities.GUID;
import com.ralnoro.net.crypto.SealedString;
import com.ralnoro.scheduler.api.servers.ip.engine.AbstractUserSession;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowHistory;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowInstance;
import com.ralnoro.scheduler.api.servers.ip.engine.HistorySearchOptions;
import com.ralnoro.scheduler.api.servers.ip.engine.JobRendererInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.MasterServer;
import com.ralnoro.scheduler.api.servers.ip.engine.PredefinedCalendar;
import com.ralnoro.scheduler.api.servers.ip.engine.ScheduleIDInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.TopLevelFlow;
import com.ralnoro.scheduler.api.servers.ip.engine.TopLevelFlowIDInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;

/**
 * The master as seen from any node of a JGroups cluster: each call goes to the master's
 * MyRequestHandler, and the reply comes back as a "_Response" message that the handler stores.
 */
public class JGroupsMasterServer implements MasterServer {
	/**
	 * Supplies the dispatchers, the timeout, the logger and the per-GUID reply store that request
	 * polls.
	 */
	private JGroupsClusterSupport mCluster;

	/**
	 * Receives every request, and also the job reports when no execution master is set.
	 */
	private Address mMaster;

	/**
	 * May be null; when it is set, job start and finish reports go here through the execution
	 * dispatcher instead of to the master.
	 */
	private Address mExecutionMaster;

	public JGroupsMasterServer(JGroupsClusterSupport cluster, Address master, Address executionMaster) {
		mCluster = cluster;
		mMaster = master;
		mExecutionMaster = executionMaster;
	}

	/**
	 * Works like a Function, except that parse may throw a checked exception, such as the
	 * SchedulerException from the XML readers, which parseAll catches and logs.
	 */
	private interface Parser<T> {
		T parse(String data) throws Exception;
	}

	/** Sends the operation to the master and waits, up to the cluster's timeout, for its reply. */
	private Object request(String guid, Object... data) {
		// The responder is registered before the message is sent, so it already exists by the time
		// any reply for this GUID can arrive.
		mCluster.addResponder(Thread.currentThread(), guid);
		try {
			send(mCluster.getDispatcher(), mMaster, data);
			// Polls every 10 ms until a reply is stored or the deadline passes; with a 5000 ms
			// timeout that comes to at most about 500 checks.
			long deadline = System.currentTimeMillis() + mCluster.getTimeout();
			while (!mCluster.hasResponse(guid) && System.currentTimeMillis() < deadline)
				Thread.sleep(10);
		} catch (Exception e) {
			// After an interrupted sleep the thread's interrupt flag is restored before logging,
			// and the method still returns whatever reply is stored.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			mCluster.mLogger.logMessage(Level.WARNING, e);
		}
		// The reply is read even after a send failure, an interruption or a timeout, so every
		// caller checks the reply's type before using it.
		return mCluster.getResponse(guid);
	}

	private void send(MessageDispatcher dispatcher, Address target, Object[] data) throws Exception {
		Message message = new Message();
		message.setObject(data);
		// GET_NONE makes castMessage return without collecting responses, because the reply comes
		// back as a separate message. DONT_BUNDLE and NO_FC send the message at once, without
		// bundling or flow control. Anycasting with the one-element target list sends it to that
		// address only.
		RequestOptions opts = new RequestOptions(ResponseMode.GET_NONE, mCluster.getTimeout())
				.flags(Message.Flag.DONT_BUNDLE, Message.Flag.NO_FC).anycasting(true);
		dispatcher.castMessage(Collections.singletonList(target), message.getBuffer2(), opts);
	}

	/** Reports from the node that ran a job expect no reply. */
	private void report(Object... data) {
		try {
			// Send failures are logged and not thrown, so a report never raises an exception to
			// its caller.
			if (mExecutionMaster != null)
				send(mCluster.getExecutionDispatcher(), mExecutionMaster, data);
			else
				send(mCluster.getDispatcher(), mMaster, data);
		} catch (Exception e) {
			mCluster.mLogger.logMessage(Level.WARNING, e);
		}
	}

	private static String[] strings(Object result) {
		// Any reply that is not a String[], including no reply at all, becomes an empty array.
		return (result instanceof String[]) ? (String[]) result : new String[0];
	}

	/** Parses each string of a reply; one that does not parse is logged and left out. */
	private <T> T[] parseAll(Object result, Parser<T> parser, T[] empty) {
		// For example, a reply of three strings whose second one throws gives a two-element array;
		// a null result from the parser is dropped in the same way.
		List<T> values = new ArrayList<T>();
		for (String data : strings(result)) {
			try {
				T value = parser.parse(data);
				if (value != null)
					values.add(value);
			} catch (Exception e) {
				mCluster.mLogger.logMessage(Level.WARNING, e);
			}
		}
		return values.toArray(empty);
	}

	private int getStreamData(String opName, String sessionID, String flowID, String instanceID,
			String uniqueSubitemID, long startPos, int maxCharacters, StringBuffer buffer) {
		// The GUID is placed in the message as well as being used as the key for the reply.
		String guid = GUID.newGUID();
		Object result = request(guid, opName, sessionID, flowID, instanceID, uniqueSubitemID, startPos,
				maxCharacters, guid);
		// Without an OutputHolder reply, the buffer is left untouched and -1 is returned;
		// otherwise the holder's data is appended and its character count is returned.
		if (!(result instanceof JGroupsClusterSupport.OutputHolder))
			return -1;
		JGroupsClusterSupport.OutputHolder holder = (JGroupsClusterSupport.OutputHolder) result;
		buffer.append(holder.getData());
		return holder.getCharsRead();
	}

	@Override
	public String[] addFlows(String sessionID, TopLevelFlow[] newFlows) {
		// Each flow is sent as the XML text from toSerializedForm; the reply's String[] is
		// returned as it is, or an empty array when there is none.
		String[] flowDefs = new String[newFlows.length];
		for (int i = 0; i < newFlows.length; i++)
			flowDefs[i] = newFlows[i].toSerializedForm();
		String guid = GUID.newGUID();
		return strings(request(guid, "AddFlows", sessionID, flowDefs, guid));
	}

	@Override
	@Deprecated
	public AbstractUserSession createSession(String userID, String password) {
		// A null password stays null; any other password is sealed and passed on to the overload
		// below.
		return createSession(userID, (password != null) ? new SealedString(password) : null);
	}

	@Override
	public AbstractUserSession createSession(String userID, SealedString password) {
		String guid = GUID.newGUID();
		// The master receives the password's characters as a String, or null.
		Object result = request(guid, "CreateSession", userID,
				(password != null) ? new String(password.getCharacters()) : null, guid);
		// Any reply other than a String, including no reply, gives a null session.
		if (!(result instanceof String))
			return null;
		// The session is built locally from the returned string by the manager's execution
		// provider, then tied to that manager when one was built.
		AbstractUserSession session = mCluster.getManager().getExecutionProvider().constructSession((String) result);
		if (session != null)
			session.setFlowManager(mCluster.getManager());
		return session;
	}

	@Override
	public boolean terminateSession(String sessionID) {
		String guid = GUID.newGUID();
		// Boolean.TRUE.equals turns no reply, or any reply that is not a Boolean, into false; the
		// other boolean operations below work the same way.
		return Boolean.TRUE.equals(request(guid, "TerminateSession", sessionID, guid));
	}

	@Override
	public boolean isAdministrator(String sessionID) {
		String guid = GUID.newGUID();
		return Boolean.TRUE.equals(request(guid, "IsAdministrator", sessionID, guid));
	}

	@Override
	public String[] deleteFlows(String sessionID, String[] flowIDs) {
		String guid = GUID.newGUID();
		Object result = request(guid, "DeleteFlows", sessionID, flowIDs, guid);
		// holdFlows, releaseFlows and runFlows fall back to an empty array, but this method falls
		// back to every requested ID.
		return (result instanceof String[]) ? (String[]) result : flowIDs; // no reply: none is known to be done
	}

	@Override
	public TopLevelFlowIDInfo[] getAllFlowIDs(String sessionID) {
		String guid = GUID.newGUID();
		// createFromSeralizedForm returns null for a wrong field count, and parseAll drops such
		// entries.
		return parseAll(request(guid, "GetAllFlowIDs", sessionID, guid),
				data -> TopLevelFlowIDInfo.createFromSeralizedForm(data, mCluster.mLogger), new TopLevelFlowIDInfo[0]);
	}

	@Override
	public TopLevelFlow[] getFlowDefinitions(String sessionID, String[] flowIDs) {
		String guid = GUID.newGUID();
		// A definition that is not well-formed XML, or that has a bad trigger, throws
		// SchedulerException, which parseAll logs before skipping that flow.
		return parseAll(request(guid, "GetFlowDefinitions", sessionID, flowIDs, guid),
				data -> TopLevelFlow.createFromXML(new BufferedReader(new StringReader(data)), mCluster.mLogger),
				new TopLevelFlow[0]);
	}

	@Override
	public String getFlowID(String sessionID, String flowName) {
		String guid = GUID.newGUID();
		// The master's operation is named GetFlowByName; any reply that is not a String gives
		// null.
		Object result = request(guid, "GetFlowByName", sessionID, flowName, guid);
		return (result instanceof String) ? (String) result : null;
	}

	@Override
	public boolean updateFlow(String sessionID, TopLevelFlow flow) {
		String guid = GUID.newGUID();
		// The whole flow is sent as XML, so the master receives its jobs and trigger along with
		// its ID.
		return Boolean.TRUE.equals(request(guid, "UpdateFlow", sessionID, flow.toSerializedForm(), guid));
	}

	@Override
	public String[] holdFlows(String sessionID, String[] flowIDs) {
		String guid = GUID.newGUID();
		return strings(request(guid, "HoldFlows", sessionID, flowIDs, guid));
	}

	@Override
	public String[] releaseFlows(String sessionID, String[] flowIDs) {
		String guid = GUID.newGUID();
		return strings(request(guid, "ReleaseFlows", sessionID, flowIDs, guid));
	}

	@Override
	public String[] runFlows(String sessionID, String[] flowIDs) {
		String guid = GUID.newGUID();
		return strings(request(guid, "RunFlows", sessionID, flowIDs, guid));
	}

	@Override
	public String[] killFlowInstances(String sessionID, String[] instanceIDs, boolean force) {
		String guid = GUID.newGUID();
		Object result = request(guid, "KillFlows", sessionID, instanceIDs, force, guid);
		return (result instanceof String[]) ? (String[]) result : instanceIDs; // no reply: none is known to be done
	}

	@Override
	public boolean killExecutionItem(String sessionID, String flowInstanceID, String subItemID, boolean force) {
		String guid = GUID.newGUID();
		return Boolean.TRUE.equals(request(guid, "KillExecutionItem", sessionID, flowInstanceID, subItemID, force, guid));
	}

	@Override
	public boolean triggerExecutionItem(String sessionID, String flowInstanceID, String subItemID) {
		String guid = GUID.newGUID();
		return Boolean.TRUE.equals(request(guid, "TriggerExecutionItem", sessionID, flowInstanceID, subItemID, guid));
	}

	@Override
	public FlowInstance[] getInstanceDefinitions(String sessionID, String[] instanceIDs) {
		String guid = GUID.newGUID();
		return parseAll(request(guid, "GetInstanceDefinitions", sessionID, instanceIDs, guid),
				data -> FlowInstance.createFromXML(new BufferedReader(new StringReader(data)), mCluster.mLogger),
				new FlowInstance[0]);
	}

	@Override
	public FlowHistory[] getFlowHistories(String sessionID, String[] flowIDs, int countPerFlow) {
		String guid = GUID.newGUID();
		return parseAll(request(guid, "GetFlowHistories", sessionID, flowIDs, countPerFlow, guid),
				data -> FlowHistory.GetHistoryFromString(data, mCluster.mLogger), new FlowHistory[0]);
	}

	@Override
	public FlowHistory[] getFlowHistory(String sessionID, HistorySearchOptions options) {
		String guid = GUID.newGUID();
		// options must not be null, because its serialized form is built here before anything is
		// sent.
		return parseAll(request(guid, "SearchHistory", sessionID, options.toSerializedForm(), guid),
				data -> FlowHistory.GetHistoryFromString(data, mCluster.mLogger), new FlowHistory[0]);
	}

	@Override
	public int getOutputStreamData(String sessionID, String flowID, String instanceID, String uniqueSubitemID,
			long startPos, int maxCharacters, StringBuffer buffer) {
		// Output and error reads share getStreamData and differ only in the operation name.
		return getStreamData("GetOutputData", sessionID, flowID, instanceID, uniqueSubitemID, startPos,
				maxCharacters, buffer);
	}

	@Override
	public int getErrorStreamData(String sessionID, String flowID, String instanceID, String uniqueSubitemID,
			long startPos, int maxCharacters, StringBuffer buffer) {
		return getStreamData("GetErrorData", sessionID, flowID, instanceID, uniqueSubitemID, startPos,
				maxCharacters, buffer);
	}

	@Override
	public Collection<JobRendererInfo> getJobRendererSnapshots() {
		String guid = GUID.newGUID();
		// Arrays.asList gives a fixed-size list, so callers cannot add to or remove from the
		// result.
		return Arrays.asList(parseAll(request(guid, "GetRendererSnapshots", guid), JobRendererInfo::createFromData,
				new JobRendererInfo[0]));
	}

	@Override
	public Properties getMasterServerConfig() {
		String guid = GUID.newGUID();
		// The master's configuration arrives as properties text and is loaded into a new
		// Properties object; no reply, or a failed load, leaves it empty.
		Object result = request(guid, "GetMasterServerConfig", guid);
		Properties props = new Properties();
		if (result instanceof String) {
			try {
				props.load(new StringReader((String) result));
			} catch (IOException e) {
				mCluster.mLogger.logMessage(Level.WARNING, e);
			}
		}
		return props;
	}

	@Override
	public List<Long> getNextTriggerTimes(List<String> flowIDs, Calendar startTime) {
		String guid = GUID.newGUID();
		// Unlike the other requests, this message does not end with the GUID: the start time in
		// milliseconds follows it, and a null start time is sent as 0.
		Object result = request(guid, "GetNextTriggerTimes", flowIDs.toArray(new String[0]), guid,
				(startTime != null) ? startTime.getTimeInMillis() : 0L);
		// Without a Long[] reply, each flow gets 0, so three flow IDs give [0, 0, 0]; that list
		// can be changed, unlike the Arrays.asList result above.
		if (result instanceof Long[])
			return Arrays.asList((Long[]) result);
		return new ArrayList<Long>(Collections.nCopies(flowIDs.size(), 0L));
	}

	@Override
	public void markJobFinished(String rendevousID, int statusCode, int exitCode) {
		// Reports are not awaited and carry no GUID; the rendevousID is the only key sent with
		// them.
		report("MarkJobFinished", rendevousID, statusCode, exitCode);
	}

	@Override
	public void updateJobStartInfo(String rendevousID, long startTime, String rendererName) {
		report("UpdateJobStart", rendevousID, startTime, rendererName);
	}

	/**
	 * From here to the end of the class, the calendar and job-routing-rule operations are not sent
	 * to the master; each of them throws UnsupportedOperationException.
	 */
	@Override
	public String[] addPredefinedCalendars(String sessionID, PredefinedCalendar[] calendars) {
		throw new UnsupportedOperationException();
	}

	@Override
	public PredefinedCalendar getCalendarForID(String calendarID) {
		throw new UnsupportedOperationException();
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
	public String[][] isPredefinedCalendarInUse(String sessionID, String scheduleID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean updatePredefinedCalendar(String sessionID, PredefinedCalendar newCalendarDef) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getJobRoutingRulesXML(String sessionID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setJobRoutingRulesXML(String sessionID, String xml) {
		throw new UnsupportedOperationException();
	}
}
