package casa.dodwan.util;

/**
 * Is told of every element written through a ListenableSink, before the element is forwarded.
 */
public interface SinkListener<E>
{
	/**
	 * Sees the element before it is forwarded.
	 */
	public void write(E element) throws Exception;
}
