package casa.dodwan.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 *  TaskManager combines a timer and a hash map to manage a set of timers tied to object keys. This class greatly simplifies the scheduling
 *   and cancellation of tasks.
 *
*/

public class TaskManager<E extends TimerTask> {
	
	/**
	 * One task per key; schedule refuses a key already present, so a key must be cancelled before
	 * it is reused.
	 */
	private HashMap<Object, E> tasks_ = new HashMap<Object, E>();
	
	public Verbosity verbosity = new Verbosity();
	
	/**
	 * All managers share the Timer instance returned by getInstance, so purge here affects tasks
	 * scheduled by other managers too.
	 */
	private Timer timer_ = Timer.getInstance();
	
	public TaskManager(String name) {

	}

	/**
	 *  Cancels a previously scheduled task.
	 *
	 * @param key  the key of the task to cancel
	 * @return  the cancelled task, or null if none was cancelled
	 */
	public E cancel(Object key) {
		if (verbosity.isEnabled())
			System.out.println("TaskManager.cancel(" + key + ")");
		
		E task = tasks_.get(key);

		if (task != null) {
			// The task is marked cancelled before it leaves the map, so the timer skips it even if
			// it is still queued.
			task.cancel();
			tasks_.remove(key);
		}

		return task;
	}
	
	public void clear() {
		if (verbosity.isEnabled())
			System.out.println("TaskManager.clear()");
		
		// Every task is cancelled before the map is emptied; clearing first would leave them
		// running with no key to reach them.
		for (E task : tasks_.values())
			task.cancel();
		
		tasks_.clear();
		timer_.purge();
	}

	/**
	 *  Checks whether a given key is associated with a task.
	 *
	 * @param key
	 * @return true if the key is associated with a task
	 */
	public boolean containsKey(Object key) {
		boolean b = tasks_.containsKey(key);
		if (verbosity.isEnabled())
			System.out.println("TaskManager.containsKey(" + key + "): " + b);
		
		return b;
	}
	
	public Set<Object> getKeys() {
		// This is the live key set of the map, not a copy, so changes to the manager show through
		// it.
		return tasks_.keySet();
	}

	/**
	 *  Returns the task associated with a given key.
	 *
	 * @param key
	 * @return the task, or null if none is associated with the key
	 */
	public E getTask(Object key) {
		E task = tasks_.get(key);
		if (verbosity.isEnabled())
			System.out.println("TaskManager.getTask(" + key + "): " + task);
		
		return task;
	}

	/**
	 *  Use this method to schedule a one-time task at an absolute time.
	 *
	 * @param key
	 * @param task
	 * @param t
	 * @throws Exception
	 */
	public void schedule(Object key, E task, Date t) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("TaskManager.schedule(" + key + ", " + task + ", " + t + ")");
		
		// The key is checked before anything is scheduled, so a duplicate key leaves both the map
		// and the timer unchanged.
		if (tasks_.containsKey(key))
			throw new Exception("TaskManager.schedule() failed: This task has already been scheduled");
		
		tasks_.put(key, task);
		timer_.schedule(task, t);
	}

	/**
	 *  Use this method to schedule a one-time task at a relative time in milliseconds.
	 *
	 * @param key
	 * @param task
	 * @param delay
	 * @throws Exception
	 */
	public void schedule(Object key, E task, long delay) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("TaskManager.schedule(" + key + ", " + task + ", " + delay + ")");
		
		// A zero or negative delay is rejected here, while the absolute-time overload accepts any
		// date.
		if (delay <= 0)
			throw new Exception("TaskManager.schedule() failed: Invalid delay");
		
		if (tasks_.containsKey(key))
			throw new Exception("TaskManager.schedule() failed: This task has already been scheduled");
		
		tasks_.put(key, task);
		timer_.schedule(task, delay);
	}

	/**
	 *  Use this method to schedule a task with a periodic repetition. The task will first be executed after the given delay time millis and then at
	 *   the specified rate.
	 *
	 * @param key
	 * @param task
	 * @param delay
	 * @param rate
	 */
	public void schedule(Object key, E task, long delay, long rate) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("TaskManager.schedule(" + key + ", " + task + ", " + delay + ", " + rate + ")");
		
		// Only the period is checked; the initial delay may be zero or negative.
		if (rate <= 0)
			throw new Exception("TaskManager.schedule() failed: Invalid period");
		
		if (tasks_.containsKey(key))
			throw new Exception("TaskManager.schedule() failed: This task has already been scheduled");
		
		// Entries are never removed when a one-time task finishes, so its key stays taken until
		// cancel or clear.
		tasks_.put(key, task);
		timer_.schedule(task, delay, rate);
	}
	
}
