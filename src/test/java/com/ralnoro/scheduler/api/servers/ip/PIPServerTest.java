/*
 * Starts a master and a worker through PIPServer.start from the shipped property files and checks
 * their roles and a two-member JGroups view. It then runs a flow through the worker's
 * MasterServer. After the worker reinitializes, the test waits for the view to hold two members
 * again and runs the same flow with the session made before. The finally block cleans up the
 * worker, then the master, even when an assertion fails.
 */
package com.ralnoro.scheduler.api.servers.ip;

import static org.junit.jupiter.api.Assertions.*;

import com.ralnoro.scheduler.api.servers.ip.engine.*;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A master and a worker started as PIPServer starts them, from the shipped settings. */
class PIPServerTest {
	static Properties load(String file) throws Exception {
		Properties props = new Properties();
		try (Reader reader = new FileReader(file)) {
			props.load(reader);
		}
		return props;
	}

	static void runUntilCompleted(MasterServer server, String session, String flowID) throws InterruptedException {
		String instanceID = server.runFlows(session, new String[] { flowID })[0];
		// Reads the instance afresh on each poll until its status is Completed.
		Poll.until(() -> server.getInstanceDefinitions(session, new String[] { instanceID })[0].getStatus(),
				status -> status.equals(FlowInstance.Status_Completed));
	}

	@Test
	void aFlowRunFromTheWorkerCompletesAlsoAfterItReinitialized() throws Exception {
		ClusterSupport master = PIPServer.start(load("conf/server.properties"));
		ClusterSupport worker = PIPServer.start(load("conf/worker.properties"));
		try {
			assertTrue(master.isMasterServer());
			assertFalse(worker.isMasterServer());
			assertEquals(2, ((PIPClusterSupport) worker).getChannel().getView().size());

			MasterServer server = worker.getMasterServer();
			String session = server.createSession("admin", "pw").getSessionID();
			String flowID = server.addFlows(session, new TopLevelFlow[] { new TopLevelFlow("hello", new Job("echo", "echo hello")) })[0];
			runUntilCompleted(server, session, flowID);

			((PIPClusterSupport) worker).reinitialize();
			Poll.until(() -> ((PIPClusterSupport) worker).getChannel().getView().size(), size -> size == 2);
			runUntilCompleted(worker.getMasterServer(), session, flowID);
		} finally {
			worker.cleanup();
			master.cleanup();
		}
	}
}
