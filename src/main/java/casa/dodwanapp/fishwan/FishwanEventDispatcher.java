/*
 * Acts as one FishwanListener that forwards each callback to every listener registered through
 * Listenable, in the order getListeners iterates. An exception thrown by a listener stops delivery
 * to the listeners after it.
 */
package casa.dodwanapp.fishwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Listenable;

import java.util.Iterator;

/** Fishwan listeners list and event dispatcher.
 */
public class FishwanEventDispatcher extends Listenable<FishwanListener> implements FishwanListener {
	public void publish(Descriptor d) {
		Iterator<FishwanListener> iter= getListeners().iterator();
		while(iter.hasNext()) iter.next().publish(d);
	}

	public void subscribe(String key, Descriptor d, String path, String executable) {
		Iterator<FishwanListener> iter= getListeners().iterator();
		while(iter.hasNext()) iter.next().subscribe(key, d, path, executable);
	}

	public void removeSubscription(String key) {
		Iterator<FishwanListener> iter= getListeners().iterator();
		while(iter.hasNext()) iter.next().removeSubscription(key);
	}

	/**
	 * Each listener gets the same descriptor and path objects.
	 */
	public void receive(Descriptor descriptor, String path) {
		Iterator<FishwanListener> iter= getListeners().iterator();
		while(iter.hasNext()) iter.next().receive(descriptor, path);
	}
}
