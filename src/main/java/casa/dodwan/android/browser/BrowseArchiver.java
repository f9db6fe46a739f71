package casa.dodwan.android.browser;

import java.util.ArrayList;

/**
 * Store of the entries a BrowseActivity lists; the activity, when one is attached, is refreshed
 * on each entry received.
 */
public abstract class BrowseArchiver<T> {

	/**
	 * Set by the BrowseActivity that shows the entries; null while no screen is attached.
	 */
	protected BrowseActivity<T> activity;

	public abstract ArrayList<T> getEntries();

	public abstract boolean addEntry(T entry);

	public abstract boolean removeEntry(T entry);

	public abstract void loadEntries();

	public abstract void saveEntry(T entry);

	/**
	 * Called when a new entry arrives, on the reception thread.
	 */
	public void receive(T entry) {
		// With no screen attached, the entry shows when a screen next loads or resumes.
		if (activity != null) {
			activity.notifyDataSetChanged();
		}
	}
}
