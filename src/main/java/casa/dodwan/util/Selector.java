package casa.dodwan.util;

/**
 * Tells whether an element is selected.
 */
public interface Selector<E>
{
	/**
	 * True when the element is selected.
	 */
	public boolean isMatchedBy(E element);
}
