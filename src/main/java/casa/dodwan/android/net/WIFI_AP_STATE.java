/*
 * States are looked up by ordinal, so declaration order matters.
 */
package casa.dodwan.android.net;

public enum WIFI_AP_STATE {
	WIFI_AP_STATE_DISABLING,
	WIFI_AP_STATE_DISABLED,
	WIFI_AP_STATE_ENABLING,
	WIFI_AP_STATE_ENABLED,
	WIFI_AP_STATE_FAILED
	
}
