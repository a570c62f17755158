package com.ralnoro.scheduler.api.servers.ip.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * How a node takes part in the cluster: who the master is, how to reach it and where jobs run.
 * The defaults here run jobs on this node and keep trigger times in memory.
 */
public abstract class ClusterSupport {
	protected FlowManager mManager;

	private final Map<String, Map<String, Long>> mUsedTimes = new HashMap<String, Map<String, Long>>();

	public FlowManager getManager() {
		return mManager;
	}

	protected void setManager(FlowManager manager) {
		mManager = manager;
	}

	public abstract MasterServer getMasterServer();

	public abstract boolean isMasterServer();

	/** Releases what the cluster holds; the base holds nothing. */
	public void cleanup() {
	}

	public ExecutionContext assignExecutionContext(RunningJob rj) {
		return mManager.getExecutionProvider();
	}

	public void killJob(RunningJob rj, boolean force) {
		mManager.getExecutionProvider().killJob(rj.getUniqueInstanceID(), force);
	}

	/** Sessions live only in the master's memory unless a cluster keeps them elsewhere. */
	public void persistSessionHook(UserInfo user, AbstractUserSession session) {
	}

	public synchronized void saveUsedTimes(String flowID, Map<String, Long> usedTimes) {
		mUsedTimes.put(flowID, usedTimes);
	}

	public synchronized Map<String, Map<String, Long>> getUsedTimesImpl() {
		return new HashMap<String, Map<String, Long>>(mUsedTimes);
	}

	/**
	 * A reply that a waiting thread polls for.
	 */
	protected static class ResponseHolder {
		private Thread mThread;
		private Object mResult;
		private boolean mValueSet;

		public ResponseHolder(Thread waitingThread) {
			mThread = waitingThread;
		}

		public synchronized void setResult(Object result) {
			mResult = result;
			mValueSet = true;
		}

		public synchronized Object getResult() {
			return mResult;
		}

		public synchronized boolean isValueSet() {
			return mValueSet;
		}

		public synchronized void clearThread() {
			mThread = null;
		}
	}
}
