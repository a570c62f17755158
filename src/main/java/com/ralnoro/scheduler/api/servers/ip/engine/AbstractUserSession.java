/*
 * Holds the IDs of a session and of its user, plus the FlowManager set after creation.
 * toSerializedForm packs the two IDs with Utilities so that ExecutionProviderBase.constructSession
 * can rebuild the session.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;

/**
 * A signed-in user's session on the master.
 */
public abstract class AbstractUserSession {
	protected String mSessionID;
	protected String mUserID;
	protected FlowManager mFlowManager;

	protected AbstractUserSession(String sessionID, String userID) {
		mSessionID = sessionID;
		mUserID = userID;
	}

	public String getSessionID() {
		return mSessionID;
	}

	public String getUserID() {
		return mUserID;
	}

	public void setFlowManager(FlowManager manager) {
		mFlowManager = manager;
	}

	/**
	 * The field order is session ID, then user ID, and constructSession reads them back in that
	 * order.
	 */
	public String toSerializedForm() {
		return Utilities.createStringFromArray(new String[] { mSessionID, mUserID });
	}
}
