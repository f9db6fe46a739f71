package casa.dodwan.util;

import java.util.Date;

/**
 * The process-wide scheduler of casa TimerTasks. Tasks run one at a time on a daemon thread,
 * with a fixed delay between repetitions; a cancelled task (period -2) is run no more.
 */
public class Timer
{
	private static Timer instance_ = null;

	/**
	 * A daemon thread: pending tasks keep no process alive.
	 */
	private java.util.Timer timer_ = new java.util.Timer("casa.dodwan.util.Timer", true);

	public static synchronized Timer getInstance()
	{
		if (instance_ == null)
			instance_ = new Timer();
		return instance_;
	}

	private java.util.TimerTask wrap(final TimerTask task)
	{
		return new java.util.TimerTask() {
			public void run()
			{
				// Period -2 marks a cancelled task; checked before each run.
				if (task.period == -2) {
					cancel();
					return;
				}
				// The planned time, not the current one, so a late run does not shift it.
				task.lastExecutionTime = scheduledExecutionTime();
				try {
					task.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// A one-shot task (period 0) is cancelled after its run.
				if (task.period <= 0)
					cancel();
			}
		};
	}

	public void schedule(TimerTask task, Date time)
	{
		task.period = 0;
		task.scheduled = time.getTime();
		timer_.schedule(wrap(task), time);
	}

	public void schedule(TimerTask task, long delay)
	{
		task.period = 0;
		task.scheduled = System.currentTimeMillis() + delay;
		// java.util.Timer rejects a negative delay, so it runs at once; scheduled keeps the time
		// asked for.
		timer_.schedule(wrap(task), Math.max(0, delay));
	}

	public void schedule(TimerTask task, long delay, long period)
	{
		task.period = period;
		task.scheduled = System.currentTimeMillis() + delay;
		// java.util.Timer rejects a period of 0 or less here.
		timer_.schedule(wrap(task), Math.max(0, delay), period);
	}

	public int purge()
	{
		// Drops cancelled tasks from the queue and returns how many.
		return timer_.purge();
	}
}
