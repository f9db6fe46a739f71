package casa.dodwan.util;

/**
 *  Verbosity is a simple wrapper class that classes add to their definition so as to be able to turn on and
 *   off verbose output messages of arbitrary complexity with a single statement.
 *
 */

public class Verbosity {
	
	/**
	 * Verbose output is off until enable is called.
	 */
	protected boolean verbosity_ = false;
	
	
	/**
	 *  Disables verbose output for an object.
	 *
	 */
	public void disable() {
		verbosity_ = false;
	}
	
	
	/**
	 *  Enables verbose output for an object.
	 *
	 */
	public void enable() {
		verbosity_ = true;
	}
	
	
	/**
	 *  Use this method to check whether an object is in verbose mode.
	 *
	 * @return true if verbosity is enabled
	 */
	public boolean isEnabled() {
		return verbosity_;
	}
}
