package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;

/**
 * A flow's ID, name and whether it is held.
 */
public class TopLevelFlowIDInfo {
	private String mFlowID;
	private String mName;
	private boolean mHeld;

	public TopLevelFlowIDInfo(String flowID, String name, boolean held) {
		mFlowID = flowID;
		mName = name;
		mHeld = held;
	}

	public String getFlowID() {
		return mFlowID;
	}

	public boolean isHeld() {
		return mHeld;
	}

	public String toSerializedForm() {
		return Utilities.createStringFromArray(new String[] { mFlowID, mName, String.valueOf(mHeld) });
	}

	/** @return the info, or null for data that is not a serialized info */
	public static TopLevelFlowIDInfo createFromSeralizedForm(String data, ClientLogger logger) {
		String[] fields = Utilities.getArrayFromEncodedString(data);
		if (fields == null || fields.length != 3)
			return null;
		return new TopLevelFlowIDInfo(fields[0], fields[1], Boolean.parseBoolean(fields[2]));
	}
}
