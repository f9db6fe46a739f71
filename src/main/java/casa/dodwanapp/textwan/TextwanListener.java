/*
 * Callback through which the sender and the receptor hand each new Entry to observers.
 */
package casa.dodwanapp.textwan;

public interface TextwanListener {

	public boolean addEntry(Entry entry);
	
}
