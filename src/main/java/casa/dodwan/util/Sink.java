package casa.dodwan.util;

/**
 * A push consumer of elements.
 */
public interface Sink<E>
{
	/**
	 * Pushes one element.
	 */
	public void write(E element) throws Exception;
}
