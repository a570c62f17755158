package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;

/**
 * A user who has signed in.
 */
public class UserInfo {
	private String mUserID;

	public UserInfo(String userID) {
		mUserID = userID;
	}

	public String getUserID() {
		return mUserID;
	}

	public String toSerializedForm() {
		return Utilities.createStringFromArray(new String[] { mUserID });
	}

	/** @return the user, or null for data that is not a serialized user */
	public static UserInfo createFromData(String data) {
		String[] fields = Utilities.getArrayFromEncodedString(data);
		return (fields == null || fields.length != 1) ? null : new UserInfo(fields[0]);
	}
}
