package casa.dodwan.util;

/**
 * The base of every service. A service is created disabled and suspended; enabling it does
 * not resume it.
 */
public abstract class Service
{
	public Verbosity verbosity = new Verbosity();

	private boolean isEnabled_ = false;

	private boolean isSuspended_ = true;

	public void enable()
	{
		isEnabled_ = true;
	}

	public void disable()
	{
		isEnabled_ = false;
	}

	public boolean isEnabled()
	{
		return isEnabled_;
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

	public abstract Console console();
}
