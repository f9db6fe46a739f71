/*
 * Process-wide singleton that passes each preference change on to its registered listeners and,
 * when asked, makes every known service preference save its user configuration.
 */
package casa.dodwan.android.environment;

import casa.dodwan.util.Listenable;

public class DodwanDroidPreferences extends Listenable<OnPreferenceChangeListener> implements
		OnPreferenceChangeListener {
	private static DodwanDroidPreferences instance;

	public static DodwanDroidPreferences getInstance() {
		// Created on the first call; later calls return the same instance.
		if (instance == null)
			instance = new DodwanDroidPreferences();
		return instance;
	}

	private DodwanDroidPreferences() {
	}

	public void onPreferenceChanged(String key, String value) {
		for (OnPreferenceChangeListener preferenceChangeListener : getListeners()) {
			preferenceChangeListener.onPreferenceChanged(key, value);
		}
	}

	public void saveEnvironment() {
		for (ServicePreference pref : ServicePreference.getInstances()) {
			pref.saveUserConfiguration();
		}		
	}
	
}
