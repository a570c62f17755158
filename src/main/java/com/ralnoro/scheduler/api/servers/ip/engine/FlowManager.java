/*
 * Keeps the master's flows, their instances, the ended instances' histories and the job routing
 * rules in memory, guarded by this object's monitor. Running a flow creates an instance with one
 * item per job and starts item 0 on the execution context the cluster assigns. markJobFinished,
 * called when a job ends, starts the next item, or ends the instance and appends a history. Once
 * initialize runs, a daemon timer checks the time triggers every second, but only while this node
 * is master. Job output is read back from the provider's files.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.entities.GUID;
import com.ralnoro.net.crypto.SealedString;
import com.ralnoro.scheduler.model.SchedulerException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * The scheduler engine on the master: sessions, flows, their instances and histories, and the
 * time triggers. Every operation that takes a session ID does nothing for an unknown session.
 */
public class FlowManager {
	private static final ClientLogger sDefaultLogger = new ClientLogger("com.ralnoro.scheduler");

	private static final String TimeTriggerKey = "TimeTrigger";

	private final Properties mServerConfig;
	private final ExecutionProviderBase mProvider;
	private final ClusterSupport mCluster;
	/**
	 * Always the shared static logger, so every manager in the process logs to the same place.
	 */
	private final ClientLogger mLogger = sDefaultLogger;

