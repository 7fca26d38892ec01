/*
 * Contract shared by the task managers: queue tasks, pause and resume execution, request shutdown
 * and ask how much work remains.
 */
package snap.task;

/** 
 *  @brief A Manager to schedule and execute tasks
 */
public interface TaskManager<T extends Task>
{
	/**
	 * @brief Add a task to the Manager queue to be run once
	 * @param task tasks to be run
	 */
	public void addTask(T task);

	/**
	 * @brief pause the manager stopping it from executing tasks in the queue.
	 */
	public void pause();

	/**
	 * @brief unpause the manager and resume task execution 
	 */
	public void unpause();
	
	/**
	 * @brief Request the shutdown of the TaskManager.
	 */
	public void shutdown();
	
	public boolean isFinished();
	
	/**
	 * The implementations shown return the number still waiting, plus those running in the
	 * asynchronous manager.
	 */
	public int tasksQueued();
	
}
