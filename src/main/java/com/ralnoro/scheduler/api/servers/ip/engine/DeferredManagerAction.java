package com.ralnoro.scheduler.api.servers.ip.engine;

/**
 * Work for a FlowManager that its background queue runs later, in order.
 */
public abstract class DeferredManagerAction {
	protected FlowManager mManager;

	public DeferredManagerAction(FlowManager manager) {
		mManager = manager;
	}

	public abstract void execute() throws ShutdownException;
}
