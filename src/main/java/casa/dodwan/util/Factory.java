/*
 * Produces a value of TYPE on each call to get().
 */
package casa.dodwan.util;

public interface Factory<TYPE>
{
	public abstract TYPE get();
}
