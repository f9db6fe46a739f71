/*
 * Exercises the contact list tab with the desktop user present: the group choice and picture of
 * the user's editor, the freeing of a closed editor, renaming the user, creating and naming a
 * group, exporting the user's card and removing both entries. The helpers turn the list adapter
 * into a bar-separated string of names and find an entry's position in it. They open an editor by
 * a click or by an item of the long-click menu, going through Nodes so that results travel back as
 * parcels, as between real activities.
 */
package casa.dodwan.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import casa.dodwan.android.Nodes;
import casa.dodwan.android.R;
import casa.dodwanapp.contacts.ContactsService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Joins the adapter items with bars on both sides, e.g. ann and dt give |ann|dt|, so a name
	 * can be matched whole as |name|.
	 */
	static String names(ContactListActivity contacts) {
		String names = "|";
		for (int i = 0; i < contacts.getListAdapter().getCount(); i++)
			names += contacts.getListAdapter().getItem(i) + "|";
		return names;
	}

	static int position(ContactListActivity contacts, String name) {
		// Counts the names before |name|: for |ann|dt| and dt the prefix is |ann|, which splits
		// into an empty string and ann, so the position is 2 minus 1, that is 1.
		return names(contacts).substring(0, names(contacts).indexOf("|" + name + "|") + 1).split("\\|").length - 1;
	}

	/** Types into a field of the contact editor, then validates it. */
	static void edit(ContactActivity editor, int field, String text) {
		// The field index selects the adapter row; this test types the name with index 1 for users
		// and groups, and a new group's id with index 0.
		View row = editor.adapter.getView(field, null, editor.fields);
		((EditText) row.findViewById(R.id.field_text)).setText(text);
		editor.findViewById(R.id.ok_button).performClick();
	}

	static ContactActivity open(ContactListActivity contacts, String name, int item, Class<? extends ContactActivity> type) throws Exception {
		ListView list = contacts.getListView();
		// A negative item means a plain click on the entry; otherwise the long-click menu is
		// opened and its item picked, which this test uses as 0 to remove and 1 to export.
		if (item < 0)
			list.performItemClick(null, position(contacts, name), 0);
		else {
			list.getOnItemLongClickListener().onItemLongClick(list, null, position(contacts, name), 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
		// Either way the editor was started for a result, so Nodes.opened builds it and keeps its
		// intent for the later answer.
		return Nodes.opened(contacts, type);
	}

	/**
	 * Stands in for the media store, which here gives a file its own URI, and for a provider
	 * that names its pictures but gives no file path (no DATA column).
	 */
	public static class Pictures extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every call answers with the path as a file URI under EXTRA_STREAM, whatever the method
		 * name.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
		/**
		 * Every query returns the same single row, whatever the URI, projection or selection.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"me.jpg"});
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Nothing can be written: insert gives no URI and delete and update change no rows.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void usersAndGroupsAreEditedSavedRemovedAndExported() throws Exception {
		ContactListActivity contacts = Nodes.start(1, ContactListActivity.class);
		assertTrue(names(contacts), names(contacts).contains("|ann|") && names(contacts).contains("|dt|"));

		ContactActivity desk = open(contacts, "dt", -1, UserActivity.class);
		// The last field's button opens the group choice; with no group created yet, the dialog
		// title says there is none.
		desk.adapter.getView(desk.adapter.getCount() - 1, null, desk.fields).findViewById(R.id.field_button).performClick();
		assertEquals(desk.getString(R.string.contact_no_group), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// the camera writes its photo where the intent asks, and answers with no intent
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		// The same provider also answers the pictures authority, for the picture picked by content
		// URI further down.
		Robolectric.setupContentProvider(Pictures.class, "pictures");
		ImageButton picture = (ImageButton) desk.findViewById(R.id.contact_image);
		picture.performClick();
		Intent chooser = shadowOf(desk).getNextStartedActivityForResult().intent;
		// The chooser's first initial intent is the capture intent, and its EXTRA_OUTPUT URI tells
		// where the photo must be written.
		Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The 144 by 96 size lets the width of the bitmap shown afterwards prove that this file
		// was loaded.
		ImageIO.write(new BufferedImage(144, 96, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
		shadowOf(desk).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(144, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		picture.performClick();
		chooser = shadowOf(desk).getNextStartedActivityForResult().intent;
		// This result names a content URI of the pictures provider, whose rows carry a display
		// name and no file path; the image shown must still be 144 pixels wide.
		shadowOf(desk).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/1")));
		assertEquals(144, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// an editor once closed is freed
		contacts.getListView().performItemClick(null, position(contacts, "dt"), 0);
		ActivityController<UserActivity> editor = Robolectric.buildActivity(UserActivity.class,
				shadowOf(contacts).getNextStartedActivityForResult().intent).setup();
		// Only a weak reference is kept and the controller is dropped, so the activity can be
		// collected once nothing else holds it.
		WeakReference<UserActivity> closed = new WeakReference<UserActivity>(editor.get());
		editor.pause().stop().destroy();
		editor = null;
		// At most 50 rounds of gc and a 100 ms sleep, about five seconds, before the assertion
		// decides the editor is still held.
		for (int i = 0; i < 50 && closed.get() != null; i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertNull(closed.get());

		ContactActivity user = open(contacts, "dt", -1, UserActivity.class);
		edit(user, 1, "Desk");
		// The finished editor's result goes back to the list, after which the contact service must
		// hold the new name.
		Nodes.answer(contacts, user);
		assertEquals("Desk", ContactsService.getInstance().getContact(Nodes.DESKTOP).getName());

		// Menu.FIRST opens an empty GroupActivity for a new group.
		shadowOf(contacts).clickMenuItem(Menu.FIRST);
		ContactActivity group = Nodes.opened(contacts, GroupActivity.class);
		edit(group, 0, "friends");
		Nodes.answer(contacts, group);
		// Before it has a name, the group is listed by its id alone, as friends.
		group = open(contacts, "friends", -1, GroupActivity.class);
		edit(group, 1, "Friends");
		Nodes.answer(contacts, group);
		assertTrue(names(contacts), names(contacts).contains("|Friends (friends)|"));

		// Once named, an entry is listed as name then id in brackets; item 1 of its menu exports
		// the card after OK.
		user = open(contacts, "Desk (dt)", 1, UserActivity.class);
		user.findViewById(R.id.ok_button).performClick();
		Nodes.answer(contacts, user);
		Intent share = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The card travels as a file URI under EXTRA_STREAM, and its text must hold the desktop
		// user's FN line.
		File card = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(card.toPath())).contains("FN:" + Nodes.DESKTOP));

		// Item 0 plus OK removes each entry, the group first and then the user, leaving only the
		// local user ann.
		for (String name : new String[] {"Friends (friends)", "Desk (dt)"}) {
			ContactActivity removed = open(contacts, name, 0, name.startsWith("F") ? GroupActivity.class : UserActivity.class);
			removed.findViewById(R.id.ok_button).performClick();
			Nodes.answer(contacts, removed);
		}
		assertEquals("|ann|", names(contacts));
	}
}
