/*
 * Holds scheduled tasks in a list sorted by due time and hands each to the inherited worker pool
 * once its time arrives. addTask inserts in order and notifies the scheduling thread when the head
 * changes. That thread sleeps until the head is due, moves it to the base queue, and repeats until
 * shutdown.
 */
package snap.task;

import java.util.ArrayList;
import java.util.Comparator;

/** 
 *  @brief A Task Manager that holds tasks until their scheduled time and then executes them in a multi-threaded method.
 * Tasks due at the same time are passed on in the order queued but may not be finished in that order.
 */
public class TaskManagerScheduled <T extends TaskScheduled> extends TaskManagerAsynchronous <T>
{
	  
	/**
	 * Guarded by its own monitor, which the scheduling thread also waits on.
	 */
	private ArrayList<T> waitingTasks = new ArrayList<T>();

	private SchedulingThread schedulingThread;
	private boolean shutdown = false;
	
	private QueueComparitor queueComparitor = new QueueComparitor();
	
	public TaskManagerScheduled(int threads)
	{
		super(threads);
		
		schedulingThread = new SchedulingThread();
	}

	public void addTask(T task)
	{
		//Insert the task into the waiting list sorted by scheduled time
		synchronized (waitingTasks)
		{
			if (waitingTasks.size() == 0)
			{
				waitingTasks.add(task);
				waitingTasks.notify();
				return;
			}
			
			//Last in the queue
			T lastTask = waitingTasks.get(waitingTasks.size() - 1);
			// A task later than or equal to the last one is appended, so tasks due at the same
			// time keep their queue order; the head is unchanged, so no notify is needed.
			if (queueComparitor.compare(lastTask, task) <= 0)
			{
				waitingTasks.add(task);
				return;
			}
			
			//First in the queue - handle because we may need to notify the waiting thread
			T firstTask = waitingTasks.get(0);
			// A task earlier than or equal to the head goes to the front with a notify, so the
			// scheduler shortens its wait. Otherwise the loop scans for the first later task:
			// times 10,20,30 plus 20 inserts at index 2, giving 10,20,20,30.
			if (queueComparitor.compare(firstTask, task) < 0)
			{
				for (int t = 1; t < waitingTasks.size(); t++)
				{
					T scheduledTask = waitingTasks.get(t);
					if (queueComparitor.compare(scheduledTask, task) > 0)
					{
						waitingTasks.add(t, task);
						return;
					}
				}
			}
			else
			{
				waitingTasks.add(0, task);
				waitingTasks.notify();
				return;
			}
		}
	}
	
	private void addTaskToBase(T task)
	{
		super.addTask(task);
	}
	
	public void shutdown()
	{
		super.shutdown();
		shutdown = true;
		synchronized (waitingTasks)
		{
			waitingTasks.notify();
		}
	}
	
	private class SchedulingThread extends Thread
	{
		
		private SchedulingThread()
		{
			// Starts itself, and is created only after the outer constructor has started the
			// workers.
			start();
		}

		public void run()
		{
			while (TaskManagerScheduled.this.shutdown == false)
			{
				if (waitingTasks.size() == 0)
				{
					synchronized (waitingTasks)
					{
						try
						{
							waitingTasks.wait();
						}
						catch (InterruptedException e) {}
					}
				}
				else
				{
					//Calculate the time to wait
					T task = waitingTasks.get(0);
					
					long current = System.currentTimeMillis();
					
					if ( current >= task.getSheduledTime())
					{
						//Add task to base and remove from waiting queue
						synchronized (waitingTasks)
						{
							waitingTasks.remove(task);
						}
						addTaskToBase(task);
					}
					else
					{
						//Else we wait for task to happen
						long waitTime = task.getSheduledTime() - current;
						if (waitTime > 0)
						{
							synchronized (waitingTasks)
							{
								try
								{
									// Timed wait until the head is due; addTask and shutdown
									// notify to cut it short.
									waitingTasks.wait(waitTime);
								}
								catch (InterruptedException e) { }
							}
						}
					}
				}
				
			}//while
		}
		
	}
	
    private class QueueComparitor implements Comparator<T>
    {
    	
		@Override
		public int compare(T o1, T o2)
		{ 
			long t1 = o1.getSheduledTime();
			long t2 = o2.getSheduledTime();
			// Clamps the long difference into int range: a gap of 3,000,000,000 becomes
			// Integer.MAX_VALUE, whereas a plain cast would give -1,294,967,296 and reverse the
			// order.
			long d = t1 - t2;
			int v = 0;

			if (d > 0)
				v = (int) Math.min(d, Integer.MAX_VALUE);
			else if (d < 0)
				v = (int) Math.max(d, Integer.MIN_VALUE);
			return v;
		}
    	
    }
    
}
