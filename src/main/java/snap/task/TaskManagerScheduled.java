/*
 * Holds tasks in a list sorted by scheduled time until they are due, then passes them to the
 * inherited worker queue. A scheduling thread, started when the manager is built, sleeps until the
 * head task's time and then moves that task over. addTask wakes it whenever the list was empty or
 * a new task becomes the head, so it can re-plan its wait.
 */
package snap.task;

import java.util.ArrayList;
import java.util.Comparator;

public class TaskManagerScheduled<T extends TaskScheduled> extends TaskManagerAsynchronous<T> {

	private ArrayList<T> waitingTasks = new ArrayList<T>();
	private SchedulingThread schedulingThread;
	private boolean shutdown = false;
	private QueueComparitor queueComparitor = new QueueComparitor();

	public TaskManagerScheduled(int threads) {
		super(threads);
		schedulingThread = new SchedulingThread();
	}

	@Override
	public void addTask(T task) {
		synchronized (waitingTasks) {
			if (waitingTasks.size() == 0) {
				waitingTasks.add(task);
				waitingTasks.notify();
			} else {
				T lastTask = waitingTasks.get(waitingTasks.size() - 1);
				// The list stays sorted on insert. For example, with [10,20,30], adding 25 is not
				// after 30 but is after 10, so the scan puts it before 30. A task equal to another
				// goes after it, unless it ties with the head.
				if (queueComparitor.compare(lastTask, task) <= 0) {
					waitingTasks.add(task);
				} else {
					T firstTask = waitingTasks.get(0);
					if (queueComparitor.compare(firstTask, task) < 0) {
						for (int t = 1; t < waitingTasks.size(); t++) {
							T nextTask = waitingTasks.get(t);
							if (queueComparitor.compare(nextTask, task) > 0) {
								waitingTasks.add(t, task);
								break;
							}
						}
					} else {
						waitingTasks.add(0, task);
						waitingTasks.notify();
					}
				}
			}
		}
	}

	/**
	 * Calls the inherited addTask and skips the override, which would put the task back in the
	 * waiting list.
	 */
	private void addTaskToBase(T task) {
		super.addTask(task);
	}

	/**
	 * Tasks that are not yet due count as well.
	 */
	@Override
	public boolean isFinished() {
		synchronized (waitingTasks) {
			return waitingTasks.size() == 0 && super.isFinished();
		}
	}

	@Override
	public int tasksQueued() {
		synchronized (waitingTasks) {
			return waitingTasks.size() + super.tasksQueued();
		}
	}

	@Override
	public void shutdown() {
		super.shutdown();
		shutdown = true;
		synchronized (waitingTasks) {
			waitingTasks.notify();
		}
	}

	/**
	 * Scheduling thread
	 */
	private class SchedulingThread extends Thread {
		private SchedulingThread() {
			start();
		}

		/**
		 * The list and the flag are read under the list's lock, which only the waits release, so
		 * no notify from addTask or shutdown is missed.
		 */
		public void run() {
			synchronized (waitingTasks) {
				while (shutdown == false) {
					if (waitingTasks.size() == 0) {
						synchronized (waitingTasks) {
							try {
								waitingTasks.wait();
							} catch (InterruptedException e) {
							}
						}
					} else {
						T task = waitingTasks.get(0);
						long current = System.currentTimeMillis();
						if (current >= task.getSheduledTime()) {
							synchronized (waitingTasks) {
								waitingTasks.remove(task);
							}
							addTaskToBase(task);
						} else {
							long waitTime = task.getSheduledTime() - current;
							if (waitTime > 0) {
								synchronized (waitingTasks) {
									try {
										waitingTasks.wait(waitTime);
									} catch (InterruptedException e) {
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scheduled queue comparitor
	 */
	private class QueueComparitor implements Comparator<T> {

		@Override
		public int compare(T o1, T o2) {
			int v = 0;
			long t1 = o1.getSheduledTime();
			long t2 = o2.getSheduledTime();
			// The long difference is clamped before the int cast, so a gap of 3,000,000,000 ms
			// stays positive instead of wrapping.
			long d = t1 - t2;
			if (d > 0)
				v = (int) Math.min(d, Integer.MAX_VALUE);
			else if (d < 0)
				v = (int) Math.max(d, Integer.MIN_VALUE);
			return v;
		}

	}

}
