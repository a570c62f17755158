/*
 * Tests FlowManager directly, without a MasterServer in between, on one JGroups cluster started
 * once for the class and cleaned up after all tests. Every test shares the manager and the session
 * of "ann", so each adds flows under its own names. Helpers add a single flow, build a flow whose
 * jobs are named job0, job1 and so on, and run a flow until its instance leaves Running. The last
 * test checks that serialized flows, instances, histories, search options and Utilities' packed
 * arrays read back unchanged, and that malformed input gives null or an exception.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.ralnoro.entities.GUID;
import com.ralnoro.net.crypto.SealedString;
import com.ralnoro.scheduler.api.servers.ip.Poll;
import com.ralnoro.scheduler.api.servers.ip.engine.jgroups.JGroupsClusterSupport;
import com.ralnoro.scheduler.api.servers.ip.engine.mq.Utilities;
import com.ralnoro.scheduler.model.SchedulerException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The engine's rules on one real node, a JGroups cluster that is its own master. */
class FlowManagerTest {
	static JGroupsClusterSupport cluster;
	static FlowManager manager;
	static String session;

	@BeforeAll
	static void start() throws Exception {
		// The GUID suffix gives every run its own cluster name.
		cluster = new JGroupsClusterSupport("engine-" + GUID.newGUID(), "udp.xml", 5000);
		manager = new FlowManager(new Properties(), new ExecutionProviderBase(cluster));
		manager.initialize();
		session = manager.createSession("ann", new SealedString("pw")).getSessionID();
	}

	@AfterAll
	static void stop() {
		cluster.cleanup();
	}

	static String add(TopLevelFlow flow) {
		return manager.addFlows(session, new TopLevelFlow[] { flow })[0];
	}

	static FlowInstance runUntilEnded(String flowID) throws InterruptedException {
		String instanceID = manager.runFlows(session, new String[] { flowID })[0];
		// Any status other than Running ends the wait, so the helper returns completed, failed and
		// killed instances alike.
		return Poll.until(() -> manager.getInstanceDefinitions(session, new String[] { instanceID })[0],
				i -> !i.getStatus().equals(FlowInstance.Status_Running));
	}

	static TopLevelFlow flow(String name, String... commands) {
		Job[] jobs = new Job[commands.length];
		for (int i = 0; i < jobs.length; i++)
			jobs[i] = new Job("job" + i, commands[i]);
		return new TopLevelFlow(name, jobs);
	}

	@Test
	void unknownSessionGetsNothingDone() {
		String flowID = add(flow("kept", "true"));
		// An unknown session gets empty arrays, null or false, and the flow added under the real
		// session is left in place.
		assertEquals(0, manager.addFlows("nobody", new TopLevelFlow[] { flow("x", "true") }).length);
		assertEquals(0, manager.runFlows("nobody", new String[] { flowID }).length);
		assertEquals(0, manager.deleteFlows("nobody", new String[] { flowID }).length);
		assertNull(manager.getFlowID("nobody", "kept"));
		assertFalse(manager.terminateSession("nobody"));
		assertEquals(flowID, manager.getFlowID(session, "kept"));
	}

	@Test
	void heldFlowIsNotRun() throws InterruptedException {
		String flowID = add(flow("held", "true"));
		manager.holdFlows(session, new String[] { flowID });
		// A held flow yields no instance ID; after release it runs to completion.
		assertEquals(0, manager.runFlows(session, new String[] { flowID }).length);
		manager.releaseFlows(session, new String[] { flowID });
		assertEquals(FlowInstance.Status_Completed, runUntilEnded(flowID).getStatus());
	}

	@Test
	void itemsRunInOrderAndAFailureStopsTheInstance() throws InterruptedException {
		String flowID = add(flow("sequence", "sleep 0.2", "exit 3", "echo never"));
		FlowInstance instance = runUntilEnded(flowID);
		List<RunningJob> items = instance.getItems();
		assertEquals(FlowInstance.Status_Failed, instance.getStatus());
		assertEquals(FlowInstance.Status_Completed, items.get(0).getStatus());
		// The second item starts no earlier than the first ends, so items run one after another.
		assertTrue(items.get(1).getStartTime() >= items.get(0).getEndTime());
		assertEquals(3, items.get(1).getExitCode());
		// The item after the failure never starts.
		assertEquals(FlowInstance.Status_Waiting, items.get(2).getStatus());

		FlowHistory history = manager.getFlowHistories(session, new String[] { flowID }, 5)[0];
		assertEquals(instance.getInstanceID(), history.getInstanceID());
		assertEquals(FlowInstance.Status_Failed, history.getStatus());
	}

