/*
 * Implements the file-sharing callbacks by writing one line per event to the "filesharing" log
 * channel, marking publishes with ">", receipts with "<" and subscription changes with "=".
 */
package casa.dodwanapp.fishwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Logger;

public class FishwanLogger implements FishwanListener {

	@Override
	public void publish(Descriptor desc) {
		Logger.log("filesharing",  "> publish(id=" + desc.getDocumentId() + ")");
	}

	@Override
	public void subscribe(String key, Descriptor desc, String path, String executable) {
		// Unlike the other events, the whole descriptor is logged here, not just its document id.
		Logger.log("filesharing",  "= subscribe(key=" + key + ", " + desc + ", " + path + ", " + executable + ")");
	}

	@Override
	public void removeSubscription(String key) {
		Logger.log("filesharing",  "= unsubscribe(key=" + key + ")");
	}

	@Override
	public void receive(Descriptor desc, String path) {
		Logger.log("filesharing",  "< receive(id=" + desc.getDocumentId() + ")");
	}

}
