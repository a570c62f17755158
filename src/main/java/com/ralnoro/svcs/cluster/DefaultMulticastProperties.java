/*
 * Loads the udp.xml stack found through the JGroups class loader and parses it into a DOM. It then
 * sets the multicast address and TTL, and the port when one is positive, on its first UDP element.
 * The setters must run before getPropertiesElement, which reads the fields on each call and
 * returns the root element.
 */
package com.ralnoro.svcs.cluster;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jgroups.JChannel;
import org.w3c.dom.Element;

/**
 * The JGroups multicast stack (JGroups' own udp.xml) with the port, address and TTL set.
 */
public class DefaultMulticastProperties {
	private int mPort = -1;
	private String mAddress;
	private int mTtl;

	public void setPort(int port) {
		mPort = port;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setTtl(int ttl) {
		mTtl = ttl;
	}

	public Element getPropertiesElement() throws Exception {
		try (InputStream in = JChannel.class.getClassLoader().getResourceAsStream("udp.xml")) {
			Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			Element udp = (Element) config.getElementsByTagName("UDP").item(0);
			udp.setAttribute("mcast_addr", mAddress);
			udp.setAttribute("ip_ttl", String.valueOf(mTtl));
			// The default of -1 leaves the port that udp.xml sets.
			if (mPort > 0)
				udp.setAttribute("mcast_port", String.valueOf(mPort));
			return config;
		}
	}
}
