/*
 * Declares the operations a node asks of the cluster's master: creating and ending sessions,
 * adding, updating, deleting, holding, releasing and running flows, querying instances and
 * histories, reading job output, and reporting job starts and finishes. Most operations take a
 * session ID as their first argument; the job reports, the calendar lookup by ID, the renderer
 * snapshots, the configuration and the trigger times do not. Batch operations take arrays of IDs
 * and return arrays.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.net.crypto.SealedString;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The operations that any node asks of the cluster's master.
 */
public interface MasterServer {
	String[] addFlows(String sessionID, TopLevelFlow[] newFlows);

	String[] addPredefinedCalendars(String sessionID, PredefinedCalendar[] calendars);

	/**
	 * Deprecated in favour of the overload below, which takes the password as a SealedString
	 * instead of a plain String.
	 */
	@Deprecated
	AbstractUserSession createSession(String userID, String password);

	AbstractUserSession createSession(String userID, SealedString password);

	String[] deleteFlows(String sessionID, String[] flowIDs);

	TopLevelFlowIDInfo[] getAllFlowIDs(String sessionID);

	PredefinedCalendar getCalendarForID(String calendarID);

	TopLevelFlow[] getFlowDefinitions(String sessionID, String[] flowIDs);

	FlowHistory[] getFlowHistories(String sessionID, String[] flowIDs, int countPerFlow);

	FlowHistory[] getFlowHistory(String sessionID, HistorySearchOptions options);

	String getFlowID(String sessionID, String flowName);

	FlowInstance[] getInstanceDefinitions(String sessionID, String[] instanceIDs);

	ScheduleIDInfo[] getPredefinedCalendarIDInfos(String sessionID);

	PredefinedCalendar[] getPredefinedCalendars(String sessionID, String[] calendarIDs);

	String[] holdFlows(String sessionID, String[] flowIDs);

	boolean isAdministrator(String sessionID);

	String[][] isPredefinedCalendarInUse(String sessionID, String scheduleID);

	boolean killExecutionItem(String sessionID, String flowInstanceID, String subItemID, boolean force);

	String[] killFlowInstances(String sessionID, String[] instanceIDs, boolean force);

	String[] releaseFlows(String sessionID, String[] flowIDs);

	String[] runFlows(String sessionID, String[] flowIDs);

	boolean terminateSession(String sessionID);

	boolean triggerExecutionItem(String sessionID, String flowInstanceID, String subItemID);

	boolean updateFlow(String sessionID, TopLevelFlow flow);

	boolean updatePredefinedCalendar(String sessionID, PredefinedCalendar newCalendarDef);

	/**
	 * The two job reports below are keyed by a rendevousID rather than a session and return
	 * nothing.
	 */
	void markJobFinished(String rendevousID, int statusCode, int exitCode);

	void updateJobStartInfo(String rendevousID, long startTime, String rendererName);

	/**
	 * Appends up to maxCharacters of an item's error stream, read from startPos, to buffer and
	 * returns a count; in the JGroups implementation the count is the characters read, or -1
	 * without a usable reply.
	 */
	int getErrorStreamData(String sessionID, String flowID, String instanceID, String uniqueSubitemID,
			long startPos, int maxCharacters, StringBuffer buffer);

	int getOutputStreamData(String sessionID, String flowID, String instanceID, String uniqueSubitemID,
			long startPos, int maxCharacters, StringBuffer buffer);

	Collection<JobRendererInfo> getJobRendererSnapshots();

	Properties getMasterServerConfig();

	/**
	 * Returns one trigger time per flow ID; the JGroups implementation answers 0 for each ID when
	 * no reply arrives.
	 */
	List<Long> getNextTriggerTimes(List<String> flowIDs, Calendar startTime);

	String getJobRoutingRulesXML(String sessionID);

	boolean setJobRoutingRulesXML(String sessionID, String xml);
}