	/**
	 * setServerUninitialized clears it, which stops time triggers from firing without stopping the
	 * timer.
	 */
	private boolean mInitialized;
	private Timer mTriggerTimer;
	/**
	 * A single daemon thread, so deferred actions run one at a time in submission order and do not
	 * keep the JVM alive.
	 */
	private final ExecutorService mAsyncQueue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "flow-manager-queue");
		t.setDaemon(true);
		return t;
	});

	private final Map<String, TopLevelFlow> mFlows = new LinkedHashMap<String, TopLevelFlow>();
	/**
	 * The time each flow was added. fireTimeTriggers searches for due times only from this point,
	 * so a flow never fires for trigger times before it existed.
	 */
	private final Map<String, Long> mFlowAddedTimes = new HashMap<String, Long>();
	private final Map<String, FlowInstance> mInstances = new LinkedHashMap<String, FlowInstance>();
	/**
	 * Maps each item's unique instance ID, which is also its rendezvous ID, to its instance, so
	 * job callbacks that carry only that ID can find the instance.
	 */
	private final Map<String, FlowInstance> mInstancesByItem = new HashMap<String, FlowInstance>();
	private final List<FlowHistory> mHistories = new ArrayList<FlowHistory>();
	private String mJobRoutingRulesXML = "";

	public FlowManager(Properties serverConfig, ExecutionProviderBase provider) {
		mServerConfig = serverConfig;
		mProvider = provider;
		mCluster = provider.getClusteringServer();
		mCluster.setManager(this);
	}

	public static ClientLogger getDefaultLogger() {
		return sDefaultLogger;
	}

	public ClientLogger getLogger() {
		return mLogger;
	}

	public ExecutionProviderBase getExecutionProvider() {
		return mProvider;
	}

	public Properties getServerConfig() {
		return mServerConfig;
	}

	/**
	 * The timer is created only when it is null, so repeated initialize calls add no second timer;
	 * the first check runs one second after the call.
	 */
	public synchronized void initialize() {
		mInitialized = true;
		if (mTriggerTimer == null) {
			mTriggerTimer = new Timer("flow-triggers", true);
			mTriggerTimer.schedule(new TimerTask() {
				public void run() {
					fireTimeTriggers();
				}
			}, 1000, 1000);
		}
	}

	public synchronized void setServerUninitialized() {
		mInitialized = false;
	}

	/** Runs the action on the manager's one background thread, after those queued before it. */
	public void addActionToNoPersistenceAsyncQueue(final DeferredManagerAction action) {
		mAsyncQueue.execute(new Runnable() {
			public void run() {
				try {
					action.execute();
				} catch (ShutdownException e) {
					mLogger.logMessage(Level.WARNING, e);
				}
			}
		});
	}

	// sessions

	public synchronized AbstractUserSession createSession(String userID, SealedString password) {
		// A null or empty user ID gets no session. Otherwise the provider stores a new UserInfo,
		// replacing any earlier one for that ID.
		if (userID == null || userID.isEmpty())
			return null;
		UserInfo user = new UserInfo(userID);
		AbstractUserSession session = mProvider.addSession(user);
		session.setFlowManager(this);
		// Lets the cluster keep the session outside the master's memory; the base does nothing.
		mCluster.persistSessionHook(user, session);
		return session;
	}

	public synchronized boolean terminateSession(String sessionID) {
		return mProvider.removeSession(sessionID);
	}

	public synchronized boolean isAdministrator(String sessionID) {
		AbstractUserSession session = mProvider.getSession(sessionID);
		if (session == null)
			return false;
		// PIP.Administrators is a comma-separated list, and each entry is trimmed before
		// comparing, so "u1, u2" makes both u1 and u2 administrators.
		for (String admin : mServerConfig.getProperty("PIP.Administrators", "").split(",")) {
			if (admin.trim().equals(session.getUserID()))
				return true;
		}
		return false;
	}

	private boolean isValid(String sessionID) {
		return mProvider.getSession(sessionID) != null;
	}

	// flows

	public synchronized String[] addFlows(String sessionID, TopLevelFlow[] flows) {
		if (!isValid(sessionID))
			return new String[0];
		String[] flowIDs = new String[flows.length];
		for (int i = 0; i < flows.length; i++) {
			// Each flow gets a fresh ID even if it already had one, and the caller's flow objects
			// are changed in place.
			flowIDs[i] = GUID.newGUID();
			flows[i].setFlowID(flowIDs[i]);
			mFlows.put(flowIDs[i], flows[i]);
			mFlowAddedTimes.put(flowIDs[i], System.currentTimeMillis());
		}
		return flowIDs;
	}

	public synchronized boolean updateFlow(String sessionID, TopLevelFlow flow) {
		// Only an existing flow ID is replaced, and the added time stays the one recorded by
		// addFlows.
		if (!isValid(sessionID) || !mFlows.containsKey(flow.getFlowID()))
			return false;
		mFlows.put(flow.getFlowID(), flow);
		return true;
	}

	/** @return the IDs that could not be deleted */
	public synchronized String[] deleteFlows(String sessionID, String[] flowIDs) {
		List<String> failed = new ArrayList<String>();
		// With an unknown session nothing is deleted and the result is empty.
		if (isValid(sessionID)) {
			for (String flowID : flowIDs) {
				if (mFlows.remove(flowID) == null)
					failed.add(flowID);
			}
		}
		return failed.toArray(new String[0]);
	}

	public synchronized TopLevelFlow[] getFlowDefinitions(String sessionID, String[] flowIDs) {
		List<TopLevelFlow> flows = new ArrayList<TopLevelFlow>();
		if (isValid(sessionID)) {
			for (String flowID : flowIDs) {
				if (mFlows.containsKey(flowID))
					flows.add(mFlows.get(flowID));
			}
		}
		return flows.toArray(new TopLevelFlow[0]);
	}

	public synchronized String getFlowID(String sessionID, String flowName) {
		if (isValid(sessionID)) {
			for (TopLevelFlow flow : mFlows.values()) {
				// Names need not be unique; because mFlows keeps insertion order, the first flow
				// added with that name wins.
				if (flow.getName().equals(flowName))
					return flow.getFlowID();
			}
		}
		return null;
	}

	public synchronized TopLevelFlowIDInfo[] getAllFlowIDs(String sessionID) {
		List<TopLevelFlowIDInfo> infos = new ArrayList<TopLevelFlowIDInfo>();
		if (isValid(sessionID)) {
			for (TopLevelFlow flow : mFlows.values())
				infos.add(new TopLevelFlowIDInfo(flow.getFlowID(), flow.getName(), flow.isHeld()));
		}
		return infos.toArray(new TopLevelFlowIDInfo[0]);
	}

	/** @return the IDs that are now held */
	public synchronized String[] holdFlows(String sessionID, String[] flowIDs) {
		return setHeld(sessionID, flowIDs, true);
	}

	/** @return the IDs that are now released */
	public synchronized String[] releaseFlows(String sessionID, String[] flowIDs) {
		return setHeld(sessionID, flowIDs, false);
	}

	private String[] setHeld(String sessionID, String[] flowIDs, boolean held) {
		List<String> succeeded = new ArrayList<String>();
		if (isValid(sessionID)) {
			for (String flowID : flowIDs) {
				if (mFlows.containsKey(flowID)) {
					mFlows.get(flowID).setHeld(held);
					succeeded.add(flowID);
				}
			}
		}
		return succeeded.toArray(new String[0]);
	}

	// runs

	/** @return the IDs of the new instances; held and unknown flows are not run */
	public synchronized String[] runFlows(String sessionID, String[] flowIDs) {
		List<String> instanceIDs = new ArrayList<String>();
		AbstractUserSession session = mProvider.getSession(sessionID);
		if (session != null) {
			for (String flowID : flowIDs) {
				TopLevelFlow flow = mFlows.get(flowID);
				// A held or unknown flow is skipped, so the result can be shorter than flowIDs and
				// need not line up with it by index.
				if (flow != null && !flow.isHeld())
					instanceIDs.add(runFlow(flow, session.getUserID()));
			}
		}
		return instanceIDs.toArray(new String[0]);
	}

	private String runFlow(TopLevelFlow flow, String userID) {
		FlowInstance instance = new FlowInstance(GUID.newGUID(), flow.getFlowID(), flow.getName(),
				System.currentTimeMillis());
		for (Job job : flow.getJobs()) {
			// The item ID is a fresh GUID and also serves as the job's rendezvous ID for callbacks
			// and output files.
			RunningJob item = new RunningJob(job, userID, GUID.newGUID());
			instance.getItems().add(item);
			mInstancesByItem.put(item.getUniqueInstanceID(), instance);
		}
		mInstances.put(instance.getInstanceID(), instance);
		// For a flow with no jobs, startItem at index 0 completes the instance at once and records
		// a history.
		startItem(instance, 0);
		return instance.getInstanceID();
	}

	/** Starts the item at the index, or completes the instance after its last item. */
	private void startItem(FlowInstance instance, int index) {
		// An index past the end means every item completed, because endItem moves on only after
		// Completed.
		if (index >= instance.getItems().size()) {
			endInstance(instance, FlowInstance.Status_Completed);
			return;
		}
		RunningJob item = instance.getItems().get(index);
		item.setStatus(FlowInstance.Status_Running);
		instance.setStatus(FlowInstance.Status_Running);

		// The cluster chooses where the item runs; the base returns this node's provider.
		ExecutionContext context = mCluster.assignExecutionContext(item);
		item.setExecutionContext(context);
		// A null context, or a false return from execute, fails the item at once with exit code
		// -1, which ends the instance as Failed.
		if (context == null || !context.execute(item.getJob(), instance.getFlowID(), instance.getInstanceID(),
				item.getUniqueInstanceID(), mProvider.getUser(item.getUserName())))
			endItem(instance, item, FlowInstance.Status_Failed, -1);
	}

	private void endItem(FlowInstance instance, RunningJob item, String status, int exitCode) {
		item.setStatus(status);
		item.setExitCode(exitCode);
		item.setEndTime(System.currentTimeMillis());
		// Only Completed moves on; Killed and Failed end the whole instance with that status.
		// indexOf locates the item, so with three items, finishing item 1 starts item 2.
		if (status.equals(FlowInstance.Status_Completed))
			startItem(instance, instance.getItems().indexOf(item) + 1);
		else
			endInstance(instance, status);
	}

	private void endInstance(FlowInstance instance, String status) {
		instance.setStatus(status);
		instance.setEndTime(System.currentTimeMillis());
		// Each ended instance appends one history, and the instance itself stays in mInstances.
		mHistories.add(new FlowHistory(instance.getFlowID(), instance.getFlowName(), instance.getInstanceID(),
				status, instance.getStartTime(), instance.getEndTime()));
	}

	private RunningJob findItem(String instanceID, String itemID) {
		FlowInstance instance = mInstances.get(instanceID);
		if (instance != null) {
			for (RunningJob item : instance.getItems()) {
				if (item.getUniqueInstanceID().equals(itemID))
					return item;
			}
		}
		return null;
	}

	public synchronized void updateJobStartInfo(String rendevousID, long startTime, String renderer,
			String jobQueue) {
		// Callbacks for IDs that this manager did not create are ignored.
		FlowInstance instance = mInstancesByItem.get(rendevousID);
		if (instance != null) {
			RunningJob item = findItem(instance.getInstanceID(), rendevousID);
			item.setStartTime(startTime);
			item.setRenderer(renderer);
		}
	}

	/** Status 0 is a job that ended by itself, 1 one that was killed. */
	public synchronized void markJobFinished(String rendevousID, int statusCode, int exitCode) {
		FlowInstance instance = mInstancesByItem.get(rendevousID);
		if (instance == null)
			return;
		// Traced: (0, 0) is Completed, (1, any exit code) is Killed, and (0, 3) is Failed.
		String status = (statusCode == 0 && exitCode == 0) ? FlowInstance.Status_Completed
				: (statusCode == 1) ? FlowInstance.Status_Killed : FlowInstance.Status_Failed;
		endItem(instance, findItem(instance.getInstanceID(), rendevousID), status, exitCode);
	}

	/** @return the IDs that could not be killed: unknown, or with nothing running */
	public synchronized String[] killFlowInstances(String sessionID, String[] instanceIDs, boolean force) {
		List<String> failed = new ArrayList<String>();
		if (isValid(sessionID)) {
			for (String instanceID : instanceIDs) {
				boolean killed = false;
				FlowInstance instance = mInstances.get(instanceID);
				// The item's status does not change here; it changes only when the job's finish is
				// reported back.
				for (RunningJob item : (instance == null) ? new ArrayList<RunningJob>() : instance.getItems()) {
					if (item.getStatus().equals(FlowInstance.Status_Running)) {
						mCluster.killJob(item, force);
						killed = true;
					}
				}
				if (!killed)
					failed.add(instanceID);
			}
		}
		return failed.toArray(new String[0]);
	}

	public synchronized boolean killExecutionItem(String sessionID, String instanceID, String itemID,
			boolean force) {
		RunningJob item = findItem(instanceID, itemID);
		if (!isValid(sessionID) || item == null || !item.getStatus().equals(FlowInstance.Status_Running))
			return false;
		mCluster.killJob(item, force);
		return true;
	}

	/** Starts an item of an instance that is not running; the instance goes on from it. */
	public synchronized boolean triggerExecutionItem(String sessionID, String instanceID, String itemID) {
		RunningJob item = findItem(instanceID, itemID);
		FlowInstance instance = mInstances.get(instanceID);
		// An unknown item returns false before instance is used, since an item is found only when
		// its instance exists. A Running instance is refused. After a Failed item 2, for example,
		// triggering item 2 reruns it and the items after it.
		if (!isValid(sessionID) || item == null || instance.getStatus().equals(FlowInstance.Status_Running))
			return false;
		startItem(instance, instance.getItems().indexOf(item));
		return true;
	}

	public synchronized FlowInstance[] getInstanceDefinitions(String sessionID, String[] instanceIDs) {
		List<FlowInstance> instances = new ArrayList<FlowInstance>();
		if (isValid(sessionID)) {
			for (String instanceID : instanceIDs) {
				if (mInstances.containsKey(instanceID))
					instances.add(mInstances.get(instanceID));
			}
		}
		return instances.toArray(new FlowInstance[0]);
	}

	// histories and output

	/** @return up to countPerFlow histories of each flow, newest first */
	public synchronized FlowHistory[] getFlowHistories(String sessionID, String[] flowIDs, int countPerFlow) {
		List<FlowHistory> result = new ArrayList<FlowHistory>();
		if (isValid(sessionID)) {
			for (String flowID : flowIDs) {
				int count = 0;
				// Walks mHistories from the end, so newest first, and stops after countPerFlow
				// matches; a countPerFlow of 0 or less yields none for that flow.
				for (int i = mHistories.size() - 1; i >= 0 && count < countPerFlow; i--) {
					if (mHistories.get(i).getFlowID().equals(flowID)) {
						result.add(mHistories.get(i));
						count++;
					}
				}
			}
		}
		return result.toArray(new FlowHistory[0]);
	}

	/** @return the histories that match the options, newest first */
	public synchronized FlowHistory[] getFlowHistory(String sessionID, HistorySearchOptions options) {
		List<FlowHistory> result = new ArrayList<FlowHistory>();
		if (isValid(sessionID)) {
			for (int i = mHistories.size() - 1; i >= 0; i--) {
				if (options.matches(mHistories.get(i)))
					result.add(mHistories.get(i));
			}
		}
		return result.toArray(new FlowHistory[0]);
	}

	/**
	 * Counts running items per renderer, using the name the worker reported at start. Items that
	 * have not reported yet have no renderer and are left out.
	 */
	public synchronized Collection<JobRendererInfo> getJobRendererSnapshots() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (FlowInstance instance : mInstances.values()) {
			for (RunningJob item : instance.getItems()) {
				if (item.getStatus().equals(FlowInstance.Status_Running) && item.getRenderer() != null)
					counts.merge(item.getRenderer(), 1, Integer::sum);
			}
		}
		List<JobRendererInfo> infos = new ArrayList<JobRendererInfo>();
		for (Map.Entry<String, Integer> entry : counts.entrySet())
			infos.add(new JobRendererInfo(entry.getKey(), entry.getValue()));
		return infos;
	}

	public int getOutputStreamData(String sessionID, String flowID, String instanceID, String itemID,
			long startPos, int maxChars, StringBuffer buffer) {
		// flowID is not used; the item is found by its instance ID and item ID.
		return readStream(sessionID, instanceID, itemID, ".out", startPos, maxChars, buffer);
	}

	public int getErrorStreamData(String sessionID, String flowID, String instanceID, String itemID,
			long startPos, int maxChars, StringBuffer buffer) {
		return readStream(sessionID, instanceID, itemID, ".err", startPos, maxChars, buffer);
	}

	/** @return the characters appended from startPos, at most maxChars; -1 for no such item or file */
	private synchronized int readStream(String sessionID, String instanceID, String itemID, String suffix,
			long startPos, int maxChars, StringBuffer buffer) {
		if (!isValid(sessionID) || findItem(instanceID, itemID) == null)
			return -1;
		try (Reader reader = new InputStreamReader(
				new FileInputStream(ExecutionProviderBase.outputFile(itemID, suffix)), StandardCharsets.UTF_8)) {
			// startPos counts characters decoded as UTF-8, not bytes; if the file is shorter, skip
			// stops at its end and nothing is read.
			reader.skip(startPos);
			char[] chars = new char[maxChars];
			int count = 0;
			// Loops because a read may return fewer characters than asked for, and stops at end of
			// file (-1) or after maxChars. A maxChars of 0 reads nothing and returns 0.
			for (int n; count < maxChars && (n = reader.read(chars, count, maxChars - count)) > 0;)
				count += n;
			buffer.append(chars, 0, count);
			return count;
		} catch (IOException e) {
			return -1;
		}
	}

	// triggers

	/** @return per flow, its first trigger time at or after the start; 0 for none */
	public synchronized List<Long> getNextTriggerTimes(List<String> flowIDs, Calendar start) {
		List<Long> times = new ArrayList<Long>();
		for (String flowID : flowIDs) {
			TopLevelFlow flow = mFlows.get(flowID);
			// Zero stands for a held or unknown flow as well as for a flow with no trigger time
			// left.
			times.add((flow == null || flow.isHeld()) ? 0L : nextTriggerTime(flow, start.getTimeInMillis()));
		}
		return times;
	}

	private static long nextTriggerTime(TopLevelFlow flow, long time) {
		Long first = flow.getTriggerStart();
		long interval = flow.getTriggerInterval();
		if (first == null || (time > first && interval <= 0))
			return 0;
		// A time at or before the start gets the start itself, even with no interval, so a
		// one-shot trigger fires once.
		if (time <= first)
			return first;
		// Rounds up to the next multiple of interval after first. With first 1000 and interval
		// 500, time 1200 gives 1000 + ceil(200/500)*500 = 1500, and time 1500 gives 1500.
		return first + ((time - first + interval - 1) / interval) * interval;
	}

	/** On the master, runs each released flow whose trigger time has come since it was added or last fired. */
	private synchronized void fireTimeTriggers() {
		if (!mInitialized || !mCluster.isMasterServer())
			return;
		long now = System.currentTimeMillis();
		// The last fire times are read through the cluster rather than kept here; the base cluster
		// keeps them in its own memory.
		Map<String, Map<String, Long>> usedTimes = mCluster.getUsedTimesImpl();
		for (TopLevelFlow flow : new ArrayList<TopLevelFlow>(mFlows.values())) {
			long after = mFlowAddedTimes.get(flow.getFlowID());
			Map<String, Long> used = usedTimes.get(flow.getFlowID());
			if (used != null && used.get(TimeTriggerKey) != null)
				after = Math.max(after, used.get(TimeTriggerKey) + 1);
			long due = nextTriggerTime(flow, after);
			// At most one run per flow per check, even if several trigger times were missed,
			// because the next search starts just after now.
			if (flow.isHeld() || due == 0 || due > now)
				continue;
			mLogger.logMessage(Level.INFO, "Time trigger runs flow " + flow.getName());
			// Triggered runs have no user, so their items carry a null user name.
			runFlow(flow, null);
			mCluster.saveUsedTimes(flow.getFlowID(), Collections.singletonMap(TimeTriggerKey, now));
		}
	}

	// job routing rules

	public synchronized String getJobRoutingRulesXML(String sessionID) {
		// An unknown session sees an empty string, which is also the value before any rules are
		// set.
		return isValid(sessionID) ? mJobRoutingRulesXML : "";
	}

	/** Stores the rules; text that is not well-formed XML is refused. */
	public synchronized boolean setJobRoutingRulesXML(String sessionID, String xml) {
		if (!isValid(sessionID))
			return false;
		try {
			// The text is parsed only as a check; what gets stored is the text exactly as given.
			Job.parse(new BufferedReader(new StringReader(xml)));
		} catch (SchedulerException e) {
			return false;
		}
		mJobRoutingRulesXML = xml;
		return true;
	}
}
