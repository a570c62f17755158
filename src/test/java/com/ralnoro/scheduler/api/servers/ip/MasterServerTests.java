/*
 * Exercises the MasterServer interface end to end: sessions, flow management, runs with their
 * output and histories, kills and retriggers, configuration and trigger times. With one instance
 * per class and ordered methods, the tests share one server and session, so later tests see flows
 * added by earlier ones. Helpers wrap calls that take single-element arrays. Status changes that
 * happen asynchronously on the cluster are awaited with Poll.until instead of being read once.
 */
package com.ralnoro.scheduler.api.servers.ip;

import static org.junit.jupiter.api.Assertions.*;

import com.ralnoro.scheduler.api.servers.ip.engine.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Every master operation, called from a node that is not the master; a subclass starts the
 * cluster, sets the server and a session of the administrator "admin".
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public abstract class MasterServerTests {
	protected MasterServer server;
	protected String session;

	protected static Properties config() {
		Properties config = new Properties();
		// configAndNextTriggerTimes expects exactly this raw value, spaces included, back from the
		// master's configuration.
		config.setProperty("PIP.Administrators", "ops, admin");
		return config;
	}

	protected FlowInstance instance(String instanceID) {
		FlowInstance[] instances = server.getInstanceDefinitions(session, new String[] { instanceID });
		// Null when the ID yields no definition or more than one.
		return instances.length == 1 ? instances[0] : null;
	}

	protected FlowInstance runUntil(String flowID, String status) throws InterruptedException {
		String instanceID = server.runFlows(session, new String[] { flowID })[0];
		// Polls until the instance exists and has the wanted status; Poll fails the test after its
		// deadline.
		return Poll.until(() -> instance(instanceID), i -> i != null && i.getStatus().equals(status));
	}

	protected String add(TopLevelFlow flow) {
		return server.addFlows(session, new TopLevelFlow[] { flow })[0];
	}

	@Test
	@Order(1)
	void sessions() {
		assertTrue(server.isAdministrator(session));
		String user = server.createSession("bob", "pw").getSessionID();
		assertFalse(server.isAdministrator(user));
		assertTrue(server.terminateSession(user));
		// A second termination of the same session reports false.
		assertFalse(server.terminateSession(user));
		long start = System.currentTimeMillis();
		assertNull(server.createSession("", "pw"));
		// An empty user ID is refused, and the refusal must arrive within 2 seconds. This shows
		// the master replied instead of leaving the caller to wait for a timeout.
		assertTrue(System.currentTimeMillis() - start < 2000, "a refused sign-in waited for the timeout");
		// A null password still yields a session.
		assertNotNull(server.createSession("carol", (String) null));
	}

	@Test
	@Order(2)
	void flows() {
		String[] ids = server.addFlows(session, new TopLevelFlow[] { new TopLevelFlow("alpha", new Job("a", "echo a")),
				new TopLevelFlow("beta", new Job("b", "echo b")) });
		assertEquals(2, ids.length);
		assertEquals(ids[1], server.getFlowID(session, "beta"));
		assertTrue(Arrays.stream(server.getAllFlowIDs(session)).anyMatch(i -> i.getFlowID().equals(ids[0])));

		TopLevelFlow alpha = server.getFlowDefinitions(session, new String[] { ids[0] })[0];
		assertEquals("echo a", alpha.getJobs().get(0).getCommand());
		alpha.getJobs().add(new Job("a2", "echo a2"));
		assertTrue(server.updateFlow(session, alpha));
		assertEquals(2, server.getFlowDefinitions(session, new String[] { ids[0] })[0].getJobs().size());

		// holdFlows returns only the IDs it acted on, so "unknown" is left out.
		assertArrayEquals(new String[] { ids[0] }, server.holdFlows(session, new String[] { ids[0], "unknown" }));
		assertTrue(server.getAllFlowIDs(session)[0].isHeld());
		assertArrayEquals(new String[] { ids[0] }, server.releaseFlows(session, new String[] { ids[0] }));
		assertFalse(server.getAllFlowIDs(session)[0].isHeld());

		// deleteFlows returns the IDs it could not delete, the reverse of holdFlows.
		assertArrayEquals(new String[] { "unknown" }, server.deleteFlows(session, new String[] { ids[1], "unknown" }));
		assertNull(server.getFlowID(session, "beta"));
	}

	@Test
	@Order(3)
	void runHistoriesAndOutput() throws InterruptedException {
		String good = add(new TopLevelFlow("good", new Job("out", "echo hello; echo oops >&2"), new Job("next", "true")));
		FlowInstance done = runUntil(good, FlowInstance.Status_Completed);
		RunningJob item = done.getItems().get(0);
		assertEquals(FlowInstance.Status_Completed, done.getItems().get(1).getStatus());
		assertNotNull(item.getRenderer());

		StringBuffer buffer = new StringBuffer();
		// Three characters from position 1 of "hello\n" give "ell".
		assertEquals(3, server.getOutputStreamData(session, good, done.getInstanceID(), item.getUniqueInstanceID(), 1, 3, buffer));
		assertEquals("ell", buffer.toString());
		buffer.setLength(0);
		// The stderr text "oops\n" is 5 characters, below the maximum of 100.
		assertEquals(5, server.getErrorStreamData(session, good, done.getInstanceID(), item.getUniqueInstanceID(), 0, 100, buffer));
		assertEquals("oops\n", buffer.toString());

		String bad = add(new TopLevelFlow("bad", new Job("fail", "exit 3"), new Job("after", "echo after")));
		FlowInstance failed = runUntil(bad, FlowInstance.Status_Failed);
		assertEquals(3, failed.getItems().get(0).getExitCode());
		// After the first item fails, the second is never started and stays Waiting.
		assertEquals(FlowInstance.Status_Waiting, failed.getItems().get(1).getStatus());

		FlowHistory[] histories = server.getFlowHistories(session, new String[] { good, bad }, 5);
		assertEquals(2, histories.length);
		// The first history belongs to good, the first flow ID passed.
		assertEquals(done.getInstanceID(), histories[0].getInstanceID());
		FlowHistory[] found = server.getFlowHistory(session, new HistorySearchOptions(null, FlowInstance.Status_Failed, null, null));
		assertEquals(failed.getInstanceID(), found[0].getInstanceID());

		// The temp directory property is restored in finally, so later tests run with the real one
		// even if this run times out.
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", "/nonexistent-dir"); // no node can start a job
		try {
			runUntil(add(new TopLevelFlow("unstartable", new Job("j", "true"))), FlowInstance.Status_Failed);
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	@Test
	@Order(4)
	void killAndTrigger() throws InterruptedException {
		String sleeper = add(new TopLevelFlow("sleeper", new Job("sleep", "sleep 30"), new Job("after", "true")));
		String first = server.runFlows(session, new String[] { sleeper })[0];
		Poll.until(() -> instance(first).getItems().get(0).getRenderer(), r -> r != null);
		assertTrue(server.getJobRendererSnapshots().stream().anyMatch(r -> r.getRunningJobCount() >= 1));
		// Like deleteFlows, killFlowInstances returns the IDs it could not act on.
		assertArrayEquals(new String[] { "unknown" }, server.killFlowInstances(session, new String[] { first, "unknown" }, false));
		Poll.until(() -> instance(first).getStatus(), s -> s.equals(FlowInstance.Status_Killed));

		String second = server.runFlows(session, new String[] { sleeper })[0];
		String item = Poll.until(() -> instance(second).getItems().get(0), i -> i.getRenderer() != null).getUniqueInstanceID();
		// The second item has not started while the first is still sleeping, and triggering it now
		// is refused.
		assertFalse(server.triggerExecutionItem(session, second, instance(second).getItems().get(1).getUniqueInstanceID()));
		assertTrue(server.killExecutionItem(session, second, item, true));
		Poll.until(() -> instance(second).getStatus(), s -> s.equals(FlowInstance.Status_Killed));
		// A second kill of the same item reports false.
		assertFalse(server.killExecutionItem(session, second, item, true));

		String bad = add(new TopLevelFlow("retry", new Job("fail", "exit 3"), new Job("after", "echo after")));
		FlowInstance failed = runUntil(bad, FlowInstance.Status_Failed);
		// Triggering the waiting item of a failed instance runs it, and the instance then
		// completes.
		assertTrue(server.triggerExecutionItem(session, failed.getInstanceID(), failed.getItems().get(1).getUniqueInstanceID()));
		Poll.until(() -> instance(failed.getInstanceID()).getStatus(), s -> s.equals(FlowInstance.Status_Completed));
	}

	@Test
	@Order(5)
	void configAndNextTriggerTimes() {
		assertEquals("ops, admin", server.getMasterServerConfig().getProperty("PIP.Administrators"));

		TopLevelFlow hourly = new TopLevelFlow("hourly", new Job("j", "true"));
		hourly.setTrigger(1000, 3600000);
		String hourlyID = add(hourly);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(7200001);
		// Trigger start 1000 and interval 3600000 fire at 1000, 3601000 and 7201000; the first at
		// or after 7200001 is 3600000 × 2 + 1000 = 7201000. An unknown ID gives 0.
		assertEquals(Arrays.asList(3600000L * 2 + 1000, 0L), server.getNextTriggerTimes(List.of(hourlyID, "unknown"), start));
	}
}
