/*
 * Callback for watched system properties: their names, then each changed value.
 */
package casa.android.util;

public interface AndroidSystemPropertyListener {

	public String[] getProperties();

	public void onChange(String property, String value);

}
