/*
 * Android-side list source for the text browser, passing load, save and remove to the core textwan
 * archiver. When listing, it keeps only entries that match the attached TextBrowseActivity's
 * folder flags and search filter. The instance registers itself as the static singleton in its
 * constructor, so getInstance returns null until one is built.
 */
package casa.dodwan.android.textwan;

import casa.dodwan.android.browser.BrowseArchiver;
import casa.dodwanapp.textwan.Entry;
import casa.dodwanapp.textwan.Textwan;

import java.util.ArrayList;

public class TextsArchiver extends BrowseArchiver<Entry> {

	private static TextsArchiver instance_ = null;

	public static TextsArchiver getInstance() {
		return instance_;
	}

	private casa.dodwanapp.textwan.TextsArchiver archiver;
	
	private boolean receive, send;
	private TextsFilter filter;
	
	public TextsArchiver(Textwan textwan) {
		instance_ = this;
		this.archiver = textwan.textsArchiver;
	}

	@Override
	public ArrayList<Entry> getEntries() {
		ArrayList<Entry> all = archiver.getEntries();
		ArrayList<Entry> filtered = new ArrayList<Entry>();
		
		// With no activity attached, only received entries are listed and no search filter
		// applies.
		receive = activity == null || ((TextBrowseActivity) activity).isReceived();
		send = activity != null && ((TextBrowseActivity) activity).isSent();
		filter = activity == null ? null : ((TextBrowseActivity) activity).getFilter();
		
		
		for(Entry e:  all) {
			if (filter(e))
				filtered.add(e);
		}
				
		return filtered;
	}
	
	/**
	 * An entry must match the search filter and sit in a selected folder; e.g. under ALL both
	 * flags are true, so any received or sent entry passes.
	 */
	private boolean filter(Entry e) {
		return
				((filter == null) || filter.filter(e))
				&& (receive || send)
				&& ((receive && e.isReceived()) || (send && e.isSent()));
	}
	
	@Override
	public void receive(Entry e) {
		// Live arrivals are checked against the flags and filter saved by the last getEntries
		// call.
		if (filter(e)) {
			super.receive(e);
			if (activity != null) {
				activity.notifyDataSetChanged();
			}
		}
	}
	
	
	// DELEGATION

	@Override
	public boolean addEntry(Entry e) {
		// Storage is left to the core archiver, so this adds nothing and reports success.
		return true;
	}

	@Override
	public boolean removeEntry(Entry e) {
		return archiver.removeEntry(e);
	}

	@Override
	public void loadEntries() {
		archiver.loadEntries();
		
	}

	@Override
	public void saveEntry(Entry e) {
		archiver.saveEntry(e);
		
	}

}
