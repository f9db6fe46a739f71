package casa.dodwan.util;

/**
 *	TaskTrigger provides a simple means to wrap Runnable objects so that they may be executed by a timer.
 */

public class TaskTrigger extends TimerTask {
	
	private Runnable task_;
	
	/**
	 * The wrapped Runnable is not checked; a null one fails only when run is called.
	 */
	public TaskTrigger(Runnable task) {
		task_ = task;
	}
	
	public void run() {
		task_.run();
	}
}
