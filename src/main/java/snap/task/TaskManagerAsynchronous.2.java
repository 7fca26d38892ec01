/*
 * Runs queued tasks on a fixed pool of worker threads started by the constructor, each taking
 * tasks from a shared blocking queue. The workers check the paused and shutdown flags, and the
 * control methods call notifyAll on the queue so waiting workers recheck them. activeTasks counts
 * tasks in progress, so isFinished and tasksQueued include running work.
 */
package snap.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** 
 *  @brief A Task Manager that executes tasks in a multi-threaded method. Task will be executed in the order queued but may not be finished in that order. Because tasks are executed
 * in the order of submission, tasks may actually be run in the same order they are queued. 
 */
public class TaskManagerAsynchronous<T extends Task> implements TaskManager<T>
{
	private BlockingQueue<T> tasks = new LinkedBlockingQueue<T>();
	
	private boolean paused = false;
	private boolean shutdown = false;
	
	private int activeTasks = 0;
	
	public TaskManagerAsynchronous(int threads)
	{
		// Workers start here, so tasks added right after construction may begin at once.
		for (int t=0; t<threads; t++)
			new TaskThread().start();
	}

	public void addTask(T task)
	{
		tasks.add(task);
	}

	public void pause()
	{
		paused = true;
		synchronized (tasks)
		{
			tasks.notifyAll();
		}
	}

	public void unpause()
	{
		paused = false;
		synchronized (tasks)
		{
			tasks.notifyAll();
		}
	}
	
	/**
	 * @brief wait for the Manager to run all tasks and then shutdown.
	 */
	public void finishAndShutdown()
	{
		// Polls every 50 ms until the queue is empty and no task is running, then shuts down.
		while (isFinished() == false)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e) {}
		}
		
		shutdown();
	}

	public boolean isFinished()
	{
		return ((tasks.size() == 0) && (activeTasks == 0));
	}

	public int tasksQueued()
	{
		return tasks.size() + activeTasks;
	}

	public void shutdown()
	{
		shutdown = true;
		synchronized (tasks)
		{
			tasks.notifyAll();
		}
	}
	
	class TaskThread extends Thread
	{

		public void run()
		{
			while (TaskManagerAsynchronous.this.shutdown == false)
			{
				try
				{
					// Waits up to an hour for a task; a worker blocked here rechecks shutdown only
					// after a task arrives or the hour passes.
					T nextTask = tasks.poll(1L, TimeUnit.HOURS);

					// A task already taken is held here until unpause and then run, so pausing
					// stops new starts but not running tasks.
					while (paused)
					{
						synchronized (tasks)
						{
							tasks.wait();
						}
					}
					
					if (nextTask != null)
					{
						try
						{
							synchronized (TaskManagerAsynchronous.this)
							{
								activeTasks++;
							}
							nextTask.execute();
						}
						finally
						{
							synchronized (TaskManagerAsynchronous.this)
							{
								activeTasks--;
							}
						}
					}
				}
				catch (InterruptedException e) {}
				
			}
		}
		
	}
	
}
