/*
 * Callbacks fired after the service starts Dodwan and when it shuts Dodwan down.
 */
package casa.dodwan.android;

public interface DodwanDroidServiceListener {

	public void onDodwanStarted();

	public void onDodwanStopped();

}
