/*
 * Starts each job as a shell command through sh -c, sending its stdout and stderr to temp files
 * named by the job's rendezvous ID, and tracks the running processes so that killJob can stop
 * them. A pool thread for each job waits on the process and reports start and finish to the master
 * server, with status 1 for a job that killJob stopped. The same object keeps the master's user
 * and session maps. addSession fills them, resetUserAndSessionMaps replaces them wholesale, and
 * loseMastership clears them.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.entities.GUID;
import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;
import com.ralnoro.scheduler.api.servers.ip.engine.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Runs jobs on this node as shell commands, and holds the master's users and sessions.
 */
public class ExecutionProviderBase implements ExecutionContext {
	private ClusterSupport mCluster;

	private Map<String, UserInfo> mUsers = new HashMap<String, UserInfo>();

	private Map<String, AbstractUserSession> mSessions = new HashMap<String, AbstractUserSession>();

	/**
	 * Running processes by rendezvous ID. The map is concurrent because pool threads remove
	 * entries while killJob reads them.
	 */
	private final Map<String, Process> mProcesses = new ConcurrentHashMap<String, Process>();

	/**
	 * Rendezvous IDs of the jobs that killJob stopped; the waiting thread removes the ID and
	 * reports status 1 instead of 0.
	 */
	private final Set<String> mKilled = ConcurrentHashMap.newKeySet();

	public ExecutionProviderBase(ClusterSupport cluster) {
		mCluster = cluster;
	}

	public ClusterSupport getClusteringServer() {
		return mCluster;
	}

	public synchronized void resetUserAndSessionMaps(Map<String, UserInfo> users,
			Map<String, AbstractUserSession> sessions) {
		// Copies the given maps, so later changes to the caller's maps do not reach this provider.
		mUsers = new HashMap<String, UserInfo>(users);
		mSessions = new HashMap<String, AbstractUserSession>(sessions);
	}

	synchronized AbstractUserSession addSession(UserInfo user) {
		AbstractUserSession session = new UserSession(GUID.newGUID(), user.getUserID());
		mUsers.put(user.getUserID(), user);
		mSessions.put(session.getSessionID(), session);
		return session;
	}

	synchronized AbstractUserSession getSession(String sessionID) {
		return mSessions.get(sessionID);
	}

	synchronized UserInfo getUser(String userID) {
		return mUsers.get(userID);
	}

	synchronized boolean removeSession(String sessionID) {
		return mSessions.remove(sessionID) != null;
	}

	/** @return the session, or null for data that is not a serialized session */
	public AbstractUserSession constructSession(String data) {
		String[] fields = Utilities.getArrayFromEncodedString(data);
		// Anything that does not decode to exactly two fields, session ID then user ID, yields
		// null.
		return (fields == null || fields.length != 2) ? null : new UserSession(fields[0], fields[1]);
	}

	/** This node becomes the master; its users and sessions come next, through resetUserAndSessionMaps. */
	public void assumeMastership() {
		mCluster.getManager().getLogger().logMessage(Level.FINE, "Taking over as master");
	}

	public synchronized void loseMastership() {
		mUsers.clear();
		mSessions.clear();
	}

	/**
	 * FlowManager.readStream builds the same name to read the output back, so the two must agree.
	 */
	static File outputFile(String rendevousID, String suffix) {
		return new File(System.getProperty("java.io.tmpdir"), rendevousID + suffix);
	}

	@Override
	public boolean execute(Job job, String flowID, String flowInstanceID, final String rendevousID, UserInfo user) {
		final Process process;
		try {
			process = new ProcessBuilder("sh", "-c", job.getCommand())
					.redirectOutput(outputFile(rendevousID, ".out"))
					.redirectError(outputFile(rendevousID, ".err")).start();
		} catch (IOException e) {
			mCluster.getManager().getLogger().logMessage(Level.WARNING, e);
			return false;
		}
		final long startTime = System.currentTimeMillis();
		// The put happens before the waiting task is queued, so that task's remove cannot run
		// first and leave a stale entry.
		mProcesses.put(rendevousID, process);

		ThreadPool.instance().executeAsynchronously(new Runnable() {
			public void run() {
				mCluster.getMasterServer().updateJobStartInfo(rendevousID, startTime, getWorkerNodePrintString());
				int exitValue;
				try {
					exitValue = process.waitFor();
				} catch (InterruptedException e) {
					exitValue = -1;
				}
				mProcesses.remove(rendevousID);
				// remove reports whether killJob marked this ID and clears the mark in one step.
				// The exit value is passed on either way, -1 if the wait was interrupted.
				mCluster.getMasterServer().markJobFinished(rendevousID, mKilled.remove(rendevousID) ? 1 : 0, exitValue);
			}
		});
		return true;
	}

	/** This process's name, which reports its jobs as their renderer. */
	@Override
	public String getWorkerNodePrintString() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public void killJob(String rendevousID, boolean force) {
		Process process = mProcesses.get(rendevousID);
		if (process == null)
			return;
		mKilled.add(rendevousID);
		if (force)
			process.destroyForcibly();
		else
			process.destroy();
	}

	static class UserSession extends AbstractUserSession {
		UserSession(String sessionID, String userID) {
			super(sessionID, userID);
		}
	}
}
