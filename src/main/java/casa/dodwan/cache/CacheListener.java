/*
 * Receives notifications from Cache when descriptors or payload fragments are added, updated,
 * removed or completed.
 */
package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;

public interface CacheListener {

	public void addDescriptor(Descriptor desc);

	public void addPayload(String docId, int fragId);

	public void remove(String docId);

	public void update(Descriptor desc);

	public void cancel(String docId);

	public void messageComplete(Descriptor desc);

}
