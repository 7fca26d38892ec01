package snap.task;

import java.io.Serializable;

/** 
 *  @brief A unit of work that a TaskManager runs
 */
public interface Task extends Serializable
{
	/**
	 * @brief Run the task
	 */
	public void execute();
}
