/*
 * Runs the inherited master-server tests over JMS, with a master node and a client node on one
 * in-memory broker under one random cluster ID, calling through the client's proxy. One test
 * checks that routing rules are stored as given and that malformed XML is refused. The other
 * points a node at a cluster ID that no master serves. It checks that a call waits out the timeout
 * set through a system property and then returns a fallback.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.mq;

import static org.junit.jupiter.api.Assertions.*;

import com.ralnoro.entities.GUID;
import com.ralnoro.scheduler.api.servers.ip.MasterServerTests;
import com.ralnoro.scheduler.api.servers.ip.engine.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** A master and a client node on one embedded broker; the calls are made from the client. */
class JMSClusterTest extends MasterServerTests {
	/**
	 * The GUID makes the vm broker name unique, and the query turns off persistence and JMX for
	 * this embedded broker.
	 */
	String broker = "vm://" + GUID.newGUID() + "?broker.persistent=false&broker.useJmx=false";
	JMSClusterSupport master, client;

	@BeforeAll
	void start() throws Exception {
		String clusterID = "jms-" + GUID.newGUID();
		master = new JMSClusterSupport(broker, clusterID, true, FlowManager.getDefaultLogger());
		new FlowManager(config(), new ExecutionProviderBase(master)).initialize();
		client = new JMSClusterSupport(broker, clusterID, false, FlowManager.getDefaultLogger());
		new FlowManager(config(), new ExecutionProviderBase(client)).initialize();
		server = client.getMasterServer();
		session = server.createSession("admin", "secret").getSessionID();
	}

	@AfterAll
	void stop() {
		client.cleanup();
		master.cleanup();
	}

	@Test
	@Order(6)
	void jobRoutingRules() {
		// Expects no rules to be stored yet.
		assertEquals("", server.getJobRoutingRulesXML(session));
		assertTrue(server.setJobRoutingRulesXML(session, "<rules><rule user='ann'/></rules>"));
		// Unclosed XML is refused, and the next line shows the earlier rules survive.
		assertFalse(server.setJobRoutingRulesXML(session, "<rules>"));
		assertEquals("<rules><rule user='ann'/></rules>", server.getJobRoutingRulesXML(session));
	}

	@Test
	@Order(7)
	void aReplyThatNeverComesEndsInTheFallbackAfterTheTimeout() throws Exception {
		// Sets a one-second timeout before the node below exists, and the finally block clears it
		// again.
		System.setProperty(JMSMasterServer.Key_JMS_Master_Response_Timeout, "1000");
		// No master serves this cluster ID, so every call from this node gets no reply.
		JMSClusterSupport lonely = new JMSClusterSupport(broker, "unserved-" + GUID.newGUID(), false, FlowManager.getDefaultLogger());
		try {
			new FlowManager(config(), new ExecutionProviderBase(lonely));
			long start = System.currentTimeMillis();
			assertEquals(0, lonely.getMasterServer().getAllFlowIDs(session).length);
			long elapsed = System.currentTimeMillis() - start;
			// The call must last at least the timeout and end well before five seconds.
			assertTrue(elapsed >= 1000 && elapsed < 5000, "waited " + elapsed);
			MasterServer unserved = lonely.getMasterServer();
			// On timeout, no flow counts as added.
			assertEquals(0, unserved.addFlows(session, new TopLevelFlow[] { new TopLevelFlow("lost", new Job("j", "true")) }).length);
			// Delete and kill return every ID they were given, here "f" and "i".
			assertArrayEquals(new String[] { "f" }, unserved.deleteFlows(session, new String[] { "f" }));
			assertArrayEquals(new String[] { "i" }, unserved.killFlowInstances(session, new String[] { "i" }, false));
		} finally {
			System.clearProperty(JMSMasterServer.Key_JMS_Master_Response_Timeout);
			lonely.cleanup();
		}
	}
}
