package casa.dodwan.android.environment;

/**
 * Callback to notify a preference change
 * 
 */
public interface OnPreferenceChangeListener {

	/**
	 * The preference identified by key changed its value to newValue
	 * 
	 * @param key
	 * @param newValue
	 */
	public void onPreferenceChanged(String key, String newValue);

}