	@Test
	void nextTriggerTimes() {
		TopLevelFlow every = flow("every", "true");
		// Start 1000 and interval 500 fire at 1000, 1500 and so on; the first at or after 1200 is
		// 1500.
		every.setTrigger(1000, 500);
		TopLevelFlow once = flow("once", "true");
		once.setTrigger(1000, 0);
		TopLevelFlow held = flow("heldTrigger", "true");
		held.setTrigger(5000, 0);
		String heldID = add(held);
		manager.holdFlows(session, new String[] { heldID });
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(1200);
		// "once" has interval 0 and its only firing, 1000, is before 1200, so it gives 0. A flow
		// with no trigger gives 0, and so does the held one, although its 5000 is ahead.
		assertEquals(Arrays.asList(1500L, 0L, 0L, 0L), manager.getNextTriggerTimes(
				Arrays.asList(add(every), add(once), add(flow("none", "true")), heldID), start));
		start.setTimeInMillis(1000);
		// At a start of exactly 1000, "once" still gives 1000, so a firing equal to the start
		// counts.
		assertEquals(List.of(1000L), manager.getNextTriggerTimes(List.of(manager.getFlowID(session, "once")), start));
	}

	@Test
	void outputIsReadFromAStartPositionWithAMaximum() throws InterruptedException {
		FlowInstance instance = runUntilEnded(add(flow("printer", "printf abcdef")));
		String itemID = instance.getItems().get(0).getUniqueInstanceID();
		StringBuffer buffer = new StringBuffer();
		// Output "abcdef": position 2 with maximum 3 reads "cde", position 5 reads "f", and
		// position 6 is the end and reads nothing. Each read appends, so the buffer ends as
		// "cdef".
		assertEquals(3, manager.getOutputStreamData(session, "", instance.getInstanceID(), itemID, 2, 3, buffer));
		assertEquals(1, manager.getOutputStreamData(session, "", instance.getInstanceID(), itemID, 5, 3, buffer));
		assertEquals(0, manager.getOutputStreamData(session, "", instance.getInstanceID(), itemID, 6, 3, buffer));
		assertEquals("cdef", buffer.toString());
		// An unknown item ID gives -1, not 0.
		assertEquals(-1, manager.getOutputStreamData(session, "", instance.getInstanceID(), "unknown", 0, 3, buffer));
	}

	@Test
	void serializedFormsReadBackWhatTheyWrote() throws Exception {
		// The name and commands hold quotes, angle brackets, &&, > and a newline, so the XML form
		// must escape them to read back equal.
		TopLevelFlow flow = flow("a \"quoted\" <flow>", "echo 'x' && echo y > /dev/null\nexit 0", "true");
		flow.setTrigger(1234, 60000);
		flow.setHeld(true);
		TopLevelFlow read = TopLevelFlow.createFromXML(reader(flow.toSerializedForm()), null);
		assertEquals(flow.getName(), read.getName());
		assertEquals(flow.getJobs().get(0).getCommand(), read.getJobs().get(0).getCommand());
		assertEquals(2, read.getJobs().size());
		assertEquals(1234L, read.getTriggerStart());
		assertEquals(60000, read.getTriggerInterval());
		assertTrue(read.isHeld());

		FlowInstance instance = runUntilEnded(add(flow("two", "true", "exit 4")));
		FlowInstance copy = FlowInstance.createFromXML(reader(instance.toSerializedForm()), null);
		assertEquals(instance.toSerializedForm(), copy.toSerializedForm());
		assertEquals(4, copy.getItems().get(1).getExitCode());
		// Truncated XML throws instead of returning a partial instance.
		assertThrows(SchedulerException.class, () -> FlowInstance.createFromXML(reader("<instance"), null));

		FlowHistory history = new FlowHistory("f", null, "i", "Failed", 5, 9);
		assertEquals(history.toSerializedForm(), FlowHistory.GetHistoryFromString(history.toSerializedForm(), null).toSerializedForm());
		// A string in the packed array form is not a history, and gives null.
		assertNull(FlowHistory.GetHistoryFromString("3:abc", null));

		HistorySearchOptions options = new HistorySearchOptions(null, "Failed", 5L, null);
		HistorySearchOptions readOptions = HistorySearchOptions.createFromSerializedForm(options.toSerializedForm());
		// The options built with Failed and 5L match the history whose matching field is 5 and
		// reject the one with 4.
		assertTrue(readOptions.matches(history));
		assertFalse(readOptions.matches(new FlowHistory("f", "n", "i", "Failed", 4, 9)));
		// "9:short" declares 9 characters but holds 5, so it gives null.
		assertNull(HistorySearchOptions.createFromSerializedForm("9:short"));

		// The values contain ':' and '~', an empty string, null and a number followed by a colon,
		// and pack as "3:a:b~0:1:~3:12:". Lengths, not delimiters, decide where each element ends.
		String[] values = { "a:b", null, "", "~", "12:" };
		assertArrayEquals(values, Utilities.getArrayFromEncodedString(Utilities.createStringFromArray(values)));
		// An empty array packs to an empty string and reads back as an empty array, not null.
		assertArrayEquals(new String[0], Utilities.getArrayFromEncodedString(Utilities.createStringFromArray(new String[0])));
		// "x" has no colon, so indexOf gives -1, substring throws and the decoder returns null.
		assertNull(Utilities.getArrayFromEncodedString("x"));
	}

	static BufferedReader reader(String text) {
		return new BufferedReader(new StringReader(text));
	}
}
