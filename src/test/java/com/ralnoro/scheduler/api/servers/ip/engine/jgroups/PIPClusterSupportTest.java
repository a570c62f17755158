/*
 * Builds a PIPClusterSupport from properties alone and checks that the multicast port, group
 * address and TTL given there reach the UDP transport of both its main and hash channels.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.jgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.entities.GUID;
import com.ralnoro.scheduler.api.servers.ip.PIPClusterSupport;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowManager;

import java.net.InetAddress;
import java.util.Properties;

import org.jgroups.JChannel;
import org.jgroups.stack.Protocol;
import org.junit.jupiter.api.Test;

class PIPClusterSupportTest {
	@Test
	void multicastSettingsReachBothChannels() throws Exception {
		Properties props = new Properties();
		props.setProperty("PIP.JGroupsPort_MainChannelPort", "46650");
		props.setProperty("PIP.JGroupsPort_HashChannelPort", "46652");
		props.setProperty("PIP.JGroupsMulticastAddress", "228.9.9.9");
		// An out-of-range TTL, so the check below expects the transport to hold 2 instead of 300.
		props.setProperty("PIP.JGroupsMulticastTTL", "300");
		PIPClusterSupport cluster = new PIPClusterSupport("pip-" + GUID.newGUID(), null, 5000, false, props,
				FlowManager.getDefaultLogger());
		try {
			assertTransport(cluster.getChannel(), 46650);
			assertTransport(cluster.mHashChannel, 46652);
		} finally {
			// Cleanup runs even after a failed assert, so the channels do not outlive the test.
			cluster.cleanup();
		}
	}

	static void assertTransport(JChannel channel, int port) throws Exception {
		Protocol udp = channel.getProtocolStack().getTransport();
		// The int is boxed to an Integer, so this passes only if the transport reports its port as
		// an Integer.
		assertEquals(port, udp.getValue("mcast_port"));
		assertEquals(InetAddress.getByName("228.9.9.9"), udp.getValue("mcast_group_addr"));
		assertEquals(2, udp.getValue("ip_ttl")); // 300 is out of range
	}
}
