package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;

/**
 * What a node is told of a job it is asked to score: who runs it and its command line.
 */
public class RunningJobResourceRequirements extends JobResourceRequirements {
	private String mUser;
	private String mCommandLine;

	public RunningJobResourceRequirements() {
	}

	public RunningJobResourceRequirements(JobResourceRequirements requirements) {
	}

	public void setUser(String user) {
		mUser = user;
	}

	public void setCommandLine(String commandLine) {
		mCommandLine = commandLine;
	}

	public String toSerializedForm() {
		return Utilities.createStringFromArray(new String[] { mUser, mCommandLine });
	}

	/** @return the requirements, or null for data that is not serialized requirements */
	public static RunningJobResourceRequirements createObjectFromSerializedForm(String data) {
		String[] f = Utilities.getArrayFromEncodedString(data);
		if (f == null || f.length != 2)
			return null;
		RunningJobResourceRequirements result = new RunningJobResourceRequirements();
		result.mUser = f[0];
		result.mCommandLine = f[1];
		return result;
	}
}
