package casa.dodwan.util;

/**
 * A call-back that handles one element.
 */
public interface Processor<E>
{
	/**
	 * May throw; the caller decides what a failure means.
	 */
	public void process(E element) throws Exception;
}
