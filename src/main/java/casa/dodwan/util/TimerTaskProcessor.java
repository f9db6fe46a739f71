package casa.dodwan.util;

/**
 *  TimerTaskProcessor is a processor interface that provides the type definition for objects (processors)
 *   that run the body code for a ProcessableTimerTask object.
 *
 */

public interface TimerTaskProcessor<TASK_TYPE extends ProcessableTimerTask> extends Processor<TASK_TYPE> {
	
}
