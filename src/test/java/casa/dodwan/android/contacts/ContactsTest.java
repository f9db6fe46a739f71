package casa.dodwan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import casa.dodwan.android.Nodes;
import casa.dodwan.android.R;
import casa.dodwanapp.contacts.ContactsService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	static String names(ContactListActivity contacts) {
		String names = "|";
		for (int i = 0; i < contacts.getListAdapter().getCount(); i++)
			names += contacts.getListAdapter().getItem(i) + "|";
		return names;
	}

	static int position(ContactListActivity contacts, String name) {
		return names(contacts).substring(0, names(contacts).indexOf("|" + name + "|") + 1).split("\\|").length - 1;
	}

	/** Types into a field of the contact editor, then validates it. */
	static void edit(ContactActivity editor, int field, String text) {
		View row = editor.adapter.getView(field, null, editor.fields);
		((EditText) row.findViewById(R.id.field_text)).setText(text);
		editor.findViewById(R.id.ok_button).performClick();
	}

	static ContactActivity open(ContactListActivity contacts, String name, int item, Class<? extends ContactActivity> type) throws Exception {
		ListView list = contacts.getListView();
		if (item < 0)
			list.performItemClick(null, position(contacts, name), 0);
		else {
			list.getOnItemLongClickListener().onItemLongClick(list, null, position(contacts, name), 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
		return Nodes.opened(contacts, type);
	}

	@Test
	public void usersAndGroupsAreEditedSavedRemovedAndExported() throws Exception {
		ContactListActivity contacts = Nodes.start(1, ContactListActivity.class);
		assertTrue(names(contacts), names(contacts).contains("|ann|") && names(contacts).contains("|dt|"));

		ContactActivity user = open(contacts, "dt", -1, UserActivity.class);
		edit(user, 1, "Desk");
		Nodes.answer(contacts, user);
		assertEquals("Desk", ContactsService.getInstance().getContact(Nodes.DESKTOP).getName());

		shadowOf(contacts).clickMenuItem(Menu.FIRST);
		ContactActivity group = Nodes.opened(contacts, GroupActivity.class);
		edit(group, 0, "friends");
		Nodes.answer(contacts, group);
		group = open(contacts, "friends", -1, GroupActivity.class);
		edit(group, 1, "Friends");
		Nodes.answer(contacts, group);
		assertTrue(names(contacts), names(contacts).contains("|Friends (friends)|"));

		user = open(contacts, "Desk (dt)", 1, UserActivity.class);
		user.findViewById(R.id.ok_button).performClick();
		Nodes.answer(contacts, user);
		Intent share = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File card = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(card.toPath())).contains("FN:" + Nodes.DESKTOP));

		for (String name : new String[] {"Friends (friends)", "Desk (dt)"}) {
			ContactActivity removed = open(contacts, name, 0, name.startsWith("F") ? GroupActivity.class : UserActivity.class);
			removed.findViewById(R.id.ok_button).performClick();
			Nodes.answer(contacts, removed);
		}
		assertEquals("|ann|", names(contacts));
	}
}
