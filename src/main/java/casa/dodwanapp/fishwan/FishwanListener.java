/*
 * Callbacks for file-sharing events: publishing, adding or removing a keyed subscription, and
 * receiving a document into a path.
 */
package casa.dodwanapp.fishwan;

import casa.dodwan.docware.Descriptor;

public interface FishwanListener {

	public void publish(Descriptor desc);

	public void subscribe(String key, Descriptor desc, String path, String executable);

	public void removeSubscription(String key);

	public void receive(Descriptor desc, String path);

}
