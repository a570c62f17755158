/*
 * Holds one run of a flow: its IDs and name, a status taken from the Status_ constants, start and
 * end times, and the ordered RunningJob items that FlowManager starts one after another.
 * toSerializedForm writes it as an instance XML element with the items nested inside.
 * createFromXML parses that element back through Job's helpers.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.model.SchedulerException;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One run of a flow: its items, run in order.
 */
public class FlowInstance {
	public static final String Status_Waiting = "Waiting";
	public static final String Status_Running = "Running";
	public static final String Status_Completed = "Completed";
	public static final String Status_Failed = "Failed";
	public static final String Status_Killed = "Killed";

	private String mInstanceID;
	private String mFlowID;
	private String mFlowName;
	/**
	 * A new instance starts as Running, because FlowManager creates one and starts its first item
	 * at once.
	 */
	private String mStatus = Status_Running;
	private long mStartTime;
	private long mEndTime;
	private List<RunningJob> mItems = new ArrayList<RunningJob>();

	public FlowInstance(String instanceID, String flowID, String flowName, long startTime) {
		mInstanceID = instanceID;
		mFlowID = flowID;
		mFlowName = flowName;
		mStartTime = startTime;
	}

	public String getInstanceID() {
		return mInstanceID;
	}

	public String getFlowID() {
		return mFlowID;
	}

	public String getFlowName() {
		return mFlowName;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long endTime) {
		mEndTime = endTime;
	}

	/**
	 * Returns the live list, not a copy; FlowManager fills it directly and finds an item's
	 * successor by its index.
	 */
	public List<RunningJob> getItems() {
		return mItems;
	}

	public String toSerializedForm() {
		StringBuilder xml = new StringBuilder("<instance").append(Job.attribute("id", mInstanceID))
				.append(Job.attribute("flowID", mFlowID)).append(Job.attribute("flowName", mFlowName))
				.append(Job.attribute("status", mStatus)).append(Job.attribute("start", mStartTime))
				.append(Job.attribute("end", mEndTime)).append('>');
		for (RunningJob item : mItems)
			xml.append(item.toSerializedForm());
		return xml.append("</instance>").toString();
	}

	public static FlowInstance createFromXML(BufferedReader reader, ClientLogger logger) throws SchedulerException {
		Element element = Job.parse(reader);
		try {
			FlowInstance instance = new FlowInstance(Job.get(element, "id"), Job.get(element, "flowID"),
					Job.get(element, "flowName"), Long.parseLong(element.getAttribute("start")));
			instance.mStatus = Job.get(element, "status");
			instance.mEndTime = Long.parseLong(element.getAttribute("end"));
			// getElementsByTagName returns item elements at any depth in document order, so the
			// items keep their order.
			NodeList items = element.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++)
				instance.mItems.add(RunningJob.fromElement((Element) items.item(i)));
			return instance;
		} catch (RuntimeException e) {
			throw new SchedulerException("Not a flow instance", e);
		}
	}
}
