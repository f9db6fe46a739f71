package casa.dodwan.util;

/**
 * The socket side of a Hub: values are read from it and written to it.
 */
public interface Socket<E>
{
	public E read() throws Exception;

	/**
	 * Writes one value.
	 */
	public void write(E value) throws Exception;
}
