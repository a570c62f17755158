package com.ralnoro.scheduler.api.servers.ip.engine;

import com.ralnoro.scheduler.model.SchedulerException;

import java.io.BufferedReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * One step of a flow: a shell command line.
 */
public class Job {
	private String mName;
	private String mCommand;

	public Job(String name, String command) {
		mName = name;
		mCommand = command;
	}

	public String getCommand() {
		return mCommand;
	}

	public JobResourceRequirements getJobResourceRequirements() {
		return null; // no job states any requirements
	}

	public String toSerializedForm() {
		return "<job" + attribute("name", mName) + attribute("command", mCommand) + "/>";
	}

	public static Job createFromXML(BufferedReader reader, ClientLogger logger) throws SchedulerException {
		return fromElement(parse(reader));
	}

	static Job fromElement(Element element) {
		return new Job(get(element, "name"), get(element, "command"));
	}

	/** An XML attribute with its value escaped; nothing for a null value. */
	static String attribute(String name, Object value) {
		if (value == null)
			return "";
		StringBuilder result = new StringBuilder(" ").append(name).append("=\"");
		for (char c : value.toString().toCharArray()) {
			if (c == '&' || c == '<' || c == '>' || c == '"' || c < ' ')
				result.append("&#").append((int) c).append(';');
			else
				result.append(c);
		}
		return result.append('"').toString();
	}

	/** An attribute's value, or null when the element does not have it. */
	static String get(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	static Element parse(BufferedReader reader) throws SchedulerException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader))
					.getDocumentElement();
		} catch (Exception e) {
			throw new SchedulerException("Not a well-formed definition", e);
		}
	}
}
