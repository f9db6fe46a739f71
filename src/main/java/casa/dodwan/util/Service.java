package casa.dodwan.util;

/**
 * The base of every service. A service is created disabled and suspended; unlike other
 * Suspendables, enabling it does not resume it.
 */
public abstract class Service extends Suspendable
{
	public Verbosity verbosity = new Verbosity();

	private boolean isEnabled_ = false;

	@Override
	public void enable()
	{
		// Only the flag: unlike Suspendable, the service stays suspended until resume().
		isEnabled_ = true;
	}

	@Override
	public void disable()
	{
		isEnabled_ = false;
	}

	public boolean isEnabled()
	{
		return isEnabled_;
	}

	public abstract Console console();
}
