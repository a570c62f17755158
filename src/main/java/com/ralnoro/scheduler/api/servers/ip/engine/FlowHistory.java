/*
 * Records one ended flow instance: its IDs, name, final status and start and end times. It
 * converts to and from a Utilities-encoded array of six strings in fixed order.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;

/**
 * The record of one flow instance that has ended.
 */
public class FlowHistory {
	private String mFlowID;
	private String mFlowName;
	private String mInstanceID;
	private String mStatus;
	private long mStartTime;
	private long mEndTime;

	public FlowHistory(String flowID, String flowName, String instanceID, String status, long startTime,
			long endTime) {
		mFlowID = flowID;
		mFlowName = flowName;
		mInstanceID = instanceID;
		mStatus = status;
		mStartTime = startTime;
		mEndTime = endTime;
	}

	public String getFlowID() {
		return mFlowID;
	}

	public String getInstanceID() {
		return mInstanceID;
	}

	public String getStatus() {
		return mStatus;
	}

	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Times go out as decimal text and are parsed back with Long.parseLong.
	 */
	public String toSerializedForm() {
		return Utilities.createStringFromArray(new String[] { mFlowID, mFlowName, mInstanceID, mStatus,
				String.valueOf(mStartTime), String.valueOf(mEndTime) });
	}

	/** @return the history, or null for data that is not a serialized history */
	public static FlowHistory GetHistoryFromString(String data, ClientLogger logger) {
		// A null array, fewer than six fields or a non-numeric time each throws a
		// RuntimeException, which becomes null; fields past the sixth are ignored.
		String[] f = Utilities.getArrayFromEncodedString(data);
		try {
			return new FlowHistory(f[0], f[1], f[2], f[3], Long.parseLong(f[4]), Long.parseLong(f[5]));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
