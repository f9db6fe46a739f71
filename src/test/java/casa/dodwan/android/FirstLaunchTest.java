/*
 * Runs the first launch for user alice and checks what it leaves behind: a defaults file for each
 * of five services, a started and online node whose own contact name begins with alice, and five
 * tabs that each open their screen. It then talks to the node's console over a local socket. Next
 * it checks that a new main activity hands over to the tab activity and finishes. Finally it
 * checks that a second start command keeps the same node.
 */
package casa.dodwan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import casa.dodwan.android.contacts.ContactListActivity;
import casa.dodwan.android.easyfish.FileBrowseActivity;
import casa.dodwan.android.preswan.PreswanActivity;
import casa.dodwan.android.textwan.TextBrowseActivity;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.run.Dodwan;
import casa.dodwanapp.contacts.ContactsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void firstLaunchStartsTheNodeAndShowsTheTabs() throws Exception {
		AppStart.firstLaunch("alice");

		// Each named service must have its defaults file as a regular file; isFile is false for a
		// missing path and for a directory.
		for (String name : new String[] {"dodwan", "netconf", "mailwan", "fishwan", "easyfish"})
			assertTrue(new File(DodwanDroidEnvironment.DODWAN_DEFAULT_DIR, name + ".defaults").isFile());
		DodwanDroidService service = DodwanDroidService.getInstance();
		assertTrue(service.isStarted());
		assertTrue(service.getDodwan().isOnline());
		assertTrue(ContactsService.getInstance().getMe().getFN().startsWith("alice"));
		ShadowTabHost tabHost = shadowOf(AppStart.tabs.getTabHost());
		String[] tags = {"preswan", "contacts", "textwan", "easyfish", "more"};
		Class<?>[] screens = {PreswanActivity.class, ContactListActivity.class, TextBrowseActivity.class,
				FileBrowseActivity.class, SetupActivity.class};
		// Tags and screens are parallel arrays: the tab tagged tags[i] must open screens[i], so
		// for example the more tab opens SetupActivity.
		for (int i = 0; i < tags.length; i++)
			assertEquals(screens[i].getName(), shadowOf(tabHost.getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());

		int port = DodwanEnvironment.getInstance().console_port;
		assertEquals(8300, port);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.println("d status");
			// The read loop below only ends when the console closes the socket, so quit is sent
			// after status.
			out.println("quit");
			String answer = "", line;
			while ((line = in.readLine()) != null)
				answer += line + "\n";
			// The whole reply is the failure message, so a failed run shows what the console
			// printed.
			assertTrue(answer, answer.contains("DoDWAN is online"));
		}

		// Once the first launch is done, a new main activity must start the tab activity and
		// finish itself.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());

		Dodwan dodwan = service.getDodwan();
		// A second start command, with start id 2, must keep the running node; assertSame compares
		// references, not contents.
		AppStart.service.startCommand(0, 2);
		assertSame(dodwan, service.getDodwan());
	}
}
