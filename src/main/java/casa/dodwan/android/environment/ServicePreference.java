/*
 * Wraps one service's ConfigurationProperties, keeping one wrapper per service name for the whole
 * process. Getters pass straight through with a default, while each setter first calls modify,
 * which marks the wrapper dirty and notifies DodwanDroidPreferences, and then stores the value.
 * saveUserConfiguration writes the properties out only when some setter ran since the last save.
 */
package casa.dodwan.android.environment;

import android.util.Log;

import casa.dodwan.util.ConfigurationProperties;
import casa.dodwan.util.ServiceEnvironment;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Exported service preference
 * 
 * 
 */
public class ServicePreference {

	private ConfigurationProperties properties;
	/**
	 * Dirty flag: set by modify, cleared by saveUserConfiguration.
	 */
	private boolean modified;
	private String serviceName;
	/**
	 * Shared cache keyed by service name; getInstance fills it lazily and getInstances exposes its
	 * values.
	 */
	private static Hashtable<String, ServicePreference> instances = new Hashtable<String, ServicePreference>();

	public static ServicePreference getInstance(String serviceName) {
		ServicePreference instance = instances.get(serviceName);

		if (instance == null) {
			instance = new ServicePreference(serviceName, ServiceEnvironment.getInstance(serviceName));
			instances.put(serviceName, instance);
		}

		return instance;
	}

	/**
	 * 
	 * @return the instances of all service preference
	 */
	public static Collection<ServicePreference> getInstances() {
		return instances.values();
	}

	private ServicePreference(String serviceName, ServiceEnvironment environment) {
		this.serviceName = serviceName;
		properties = environment.getProperties();
	}

	/**
	 * Save service configuration to persistent memory if some changes have been
	 * made
	 */
	public void saveUserConfiguration() {
		if (modified) {
			try {
				// The flag is cleared before writing, so if saving throws IOException the change
				// is only logged, and a later call does nothing until another setter runs.
				modified = false;
				properties.saveUserConfiguration();
			} catch (IOException e) {
				Log.e("DodwanDroid", "Cannot save " + serviceName + " configuration file");
				e.printStackTrace();
			}
		}
	}

	public void modify(String key, String value) {
		modified = true;
		// The listener hears of the new value before the setter stores it, so reading the property
		// back inside that callback still gives the old value.
		DodwanDroidPreferences.getInstance().onPreferenceChanged(key, value);
	}

	public boolean getBoolean(String key, boolean def) {
		return properties.getBoolean(key, def);
	}

	public double getDouble(String key, double def) {
		return properties.getDouble(key, def);
	}

	public int getInteger(String key, int def) {
		return properties.getInteger(key, def);
	}

	public long getLong(String key, long def) {
		return properties.getLong(key, def);
	}

	public int getQuantifiedInteger(String key, int def) {
		return properties.getQuantifiedInteger(key, def);
	}

	public String getString(String key, String def) {
		return properties.getString(key, def);
	}

	public void setString(String key, String val) {
		modify(key, val);
		properties.setString(key, val);
	}

	public void setBoolean(String key, boolean val) {
		modify(key, Boolean.toString(val));
		properties.setBoolean(key, val);
	}

	public void setDouble(String key, double val) {
		modify(key, Double.toString(val));
		properties.setDouble(key, val);
	}

	public void setInteger(String key, int val) {
		modify(key, Integer.toString(val));
		properties.setInteger(key, val);
	}

	public void setLong(String key, long val) {
		modify(key, Long.toString(val));
		properties.setLong(key, val);
	}
}
