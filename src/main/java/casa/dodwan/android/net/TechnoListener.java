package casa.dodwan.android.net;

/**
 * Implemented by the connectivity receivers so they can be unregistered together.
 */
public interface TechnoListener {
	/**
	 * To be called at the end of the application
	 */
	public void finish();
}
