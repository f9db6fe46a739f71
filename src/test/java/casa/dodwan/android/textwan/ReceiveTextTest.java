/*
 * Drives the texts tab against a desktop node. A text from the desktop appears in the list and
 * raises a notification, and opening the notification clears it. The text is then displayed and
 * answered, and the reply must reach the desktop. Later checks cancel the search dialog, switch
 * folders to filter the list, and confirm that a search with no match empties it. Each list check
 * reads the string built by bodies().
 */
package casa.dodwan.android.textwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.Nodes;
import casa.dodwan.android.R;
import casa.dodwanapp.textwan.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTextTest {

	/** The bodies the list shows, newest first. */
	static String bodies(TextBrowseActivity browse) {
		// Each body is followed by one space, so "ho hi " means ho is first and hi second. An
		// empty list gives "".
		String bodies = "";
		for (int i = 0; i < browse.getListAdapter().getCount(); i++)
			bodies += ((Entry) browse.getListAdapter().getItem(i)).bodyToString() + " ";
		return bodies;
	}

	/**
	 * Opens the options item Menu.FIRST + 4, then clicks entry number item in the alert dialog it
	 * shows.
	 */
	static void folder(TextBrowseActivity browse, int item) {
		shadowOf(browse).clickMenuItem(Menu.FIRST + 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void aTextFromTheDesktopIsNotifiedShownAndAnswered() throws Exception {
		TextBrowseActivity shown = Nodes.start(MainTabActivity.TAB_TEXTWAN, TextBrowseActivity.class);
		Nodes.cmd("x send " + Nodes.ME + " hi");
		NotificationManager manager = (NotificationManager) DodwanApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is 100 + TAB_TEXTWAN. The test awaits both the list showing "hi"
		// first and that notification being posted.
		Nodes.await(() -> bodies(shown).startsWith("hi ") && shadowOf(manager).getNotification(100 + MainTabActivity.TAB_TEXTWAN) != null);

		Notification notification = shadowOf(manager).getNotification(100 + MainTabActivity.TAB_TEXTWAN);
		TextBrowseActivity browse = Nodes.tab(shadowOf(notification.contentIntent).getSavedIntent(), TextBrowseActivity.class);
		// Opening the tab from the notification's content intent must cancel that notification.
		assertEquals(null, shadowOf(manager).getNotification(100 + MainTabActivity.TAB_TEXTWAN));

		ListView list = browse.getListView();
		// Position 0 is the newest entry, which is the received "hi".
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		DisplayTextActivity display = Nodes.opened(browse, DisplayTextActivity.class);
		assertEquals("hi", ((EditText) display.findViewById(R.id.textwanComposePayloadText)).getText().toString());
		display.findViewById(R.id.textwanComposeOkButton).performClick();
		Nodes.answer(browse, display);
		ComposeTextActivity reply = Nodes.opened(browse, ComposeTextActivity.class);
		// The reply screen comes prefilled with the desktop user's name, "dt", as its destination.
		assertEquals("dt", ((EditText) reply.findViewById(R.id.textwanComposeDestText)).getText().toString());
		((EditText) reply.findViewById(R.id.textwanComposePayloadText)).setText("ho");
		reply.findViewById(R.id.textwanComposeOkButton).performClick();
		Nodes.answer(browse, reply);
		Nodes.await(() -> Nodes.cmd("x read").contains(Nodes.ME + " ho"));

		// A RoboMenu is filled by onCreateOptionsMenu so that the search item Menu.FIRST + 5 can
		// be passed to onOptionsItemSelected.
		RoboMenu menu = new RoboMenu(browse);
		browse.onCreateOptionsMenu(menu);
		MenuItem search = menu.findItem(Menu.FIRST + 5);
		browse.onOptionsItemSelected(search);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());

		// Folder entry 2 keeps the reply without the received text. Entry 0 lists both, newest
		// first. Entry 1 keeps only the received text.
		folder(browse, 2);
		assertTrue(bodies(browse).startsWith("ho ") && !bodies(browse).contains("hi "));
		folder(browse, 0);
		assertTrue(bodies(browse).startsWith("ho hi "));
		folder(browse, 1);
		assertTrue(bodies(browse).startsWith("hi ") && !bodies(browse).contains("ho "));

		// This reuses the dialog variable from the first search, so the test expects the search
		// item to show the same Dialog instance again.
		browse.onOptionsItemSelected(search);
		((EditText) dialog.findViewById(R.id.searchText)).setText("nobody");
		dialog.findViewById(R.id.OKButton).performClick();
		assertFalse(dialog.isShowing());
		// No entry matches "nobody", so bodies gives the empty string.
		assertEquals("", bodies(browse));
	}
}
