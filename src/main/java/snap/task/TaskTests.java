/*
 * Manual console checks for the task managers. Each test queues printing or counting tasks,
 * toggles pause, unpause and shutdown, and prints what should appear so the output can be compared
 * by eye. main runs only the throughput measurement.
 */
package snap.task;

public class TaskTests
{

	static void addTasks(TaskManager<TestTask> tm, int start, int size)
	{
		// The printed range ends one past the last task: start 1 with size 10 prints 1-11 but
		// queues Task 1 to Task 10.
		System.out.println("Adding tasks (" + start + "-" + (start + size) + ")");
		for (int t=start;t<start+size; t++)
			tm.addTask(new TestTask("Task " + t));
	}
	
	static void addTasksCount(TaskManager<TestTaskCount> tm, int start, int size)
	{
		System.out.println("Adding count tasks (" + start + "-" + (start + size) + ")");
		for (int t=start;t<start+size; t++)
			tm.addTask(new TestTaskCount());
	}
	
	public static void testSimple()
	{
		System.out.println("---------- Starting simple task test ");
		System.out.println("Running test should see 1-10 execute");
		TaskManagerSimple<TestTask> tm = new TaskManagerSimple<TestTask> ();
		
		addTasks(tm, 1, 10);
		
		tm.executeTasks();
		
		System.out.println("Paused test should see no tasks run");
		tm.pause();
		addTasks(tm, 11, 10);
		// Returns at once while paused, leaving 11-20 queued for the next call after unpause.
		tm.executeTasks();
		System.out.println("Unpaused test should see tasks 11-20 execute");
		tm.unpause();
		tm.executeTasks();
		
		System.out.println("Shutdown test should see none");
		tm.shutdown();
		addTasks(tm, 21, 10);
		// Shutdown makes this return without running anything, so 21-30 stay queued.
		tm.executeTasks();
		
		System.out.println("---------- End simple task test ");
	}
	
	public static void testSynchronized() throws InterruptedException
	{
		System.out.println("---------- Starting Synchronized task test ");
		System.out.println("Running test should see 1-10 execute");
		TaskManager<TestTask> tm  = new TaskManagerSynchronized<TestTask> ();

		addTasks(tm, 1, 10);

		// The sleeps give the manager's own thread time to print before the next step.
		Thread.sleep(1000);
		
		System.out.println("Paused test should see no tasks run");
		tm.pause();
		addTasks(tm, 11, 10);
		Thread.sleep(1000);
		
		System.out.println("Unpaused test should see tasks 11-20 execute");
		tm.unpause();
		Thread.sleep(1000);
		
		System.out.println("Shutdown test should see none");
		tm.shutdown();
		addTasks(tm, 21, 10);
		
		System.out.println("---------- End Synchronized task test ");
	}
	
	public static void testAsynchronous() throws InterruptedException
	{
		System.out.println("---------- Starting Asynchronous task test ");
		System.out.println("Running test should see 1-10 execute");
		TaskManager<TestTask> tm  = new TaskManagerAsynchronous<TestTask> (3);

		addTasks(tm, 1, 10);

		Thread.sleep(1000);
		
		System.out.println("Paused test should see no tasks run");
		tm.pause();
		addTasks(tm, 11, 10);
		Thread.sleep(1000);
		
		System.out.println("Unpaused test should see tasks 11-20 execute");
		tm.unpause();
		Thread.sleep(1000);
		
		System.out.println("Shutdown test should see none");
		tm.shutdown();
		addTasks(tm, 21, 10);
		
		System.out.println("---------- End Asynchronous task test ");

	}	
	
	/**
	 * Measures how many count tasks per second the asynchronous manager runs
	 * @throws InterruptedException
	 */
	public static void testAsynchronousSpeed() throws InterruptedException
	{
		System.out.println("---------- Starting Asynchronous Speed task test ");
		System.out.println("Running test should see 1-10 execute");
		TaskManager<TestTaskCount> tm  = new TaskManagerAsynchronous<TestTaskCount> (20);
		// Pausing before queueing lets the timing start at unpause; each of the 20 workers may
		// already hold one task while it waits for unpause.
		tm.pause();
		
		int taskCount = 100000;
		addTasksCount(tm, 1, taskCount);

		System.out.println("Starting");
		long startTime = System.nanoTime();
		tm.unpause();
		// Busy-waits on the volatile counter until every task has run.
		while (counter < taskCount) { }

		long endTime = System.nanoTime();
		System.out.println("Stoping");
		
		double seconds = (endTime - startTime) / 1000000000.0; 
		// Throughput is tasks over elapsed seconds, so 100000 tasks in 0.5 s gives 200000.
		double tps = taskCount / seconds;
		System.out.println("Stoping TPS is " + tps);
		
		tm.shutdown();
		System.out.println("---------- End Asynchronous task test ");
	}
	
	
	public static void main(String[] args)
	{
		try
		{
			testAsynchronousSpeed();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	static class TestTask implements Task
	{
		private static final long serialVersionUID = 1L;

		String taskString;
		TestTask(String taskString)
		{
			this.taskString = taskString;
		}
		
		public void execute()
		{
			System.out.println(taskString);
		}
	}
	
	/**
	 * Volatile so the busy-wait in testAsynchronousSpeed sees updates made by worker threads.
	 */
	static volatile int counter = 0;
	
	static class TestTaskCount implements Task
	{
		private static final long serialVersionUID = 1L;

		public void execute()
		{
			// The class lock makes the increment atomic across workers, since volatile alone does
			// not make ++ atomic.
			synchronized (TestTaskCount.class)
			{
				counter++;
			}
		}
		
	}
}
