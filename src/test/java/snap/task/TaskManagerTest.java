/*
 * Checks each TaskManager kind for pause, shutdown and order. The simple manager runs queued tasks
 * only when executeTasks is called while unpaused. The synchronized and asynchronous managers run
 * tasks on their own threads and accept none after shutdown. The scheduled manager runs tasks by
 * scheduled time, not by the order they were added. Every task records its name in ran.
 */
package snap.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class TaskManagerTest {

	/**
	 * Tasks run on worker threads while the test reads this list, so it must be thread-safe.
	 */
	static List<String> ran = new CopyOnWriteArrayList<String>();

	static class NamedTask implements Task {
		private static final long serialVersionUID = 1L;
		String name;

		NamedTask(String name) {
			this.name = name;
		}

		public void execute() {
			ran.add(name);
		}
	}

	/**
	 * Waits up to 100 times 20 ms, about 2 seconds, and returns early once count names are in ran;
	 * it never fails itself, and the assertions after it do.
	 */
	private static void waitFor(int count) throws InterruptedException {
		for (int t = 0; t < 100 && ran.size() < count; t++) {
			Thread.sleep(20);
		}
	}

	/**
	 * Collects the live TaskThread workers; comparing this set before and after a test shows
	 * whether a manager's workers have ended.
	 */
	private static Set<Thread> workers() {
		Set<Thread> workers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TaskManagerAsynchronous.TaskThread && thread.isAlive()) {
				workers.add(thread);
			}
		}
		return workers;
	}

	@Test
	public void simpleKeepsTasksQueuedWhilePaused() {
		ran.clear();
		TaskManagerSimple<NamedTask> tm = new TaskManagerSimple<NamedTask>();
		tm.pause();
		tm.addTask(new NamedTask("1"));
		// While paused, executeTasks leaves the task queued.
		tm.executeTasks();
		assertEquals(1, tm.tasksQueued());
		tm.unpause();
		tm.executeTasks();
		assertEquals(Arrays.asList("1"), ran);
		assertTrue(tm.isFinished());
	}

	@Test
	public void synchronizedRunsTasksAndNoneAfterShutdown() throws Exception {
		ran.clear();
		TaskManagerSynchronized<NamedTask> tm = new TaskManagerSynchronized<NamedTask>();
		tm.addTask(new NamedTask("1"));
		tm.addTask(new NamedTask("2"));
		waitFor(2);
		tm.shutdown();
		// This task comes after shutdown, so it must not run, and the thread must end within two
		// seconds.
		tm.addTask(new NamedTask("3"));
		tm.join(2000);
		assertFalse(tm.isAlive());
		assertEquals(Arrays.asList("1", "2"), ran);
	}

	@Test
	public void asynchronousFinishesQueuedTasksAndNoneAfterShutdown() throws Exception {
		ran.clear();
		Set<Thread> before = workers();
		TaskManagerAsynchronous<NamedTask> tm = new TaskManagerAsynchronous<NamedTask>(3);
		for (int t = 0; t < 20; t++) {
			tm.addTask(new NamedTask("" + t));
		}
		// finishAndShutdown returns only after all twenty tasks have run on the three workers, so
		// ran is checked without waiting.
		tm.finishAndShutdown();
		assertEquals(20, ran.size());
		tm.addTask(new NamedTask("late"));
		// Allows a second for the late task to run, if it were going to, before checking that it
		// did not.
		Thread.sleep(1000);
		assertEquals(20, ran.size());
		// Only threads already alive before the test may remain, so this manager's three workers
		// must have ended.
		assertTrue(before.containsAll(workers()));
	}

	@Test
	public void asynchronousCountsATaskHeldWhilePaused() throws Exception {
		ran.clear();
		TaskManagerAsynchronous<NamedTask> tm = new TaskManagerAsynchronous<NamedTask>(1);
		tm.pause();
		tm.addTask(new NamedTask("held"));
		Thread.sleep(300);
		// A task held while the single worker is paused still counts as queued.
		assertEquals(1, tm.tasksQueued());
		tm.unpause();
		tm.finishAndShutdown();
		assertEquals(Arrays.asList("held"), ran);
	}

	@Test
	public void shutdownWhilePausedEndsTheWorkers() throws Exception {
		Set<Thread> before = workers();
		TaskManagerSynchronized<NamedTask> synchronous = new TaskManagerSynchronized<NamedTask>();
		TaskManagerAsynchronous<NamedTask> asynchronous = new TaskManagerAsynchronous<NamedTask>(2);
		synchronous.pause();
		asynchronous.pause();
		// Gives the workers time to reach their paused wait, so this checks that shutdown ends
		// them from that state.
		Thread.sleep(300);
		synchronous.shutdown();
		asynchronous.shutdown();
		synchronous.join(2000);
		assertFalse(synchronous.isAlive());
		Thread.sleep(300);
		assertTrue(before.containsAll(workers()));
	}

	@Test
	public void scheduledRunsInScheduledTimeOrder() throws Exception {
		ran.clear();
		// One worker, with tasks added out of time order at 300, 100 and 200 ms ahead; they must
		// run as first, second, third.
		TaskManagerScheduled<TaskScheduledWrapper<NamedTask>> tm = new TaskManagerScheduled<TaskScheduledWrapper<NamedTask>>(1);
		long now = System.currentTimeMillis();
		tm.addTask(new TaskScheduledWrapper<NamedTask>(now + 300, new NamedTask("third")));
		tm.addTask(new TaskScheduledWrapper<NamedTask>(now + 100, new NamedTask("first")));
		tm.addTask(new TaskScheduledWrapper<NamedTask>(now + 200, new NamedTask("second")));
		tm.finishAndShutdown();
		assertEquals(Arrays.asList("first", "second", "third"), ran);
	}
}
