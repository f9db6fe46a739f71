/*
 * Reads, writes and watches Android system properties by reflection on
 * android.os.SystemProperties, whose methods are looked up once in the static block. Listeners
 * name the properties they care about, and addListener records the current value of each newly
 * watched property in a shared map. The change callback registered with the platform re-reads
 * every watched property, stores any value that differs and passes it to that property's
 * listeners. The synchronized methods guard both maps with the class lock.
 */
package casa.android.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AndroidProperties {

	public static final String DHCP_WLAN0_SERVEUR = "dhcp.wlan0.server";

	public static final String DHCP_WLAN0_DOMAIN = "dhcp.wlan0.domain";

	public static final String DHCP_WLAN0_DNS2 = "dhcp.wlan0.dns2";

	public static final String DHCP_WLAN0_DNS1 = "dhcp.wlan0.dns1";

	public static final String DHCP_WLAN0_IPADDRESS = "dhcp.wlan0.ipaddress";

	public static final String DHCP_WLAN0_GATEWAY = "ddhcp.wlan0.gateway";

	public static final String DHCP_P2P_SERVER = "dhcp.p2p.server";

	public static final String DHCP_P2P_GATEWAY = "dhcp.p2p.gateway";

	public static final String DHCP_P2P_IPADDRESS = "dhcp.p2p.ipaddress";

	public static final String WIFI_INTERFACE = "wifi.interface";

	/**
	 * Provides the wifi driver current status
	 */
	public static final String WLAN_DRIVER_STATUS = "wlan.driver.status";

	/**
	 * Provides wifi.direct service status
	 */
	public static final String INIT_SVC_P2P_SUPPLICANT = "init.svc.p2p_supplicant";

	private static Class systemPropertyClass;

	private static Method getMethod;

	private static Method setMethod;

	private static Method addChangeCallbackMethod;

	private static Map<String, String> properties; // last known value of each watched property

	/**
	 * Listener sets keyed by property name; a key is removed when its set empties, and the keys
	 * are the same as those of the value map.
	 */
	private static Map<String, Set<AndroidSystemPropertyListener>> listeners;

	static {
		try {
			systemPropertyClass = Class.forName("android.os.SystemProperties");

			getMethod = systemPropertyClass.getMethod("get",
					new Class[] { String.class });
			setMethod = systemPropertyClass.getMethod("set",
					new Class[] { String.class, String.class });

			addChangeCallbackMethod = systemPropertyClass.getMethod(
					"addChangeCallback", new Class[] { Runnable.class });

			// The value map is created before the callback is registered, because the callback
			// iterates over it.
			properties = new HashMap<String, String>();
			registerCallback();
			listeners = new HashMap<String, Set<AndroidSystemPropertyListener>>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private AndroidProperties() {

	}

	public static String getProperty(String prop) {
		String s = null;

		try {
			Object result = getMethod.invoke(null, prop);
			// An empty or non-string result becomes null, so a property that is unset and one set
			// to the empty string read the same; a failed reflective call also yields null after
			// its exception is printed.
			if (result != null && result instanceof String
					&& !result.toString().equals("")) {
				s = result.toString();
			}
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

		return s;
	}

	public static void setProperty(String prop, String value) {
		try {
			// Failures are printed and not rethrown, so the caller cannot tell whether the write
			// took effect.
			setMethod.invoke(null, prop, value);
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

	}

	public static synchronized void addListener(
			AndroidSystemPropertyListener listener) {
		// A property's baseline value is read only when its first listener arrives; later
		// listeners for it join the hash set without refreshing the stored value, and adding the
		// same listener twice has no effect.
		String[] properties = listener.getProperties();

		for (int i = 0; i < properties.length; i++) {

			// create the set which will store the listeners, if not there
			if (!listeners.containsKey(properties[i])) {
				Set<AndroidSystemPropertyListener> propListeners = new HashSet<AndroidSystemPropertyListener>();
				propListeners.add(listener);
				listeners.put(properties[i], propListeners);
				// Add the property and its value
				AndroidProperties.properties.put(properties[i],
						getProperty(properties[i]));

			} else {
				// add the listener to the existing set
				Set<AndroidSystemPropertyListener> propListeners = listeners
						.get(properties[i]);
				propListeners.add(listener);
			}

		}

	}

	public static synchronized void removeListener(
			AndroidSystemPropertyListener listener) {
		String[] properties = listener.getProperties();
		for (int i = 0; i < properties.length; i++) {

			Set<AndroidSystemPropertyListener> propListeners = listeners
					.get(properties[i]);
			if (propListeners != null) {
				propListeners.remove(listener);
			}
			// Once no listener remains, the property is no longer watched and its stored value is
			// dropped, so a later addListener reads a fresh baseline.
			if (propListeners != null && propListeners.isEmpty()) { // no more listeners?, remove the
											// entry
				listeners.remove(properties[i]);
				AndroidProperties.properties.remove(properties[i]);
			}
		}

	}

	/**
	 * Called from the platform change callback, which does not say which property changed, so
	 * every watched property is re-read.
	 */
	private static synchronized void notifyListener() {

		// Iterate over the properties. For each if the value has changed then
		// invoke the callbacks.
		for (String prop : properties.keySet()) {
			String currentValue = getProperty(prop);

			String storedValue = properties.get(prop);

			// Null-aware comparison: a stored "1" with a current null (unset or empty) counts as a
			// change and listeners receive null, while null with null does not.
			if (currentValue == null ? storedValue != null
					: !currentValue.equals(storedValue)) {
				// replace with the current value
				properties.put(prop, currentValue);

				// notify listeners and pass along the changed property name and
				// the new value
				for (AndroidSystemPropertyListener listener : listeners
						.get(prop)) {
					listener.onChange(prop, currentValue);
				}
			}
		}
	}

	private static void registerCallback() {

		try {
			// The platform runs this Runnable on property changes; it logs and delegates to
			// notifyListener.
			addChangeCallbackMethod.invoke(null, new Runnable() {

				@Override
				public void run() {
					System.out
							.println("AndroidProperties.runCallback()");
					notifyListener();

				}
			});
			System.out.print("AndroidProperties.registerCallback() done");

		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		}

	}

}
