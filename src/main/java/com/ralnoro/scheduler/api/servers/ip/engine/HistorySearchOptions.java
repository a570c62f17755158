package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;

/**
 * What a history search asks for: a flow, a status and a range of start times, each of them
 * optional (null).
 */
public class HistorySearchOptions {
	private String mFlowID;
	private String mStatus;
	private Long mFrom;
	private Long mTo;

	public HistorySearchOptions(String flowID, String status, Long from, Long to) {
		mFlowID = flowID;
		mStatus = status;
		mFrom = from;
		mTo = to;
	}

	public boolean matches(FlowHistory history) {
		return (mFlowID == null || mFlowID.equals(history.getFlowID()))
				&& (mStatus == null || mStatus.equals(history.getStatus()))
				&& (mFrom == null || history.getStartTime() >= mFrom)
				&& (mTo == null || history.getStartTime() <= mTo);
	}

	public String toSerializedForm() {
		return Utilities.createStringFromArray(new String[] { mFlowID, mStatus,
				(mFrom == null) ? null : mFrom.toString(), (mTo == null) ? null : mTo.toString() });
	}

	/** @return the options, or null for data that is not serialized options */
	public static HistorySearchOptions createFromSerializedForm(String data) {
		String[] f = Utilities.getArrayFromEncodedString(data);
		try {
			return new HistorySearchOptions(f[0], f[1], (f[2] == null) ? null : Long.valueOf(f[2]),
					(f[3] == null) ? null : Long.valueOf(f[3]));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
