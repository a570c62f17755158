/*
 * Holds one job's run within a flow instance. The job, the user and the unique item ID are fixed
 * at construction, while the status, exit code, start and end times, renderer and execution
 * context are set as the run proceeds. toSerializedForm writes an item element with the job's own
 * job element nested inside, and fromElement reads that shape back; the execution context is not
 * part of that form.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import org.w3c.dom.Element;

/**
 * One item of a flow instance: a job, the context it runs in and how it went.
 */
public class RunningJob {
	private Job mJob;
	private String mUserName;
	private String mUniqueInstanceID;
	private ExecutionContext mExecutionContext;
	/**
	 * A new item starts as waiting, but fromElement overwrites this default with whatever the
	 * element holds.
	 */
	private String mStatus = FlowInstance.Status_Waiting;
	private int mExitCode;
	private long mStartTime;
	private long mEndTime;
	private String mRenderer;

	public RunningJob(Job job, String userName, String uniqueInstanceID) {
		mJob = job;
		mUserName = userName;
		mUniqueInstanceID = uniqueInstanceID;
	}

	public Job getJob() {
		return mJob;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUniqueInstanceID() {
		return mUniqueInstanceID;
	}

	public ExecutionContext getExecutionContext() {
		return mExecutionContext;
	}

	public void setExecutionContext(ExecutionContext context) {
		mExecutionContext = context;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public int getExitCode() {
		return mExitCode;
	}

	public void setExitCode(int exitCode) {
		mExitCode = exitCode;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	public String getRenderer() {
		return mRenderer;
	}

	public void setRenderer(String renderer) {
		mRenderer = renderer;
	}

	/**
	 * exitCode, start and end are primitives and so are always written, which lets fromElement
	 * parse them; null strings are left out by Job.attribute.
	 */
	String toSerializedForm() {
		return "<item" + Job.attribute("id", mUniqueInstanceID) + Job.attribute("user", mUserName)
				+ Job.attribute("status", mStatus) + Job.attribute("exitCode", mExitCode)
				+ Job.attribute("start", mStartTime) + Job.attribute("end", mEndTime)
				+ Job.attribute("renderer", mRenderer) + ">" + mJob.toSerializedForm() + "</item>";
	}

	/**
	 * Uses the first job element inside the item; a missing exitCode, start or end attribute makes
	 * the parse throw NumberFormatException.
	 */
	static RunningJob fromElement(Element element) {
		RunningJob item = new RunningJob(Job.fromElement((Element) element.getElementsByTagName("job").item(0)),
				Job.get(element, "user"), Job.get(element, "id"));
		// An element without a status attribute gives a null status here, not the waiting default.
		item.mStatus = Job.get(element, "status");
		item.mExitCode = Integer.parseInt(element.getAttribute("exitCode"));
		item.mStartTime = Long.parseLong(element.getAttribute("start"));
		item.mEndTime = Long.parseLong(element.getAttribute("end"));
		item.mRenderer = Job.get(element, "renderer");
		return item;
	}
}
