/*
 * Holds a flow's ID, name, held flag, ordered jobs and optional time trigger, and converts the
 * flow to and from XML text. toSerializedForm writes a flow element with one nested job element
 * per job, using Job's attribute escaping. createFromXML reads that shape back through Job's parse
 * and accessors, so the writer and the reader must change together.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.model.SchedulerException;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A flow: jobs that run one after another, started by hand or by an optional time trigger
 * (a start time, then every interval; an interval of 0 fires once).
 */
public class TopLevelFlow {
	private String mFlowID;
	private String mName;
	private boolean mHeld;
	private List<Job> mJobs;
	/**
	 * Null means the flow has no time trigger; only setTrigger sets it, and mTriggerInterval is
	 * serialized only while it is set.
	 */
	private Long mTriggerStart;
	private long mTriggerInterval;

	public TopLevelFlow(String name, Job... jobs) {
		mName = name;
		// The jobs are copied into an ArrayList so the list can grow or shrink; getJobs returns
		// this list itself, so changes made through it change the flow.
		mJobs = new ArrayList<Job>(Arrays.asList(jobs));
	}

	public String getFlowID() {
		return mFlowID;
	}

	public void setFlowID(String flowID) {
		mFlowID = flowID;
	}

	public String getName() {
		return mName;
	}

	public boolean isHeld() {
		return mHeld;
	}

	public void setHeld(boolean held) {
		mHeld = held;
	}

	public List<Job> getJobs() {
		return mJobs;
	}

	public void setTrigger(long startTime, long interval) {
		mTriggerStart = startTime;
		mTriggerInterval = interval;
	}

	/** @return the trigger's start time, or null for a flow without a time trigger */
	public Long getTriggerStart() {
		return mTriggerStart;
	}

	public long getTriggerInterval() {
		return mTriggerInterval;
	}

	public String toSerializedForm() {
		StringBuilder xml = new StringBuilder("<flow").append(Job.attribute("id", mFlowID))
				.append(Job.attribute("name", mName)).append(Job.attribute("held", mHeld));
		// The two trigger attributes are written only together, so a flow without a trigger
		// carries neither.
		if (mTriggerStart != null)
			xml.append(Job.attribute("triggerStart", mTriggerStart))
					.append(Job.attribute("triggerInterval", mTriggerInterval));
		xml.append('>');
		for (Job job : mJobs)
			xml.append(job.toSerializedForm());
		return xml.append("</flow>").toString();
	}

	public static TopLevelFlow createFromXML(BufferedReader reader, ClientLogger logger) throws SchedulerException {
		Element element = Job.parse(reader);
		// getElementsByTagName finds job elements at any depth, in document order, so the jobs
		// keep their written order.
		NodeList jobElements = element.getElementsByTagName("job");
		Job[] jobs = new Job[jobElements.getLength()];
		for (int i = 0; i < jobs.length; i++)
			jobs[i] = Job.fromElement((Element) jobElements.item(i));

		TopLevelFlow flow = new TopLevelFlow(Job.get(element, "name"), jobs);
		flow.mFlowID = Job.get(element, "id");
		// A missing held attribute gives null, which parseBoolean reads as false.
		flow.mHeld = Boolean.parseBoolean(Job.get(element, "held"));
		try {
			// Only triggerStart is tested, so an element with triggerStart="1000" but no
			// triggerInterval fails when it parses the missing interval, and that failure becomes
			// the SchedulerException below.
			if (element.hasAttribute("triggerStart"))
				flow.setTrigger(Long.parseLong(element.getAttribute("triggerStart")),
						Long.parseLong(element.getAttribute("triggerInterval")));
		} catch (NumberFormatException e) {
			throw new SchedulerException("Bad trigger in flow " + flow.mName, e);
		}
		return flow;
	}
}
