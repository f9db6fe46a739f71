package casa.dodwan.util;

/**
 *  TimerTask is an abstract class that, when extended, provides the functionality needed to schedule and cancel
 *   timed tasks.
 *
 */

public abstract class TimerTask implements Runnable {
	
	boolean fixed;
	
	/**
	 * -2 marks a cancelled task; cancel relies on that value to report whether it changed
	 * anything.
	 */
	public long period; // Task status; set to -2 when the task has been cancelled
	
	long scheduled = 0;
	
	long lastExecutionTime = -1;
	
	
	/**
	 *  Creates a new timer task. Subclasses should provide a constructor which can be used to embed the task's body
	 *   code.
	 */
	protected TimerTask() {
	}
	
	/**
	 *  Cancels the task, preventing any future executions. This method will have no effect if the task has already been cancelled.
	 *
	 * @return  true if the task is successfully cancelled
	 */
	public boolean cancel() {
		// True only the first time, so repeated cancels return false.
		boolean result = (period != -2);
		period = -2;
		return result;
	}
	
	
	/**
	 *  Get time in msec at which task was scheduled to run most recently.
	 *
	 * @return  the most recent execution time in msec
	 */
	public long scheduledExecutionTime() {
		return lastExecutionTime;
	}
	
	
	/**
	 *  Override this method with code that you want executed when the task is scheduled to run.
	 */
	public abstract void run();
	
}
