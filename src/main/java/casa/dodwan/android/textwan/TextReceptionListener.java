/*
 * Feeds text entries into the browse reception pipeline under the textwan tab. It registers with
 * both the incoming-message listener and the sender, so outgoing entries reach the list too. Only
 * received entries raise a notification.
 */
package casa.dodwan.android.textwan;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.R;
import casa.dodwan.android.browser.BrowseArchiver;
import casa.dodwan.android.browser.BrowseReceptionListener;
import casa.dodwanapp.textwan.Entry;
import casa.dodwanapp.textwan.Textwan;
import casa.dodwanapp.textwan.TextwanListener;
import casa.dodwanapp.textwan.TextwanReceptionListener;

public class TextReceptionListener extends BrowseReceptionListener<Entry> implements TextwanListener {

	
	public TextReceptionListener(BrowseArchiver<Entry> archiver) {
		super(MainTabActivity.TAB_TEXTWAN, DodwanApplication.getInstance().getString(R.string.textwan_entry), archiver);
		TextwanReceptionListener.getInstance().addListener(this);
		Textwan.getInstance().textwanSender.addListener(this);
	}
	

	public boolean addEntry(Entry entry) {
		// Always reports success, whatever the base receive does with the entry.
		super.receive(entry);
		return true;
	}
	
	@Override
	protected void triggerNotification(Entry entry) {
		// Sent entries are added silently.
		if (entry.isReceived())
			super.triggerNotification(entry);
	}

}
