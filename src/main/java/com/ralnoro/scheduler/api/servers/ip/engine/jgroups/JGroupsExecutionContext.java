/*
 * Pairs a JGroups worker address with the cluster support object, so running a job through this
 * context hands the job and this context back to that support, where the chosen worker can be read
 * via getWorker.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.jgroups;

import com.ralnoro.scheduler.api.servers.ip.engine.ExecutionContext;
import com.ralnoro.scheduler.api.servers.ip.engine.Job;
import com.ralnoro.scheduler.api.servers.ip.engine.UserInfo;

import org.jgroups.Address;

public class JGroupsExecutionContext implements ExecutionContext {

	private Address mWorker = null;

	private JGroupsClusterSupport mSupport = null;

	public JGroupsExecutionContext(JGroupsClusterSupport clusterSupport,
	    Address workerNode) {
		this.mWorker = workerNode;
		this.mSupport = clusterSupport;
	}

	@Override
	public boolean execute(Job j, String flowID, String flowInstanceID,
	    String rendevousID, UserInfo user) {
		// Passes this context itself, so the worker address bound at construction goes along with
		// the job.
		return mSupport.executeJob(j, flowID, flowInstanceID, rendevousID, this,
		    user);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.scheduler.api.servers.ip.engine.ExecutionContext#getWorkerNodePrintString
	 * ()
	 */
	@Override
	public String getWorkerNodePrintString() {
		// A null worker given to the constructor makes this call throw.
		return mWorker.toString();
	}

	public Address getWorker() {
		return mWorker;
	}
}
