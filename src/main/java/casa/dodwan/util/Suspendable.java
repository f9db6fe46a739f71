package casa.dodwan.util;

/**
 * Something that can be suspended and resumed. It starts suspended, and enabling it resumes it.
 */
public abstract class Suspendable
{
	/**
	 * Volatile, so a suspend() made by one thread is seen by threads checking isSuspended().
	 */
	protected volatile boolean isSuspended_ = true;

	public void enable()
	{
		resume();
	}

	public void disable()
	{
		suspend();
	}

	public void suspend()
	{
		isSuspended_ = true;
	}

	public void resume()
	{
		isSuspended_ = false;
	}

	public boolean isSuspended()
	{
		return isSuspended_;
	}
}
