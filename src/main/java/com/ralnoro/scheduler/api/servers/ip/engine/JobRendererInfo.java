package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;

/**
 * A renderer (a process that runs jobs) and how many jobs it runs now.
 */
public class JobRendererInfo {
	private String mRendererName;
	private int mRunningJobCount;

	public JobRendererInfo(String rendererName, int runningJobCount) {
		mRendererName = rendererName;
		mRunningJobCount = runningJobCount;
	}

	public int getRunningJobCount() {
		return mRunningJobCount;
	}

	public String serialize() {
		return Utilities.createStringFromArray(new String[] { mRendererName, String.valueOf(mRunningJobCount) });
	}

	/** @return the info, or null for data that is not a serialized info */
	public static JobRendererInfo createFromData(String data) {
		String[] f = Utilities.getArrayFromEncodedString(data);
		try {
			return new JobRendererInfo(f[0], Integer.parseInt(f[1]));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
