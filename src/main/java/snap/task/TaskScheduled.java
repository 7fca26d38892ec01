package snap.task;

/** 
 *  @brief A Task that is to be run at a scheduled time
 */
public interface TaskScheduled extends Task
{
	/**
	 * @brief The time the task is to be run, in milliseconds since the epoch
	 */
	public long getSheduledTime();
}
