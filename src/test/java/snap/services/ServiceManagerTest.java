/*
 * Builds service directories in a temporary folder and checks how ServiceManager reads them. Each
 * service starts after the services it depends on. The hub delivers a message to a process under
 * its plain name or a prefixed name. Bad definitions make createServiceManager throw
 * ServiceException. The static lists started and received let Process instances report back to the
 * test, since those instances come from the class name written in each properties file.
 */
package snap.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import snap.hub.AbstractHubServiceProcess;
import snap.hub.Hub;
import snap.hub.message.MessageIn;

public class ServiceManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These are thread-safe lists because services start and messages arrive off the test thread;
	 * the test that reads a list clears it first.
	 */
	static List<String> started = new CopyOnWriteArrayList<String>();
	static List<String> received = new CopyOnWriteArrayList<String>();

	/** A message process as a user writes one: it needs the hub when it starts. */
	public static class Process extends AbstractHubServiceProcess {
		private Object config;

		public Class<? extends Serializable> getConfigClass() {
			return HashMap.class;
		}

		public void setConfig(Object config) {
			this.config = config;
		}

		public Object getConfig() {
			return config;
		}

		public void startService() throws ServiceException {
			// The name is recorded only after Hub.getHub() returns, so the order of started is the
			// order in which services finished starting.
			Hub.getHub();
			started.add(getName());
		}

		public void process(MessageIn message) {
			received.add(message.getMessage());
		}
	}

	/**
	 * Writes manager.properties with the manager name, and hub.properties and hub.json for the hub
	 * service. Each definition "name:deps" adds name.properties and an empty name.json, and the
	 * text after the colon becomes the dependencies line; for example "c:d" writes name=c, the
	 * Process class and dependencies=d.
	 */
	private File services(String manager, String... definitions) throws IOException {
		File dir = folder.newFolder();
		write(new File(dir, "manager.properties"), "name=" + manager);
		write(new File(dir, "hub.properties"), "name=hub\nclass=snap.hub.Hub");
		write(new File(dir, "hub.json"), "{\"threads\": 2}");
		for (String d : definitions) {
			String[] nameAndDependencies = d.split(":");
			write(new File(dir, nameAndDependencies[0] + ".properties"), "name=" + nameAndDependencies[0] + "\nclass=" + Process.class.getName()
					+ (nameAndDependencies.length > 1 ? "\ndependencies=" + nameAndDependencies[1] : ""));
			write(new File(dir, nameAndDependencies[0] + ".json"), "{}");
		}
		return dir;
	}

	private static void write(File file, String text) throws IOException {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	/**
	 * Passes only when ServiceException is thrown; any other exception ends the test with an
	 * error.
	 */
	private void assertRejected(File dir) {
		try {
			ServiceManager.createServiceManager(dir);
			fail("expected ServiceException");
		} catch (ServiceException e) {
			// expected
		}
	}

	@Test
	public void deliversToProcessUnderEachNameForm() throws Exception {
		ServiceManager sm = ServiceManager.createServiceManager(services("deliver", "orders:hub"));
		assertEquals(sm, ServiceManager.getServiceManager("deliver"));
		received.clear();
		// Four destinations are sent but three are expected: the plain name and both prefixed
		// forms reach orders, and nowhere matches no service.
		for (String destination : new String[] { "orders", "localhub.orders", "hub.orders", "nowhere" }) {
			MessageIn message = new MessageIn("test");
			message.setMessage(destination);
			Hub.getHub().deliver(destination, message);
		}
		// Delivery is asynchronous, so this polls up to 50 times at 50 ms, about 2.5 seconds, and
		// stops early once three messages have arrived.
		for (int t = 0; t < 50 && received.size() < 3; t++) {
			Thread.sleep(50);
		}
		// Sorted because the three messages may arrive in any order.
		List<String> sorted = new ArrayList<String>(received);
		Collections.sort(sorted);
		assertEquals(Arrays.asList("hub.orders", "localhub.orders", "orders"), sorted);
	}

	@Test
	public void startsInFullDependencyOrder() throws Exception {
		started.clear();
		// c depends on d and d depends on hub, so d must start first even though c is listed
		// first.
		ServiceManager.createServiceManager(services("chain", "c:d", "d:hub"));
		// The hub is not a Process, so it never appears in started.
		assertEquals(Arrays.asList("d", "c"), started);
	}

	@Test
	public void rejectsBadDefinitions() throws Exception {
		// The dependency missing names no defined service.
		assertRejected(services("unknown", "orders:missing"));
		// a and b depend on each other, so no start order exists.
		assertRejected(services("cycle", "a:b", "b:a"));
		File noJson = services("nojson", "orders:hub");
		// With its json file deleted, orders has no configuration.
		new File(noJson, "orders.json").delete();
		assertRejected(noJson);
		File twice = services("twice");
		// The first call succeeds; the second reuses the same manager name and is rejected.
		ServiceManager.createServiceManager(twice);
		assertRejected(twice);
	}
}
