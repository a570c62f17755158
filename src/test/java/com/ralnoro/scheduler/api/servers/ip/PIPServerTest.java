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

	@Test
	void aFlowRunFromTheWorkerCompletes() throws Exception {
		ClusterSupport master = PIPServer.start(load("conf/server.properties"));
		ClusterSupport worker = PIPServer.start(load("conf/worker.properties"));
		try {
			assertTrue(master.isMasterServer());
			assertFalse(worker.isMasterServer());
			assertEquals(2, ((PIPClusterSupport) worker).getChannel().getView().size());

			MasterServer server = worker.getMasterServer();
			String session = server.createSession("admin", "pw").getSessionID();
			String flowID = server.addFlows(session, new TopLevelFlow[] { new TopLevelFlow("hello", new Job("echo", "echo hello")) })[0];
			String instanceID = server.runFlows(session, new String[] { flowID })[0];
			Poll.until(() -> server.getInstanceDefinitions(session, new String[] { instanceID })[0].getStatus(),
					status -> status.equals(FlowInstance.Status_Completed));
		} finally {
			worker.cleanup();
			master.cleanup();
		}
	}
}
