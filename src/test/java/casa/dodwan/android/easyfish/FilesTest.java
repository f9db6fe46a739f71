/*
 * Publishes a file from the app to the desktop user and waits until the desktop node has stored
 * it. It then checks that a missing file is refused with a toast and that a picture given by
 * content URI still opens the publish dialog. Next the desktop node publishes a notes file to the
 * app, and the test follows the resulting notification to the file tab and opens the file with a
 * view intent. Last, the desktop card is also sent as a file, and the file archive must still hold
 * a single entry.
 */
package casa.dodwan.android.easyfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.Nodes;
import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Test
	public void aSharedFileReachesTheDesktopAndItsFilesAreBrowsedAndViewed() throws Exception {
		FileBrowseActivity shown = Nodes.start(MainTabActivity.TAB_EASYFISH, FileBrowseActivity.class);
		File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.txt");
		Files.write(shared.toPath(), "shared".getBytes());
		// The file is shared as another app would share it, through ACTION_SEND with a file URI.
		PublishActivity publish = Nodes.build(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)), PublishActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.easyfishDestButton).performClick();
		// The destination button starts the user picker for a result, and pickDesktop answers it
		// with the desktop user.
		Nodes.pickDesktop(publish);
		((EditText) dialog.findViewById(R.id.input_text)).setText("Shared");
		dialog.findViewById(R.id.easyfishPublishButton).performClick();
		assertTrue(publish.isFinishing());
		File received = new File(Nodes.root, "DoDWAN-Files");
		// The desktop node stores received files in DoDWAN-Files under its root. The file from ann
		// is awaited first, then its length of six bytes, since the file may be listed before all
		// of shared is written.
		Nodes.await(() -> received.list((d, n) -> n.startsWith("ann-") && n.endsWith(".txt")).length == 1);
		File got = received.listFiles((d, n) -> n.startsWith("ann-"))[0];
		Nodes.await(() -> got.length() == 6);
		assertArrayEquals("shared".getBytes(), Files.readAllBytes(got.toPath()));

		PublishActivity gone = Nodes.build(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shared.getParent(), "gone.txt"))), PublishActivity.class);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.easyfishDestButton).performClick();
		Nodes.pickDesktop(gone);
		dialog.findViewById(R.id.easyfishPublishButton).performClick();
		assertEquals(gone.getString(R.string.easyfish_file_notpublished), ShadowToast.getTextOfLatestToast());
		// A content URI with no file path must still lead to the publish dialog.
		Robolectric.setupContentProvider(ContactsTest.Pictures.class, "pictures");
		Nodes.build(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://pictures/1")), PublishActivity.class);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		File notes = new File(Nodes.root, "notes.txt");
		Files.write(notes.toPath(), "notes".getBytes());
		// The descriptor gives type, title, source and a destination list holding ME, so the notes
		// reach the app under the title Notes.
		Nodes.cmd("f p -d type=text/plain;title=Notes;filesrc=" + Nodes.DESKTOP + ";filedst=," + Nodes.ME + ", -f " + notes);
		NotificationManager manager = (NotificationManager) DodwanApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// The file tab's notification id is 100 plus the tab index; await keeps idling the UI
		// thread until both the list and the notification have been updated.
		Nodes.await(() -> shown.getListAdapter().getCount() == 1 && shadowOf(manager).getNotification(100 + MainTabActivity.TAB_EASYFISH) != null);
		// The notification's saved intent reopens the tab activity, as a tap on it would.
		Intent tab = shadowOf(shadowOf(manager).getNotification(100 + MainTabActivity.TAB_EASYFISH).contentIntent).getSavedIntent();
		FileBrowseActivity browse = Nodes.tab(tab, FileBrowseActivity.class);
		assertEquals("Notes", ((FileEntry) browse.getListAdapter().getItem(0)).getTitle());
		ListView list = browse.getListView();
		// A long click on the first entry opens it with ACTION_VIEW, and the data path must hold
		// the received bytes.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent view = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertArrayEquals("notes".getBytes(), Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		Nodes.sendDesktopCard();
		assertEquals(1, EasyFishArchiver.getInstance().getEntries().size());
	}
}
