/*
 * Application singleton that publishes itself on creation and holds the set of listeners that the
 * Dodwan service notifies when it starts or stops.
 */
package casa.dodwan.android;

import android.app.Application;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DodwanApplication extends Application {

	public static final String LOG_TAG = "DodwanDroid";

	private static DodwanApplication dodwanApplicationInstance;

	public MainActivity mainActivity;

	public MainTabActivity tabActivity;

	public boolean wifiAdhocHandled = false;

	private Set<DodwanDroidServiceListener> listeners = new HashSet<DodwanDroidServiceListener>();

	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "Creating DodwanApplication");
		super.onCreate();
		// getInstance returns null until this line has run.
		dodwanApplicationInstance = this;

	}

	public static DodwanApplication getInstance() {
		return dodwanApplicationInstance;
	}

	public synchronized void addListener(DodwanDroidServiceListener listener) {
		this.listeners.add(listener);
	}

	public synchronized void removeListener(DodwanDroidServiceListener listener) {
		this.listeners.remove(listener);
	}

	public synchronized Set<DodwanDroidServiceListener> getListeners() {
		// Returns the live set, which the service iterates over to notify listeners.
		return this.listeners;
	}
}
