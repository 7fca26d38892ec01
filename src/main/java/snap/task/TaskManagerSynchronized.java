/*
 * Is itself the single worker thread, started by the constructor, so queued tasks run one at a
 * time in the order added. pause, unpause and shutdown set flags and notify the queue's monitor to
 * wake the thread if it is waiting while paused.
 */
package snap.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** 
 *  @brief A Task Manager that runs Tasks one at a time on its own thread
 */
public class TaskManagerSynchronized <T extends Task> extends Thread implements TaskManager<T>
{
	private BlockingQueue<T> tasks = new LinkedBlockingQueue<T>();
	
	private volatile boolean paused = false;
	private volatile boolean shutdown = false;
	
	public TaskManagerSynchronized()
	{
		start();
	}
	
	/**
	 * A task added after shutdown is dropped and never runs.
	 */
	public void addTask(T task)
	{
		if (!shutdown)
			tasks.add(task);
	}

	public void pause()
	{
		paused = true;
		synchronized (tasks)
		{
			tasks.notify();
		}
	}
	
	public void unpause()
	{
		paused = false;
		synchronized (tasks)
		{
			tasks.notify();
		}
	}

	/**
	 * @brief Request the shutdown of the TaskManager.
	 */
	public void shutdown()
	{
		shutdown = true;
		synchronized (tasks)
		{
			tasks.notify();
		}
	}

	
	/**
	 * Counts only waiting tasks, so this turns true while the last task is still running.
	 */
	public boolean isFinished()
	{
		return (tasks.size() == 0);
	}

	public int tasksQueued()
	{
		return tasks.size();
	}
	
	public void run()
	{
		while (shutdown == false)
		{
			try
			{
				// The short timed poll lets the thread recheck the shutdown flag, so it ends soon
				// after shutdown.
				T nextTask = tasks.poll(100L, TimeUnit.MILLISECONDS);

				
				// Checked under the monitor that pause, unpause and shutdown notify, so no
				// notification is lost between the check and the wait.
				synchronized (tasks)
				{
					while (paused && !shutdown)
					{
						tasks.wait();
					}
				}
				if (nextTask != null)
					nextTask.execute();
			}
			catch (InterruptedException e) {}
		}
	}
	
}
