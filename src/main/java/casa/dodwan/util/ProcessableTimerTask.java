package casa.dodwan.util;

/**
 * A timer task whose body is run by its processor: when the timer fires, the task hands
 * itself to the processor.
 */
public class ProcessableTimerTask<P extends Processor> extends TimerTask
{
	protected P processor;

	public ProcessableTimerTask(P processor)
	{
		this.processor = processor;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		try {
			// The processor gets this task itself; what it throws is printed, not passed to the
			// timer.
			processor.process(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
