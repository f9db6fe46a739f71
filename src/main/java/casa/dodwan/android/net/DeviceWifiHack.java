package casa.dodwan.android.net;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Device-specific ways to read Wi-Fi settings that the standard fields lack.
 */
public class DeviceWifiHack {

	/**
	 * Some devices (HTC) keep the access point SSID in a private profile of the configuration.
	 * Returns null when the device has no such profile.
	 */
	public static String getSSIDFromProfile(WifiConfiguration config) {
		try {
			// Any failure, such as a missing field, a null profile or an SSID that is not a
			// String, ends in the catch and gives null.
			Field profileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
			Object profile = ReflectUtils.getValue(profileField, config);
			Field ssidField = profile.getClass().getDeclaredField("SSID");
			return (String) ReflectUtils.getValue(ssidField, profile);
		} catch (Exception e) {
			Log.d("DodwanDroid", "DeviceWifiHack#getSSIDFromProfile " + e.getMessage());
			return null;
		}
	}
}
