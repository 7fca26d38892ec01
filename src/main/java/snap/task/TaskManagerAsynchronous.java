/*
 * Runs queued tasks on a fixed pool of worker threads that the constructor starts. Workers take
 * tasks from a shared blocking queue and hold back while paused. They count the tasks they have
 * taken until these have run, so isFinished and tasksQueued cover both queued and running work.
 */
package snap.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskManagerAsynchronous<T extends Task> implements TaskManager<T> {

	private BlockingQueue<T> tasks = new LinkedBlockingQueue<T>();
	private volatile boolean paused = false;
	private volatile boolean shutdown = false;
	private int activeTasks = 0;

	public TaskManagerAsynchronous(int threads) {
		super();
		for (int t = 0; t < threads; t++) {
			new TaskThread().start();
		}
	}

	/**
	 * A task added after shutdown is dropped and never runs.
	 */
	@Override
	public void addTask(T task) {
		if (!shutdown)
			tasks.add(task);
	}

	@Override
	public void pause() {
		paused = true;
		synchronized (tasks) {
			tasks.notifyAll();
		}
	}

	@Override
	public void unpause() {
		paused = false;
		synchronized (tasks) {
			tasks.notifyAll();
		}
	}

	// waits for all tasks to finish before shutting down
	public void finishAndShutdown() {
		while (isFinished() == false)
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// an interrupt cancels the wait and leaves the manager running
				Thread.currentThread().interrupt();
				return;
			}
		shutdown();
	}

	@Override
	public synchronized boolean isFinished() {
		return tasks.size() == 0 && activeTasks == 0;
	}

	@Override
	public synchronized int tasksQueued() {
		return tasks.size() + activeTasks;
	}

	@Override
	public void shutdown() {
		shutdown = true;
		synchronized (tasks) {
			tasks.notifyAll();
		}
	}

	class TaskThread extends Thread {

		public void run() {

			while (TaskManagerAsynchronous.this.shutdown == false) {

				try {

					// The short timed poll lets an idle worker recheck the shutdown flag, so the
					// workers end soon after shutdown. pause, unpause and shutdown notify the
					// queue's monitor, which wakes workers blocked in the wait below.
					Task nextTask = tasks.poll(100, TimeUnit.MILLISECONDS);
					// A task taken is counted at once, also while it is held back by a pause.
					if (nextTask != null) {
						synchronized (TaskManagerAsynchronous.this) {
							activeTasks++;
						}
					}

					// The flags are checked under the monitor that pause, unpause and shutdown
					// notify, so no notification is lost between the check and the wait.
					synchronized (tasks) {
						while (paused && !shutdown) {
							tasks.wait();
						}
					}

					if (nextTask != null) {
						try {
							nextTask.execute();
						} finally {
							synchronized (TaskManagerAsynchronous.this) {
								activeTasks--;
							}
						}
					}

				} catch (InterruptedException e) {
				}

			}

		}

	}

}
