package com.ralnoro.scheduler.api.servers.ip.engine;

/**
 * Where one job of a flow instance runs.
 */
public interface ExecutionContext {
	boolean execute(Job j, String flowID, String flowInstanceID, String rendevousID, UserInfo user);

	String getWorkerNodePrintString();
}
