/*
 * Starts two JGroups nodes under one random cluster name, each wired into its own FlowManager, and
 * runs the inherited master-server tests through the proxy held by the node that is not the
 * master. The fields server and session, set in start, are what the inherited tests call through.
 * The added tests check that a time trigger is recorded on the other node and leaves one history
 * entry, then that failover keeps the session valid, which is why it runs last.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.jgroups;

import static org.junit.jupiter.api.Assertions.*;

import com.ralnoro.entities.GUID;
import com.ralnoro.scheduler.api.servers.ip.MasterServerTests;
import com.ralnoro.scheduler.api.servers.ip.Poll;
import com.ralnoro.scheduler.api.servers.ip.engine.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Two plain JGroups nodes; the calls are made from the node that is not the master. */
class JGroupsClusterTest extends MasterServerTests {
	JGroupsClusterSupport masterCluster, otherCluster;

	@BeforeAll
	void start() throws Exception {
		// A fresh GUID per run keeps this cluster apart from any other run on the same network.
		String name = "test-" + GUID.newGUID();
		masterCluster = new JGroupsClusterSupport(name, "udp.xml", 5000);
		new FlowManager(config(), new ExecutionProviderBase(masterCluster)).initialize();
		otherCluster = new JGroupsClusterSupport(name, "udp.xml", 5000);
		new FlowManager(config(), new ExecutionProviderBase(otherCluster)).initialize();
		// The node that joins first is expected to be master, and these asserts stop setup if it
		// is not.
		assertTrue(masterCluster.isMasterServer());
		assertFalse(otherCluster.isMasterServer());
		server = otherCluster.getMasterServer();
		session = server.createSession("admin", "secret").getSessionID();
	}

	@AfterAll
	void stop() {
		otherCluster.cleanup();
		masterCluster.cleanup();
	}

	@Test
	@Order(6)
	void timeTriggerFiresOnTheMasterAndIsSaved() throws InterruptedException {
		TopLevelFlow soon = new TopLevelFlow("soon", new Job("j", "true"));
		// Due 1.5 seconds from now, so the poll below waits only briefly.
		soon.setTrigger(System.currentTimeMillis() + 1500, 0);
		String soonID = add(soon);
		// Passes once the non-master node records a TimeTrigger time for the flow.
		Poll.until(() -> otherCluster.getUsedTimesImpl().get(soonID), used -> used != null && used.get("TimeTrigger") != null);
		Poll.until(() -> server.getFlowHistories(session, new String[] { soonID }, 5).length, n -> n == 1);
	}

	@Test
	@Order(7)
	void failoverKeepsSessions() throws InterruptedException {
		masterCluster.cleanup();
		// Waits until the surviving node has taken over the master role.
		Poll.until(() -> otherCluster.isMasterServer(), m -> m);
		assertTrue(otherCluster.getMasterServer().isAdministrator(session));
	}
}
