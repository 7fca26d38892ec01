/*
 * Queues tasks and runs them only when executeTasks is called, on the caller's thread, one after
 * another in queue order.
 */
package snap.task;

import java.util.LinkedList;
import java.util.Queue;

/** 
 *  @brief A Task Manager that runs Task in a single synchronous way
 */
public class TaskManagerSimple <T extends Task> implements TaskManager<T>
{
	private Queue<T> tasks = new LinkedList<T>();
	
	private boolean paused = false;
	private boolean shutdown = false;
	
	public void addTask(T task)
	{
		tasks.add(task);
	}

	public void pause()
	{
		paused = true;
	}

	public void shutdown()
	{
		shutdown = true;
	}

	public void unpause()
	{
		paused = false;
	}
	
	public boolean isFinished()
	{
		return (tasks.size() == 0);
	}

	public int tasksQueued()
	{
		return tasks.size();
	}
	
	public void executeTasks()
	{
		// The flags are checked only once. When either is set the tasks stay queued; otherwise the
		// loop drains the queue, including tasks added by running ones.
		if (shutdown) return;		
		if (paused) return;
		
		Task nextTask = tasks.poll();
		while (nextTask != null)
		{
			nextTask.execute();
			nextTask = tasks.poll();
		}
	}
}
