/*
 * Gives any Task a scheduled time in milliseconds so it can be queued in a TaskManagerScheduled;
 * execute simply delegates to the wrapped task.
 */
package snap.task;

import java.util.Date;

/** 
 *  @brief A generic class for wrapping a task to be scheduled
 */
public class TaskScheduledWrapper <T extends Task> implements TaskScheduled
{

	private static final long serialVersionUID = 1L;

	private long sheduledTime;
	
	private T task;
	
	public TaskScheduledWrapper(Date when, T what)
	{
		// Converts the Date to epoch milliseconds.
		this(when.getTime(), what);
	}
	
	public TaskScheduledWrapper(long when, T what)
	{
		this.sheduledTime = when;
		this.task = what;
	}

	@Override
	public final long getSheduledTime()
	{
		return sheduledTime;
	}
	
	public void execute()
	{
		task.execute();
	}

}
