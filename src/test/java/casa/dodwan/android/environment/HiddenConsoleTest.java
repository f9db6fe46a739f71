/*
 * Checks two hidden commands typed into the user id setting. *keys shows a dialog listing the
 * crypto aliases, one per line under ALIASES. *time sends a message whose _gtype is time and whose
 * _time is no earlier than the clock just before typing. A channel that records its writes is
 * added and reported as peer bob0001, so the time message has a neighbour to go to. Afterwards the
 * user id must still be alice.
 */
package casa.dodwan.android.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;

import casa.dodwan.android.AppStart;
import casa.dodwan.android.DodwanDroidService;
import casa.dodwan.crypto.CryptoService;
import casa.dodwan.message.Message;
import casa.dodwan.net.Channel;
import casa.dodwan.net.ChannelManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HiddenConsoleTest {

	@Test
	public void keysListsTheAliasesAndTimeSendsTheClock() throws Exception {
		AppStart.firstLaunch("alice");
		DodwanPreferenceActivity settings = AppStart.openSettings().get();

		PreferencesTest.type(settings, "User id", "*keys");
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		List<String> aliases = CryptoService.getInstance().aliases();
		assertFalse(aliases.isEmpty());
		// The expected text is built the same way: ALIASES, then each alias on its own line in the
		// order aliases() returns them.
		assertEquals("ALIASES\n" + String.join("\n", aliases), shown);

		// A neighbour, stood in by a channel that keeps what it is sent
		final List<Message> sent = new ArrayList<Message>();
		Channel neighbour = new Channel() {
			public void open() {}
			public void write(Message m) { sent.add(m); }
			public void close() {}
			public boolean isOpen() { return true; }
			public Set<String> getPeers() { return Collections.singleton("bob0001"); }
		};
		ChannelManager channels = DodwanDroidService.getInstance().getDodwan().transmissionService.channelManager;
		channels.addChannel("bob", neighbour);
		channels.peerDiscovered("bob0001", neighbour);
		long before = System.currentTimeMillis();
		PreferencesTest.type(settings, "User id", "*time");
		Message time = null;
		// If several time messages were written the last one is kept; if none was, time stays null
		// and the check below fails.
		for (Message m : sent)
			if ("time".equals(m.getDescriptor().getAttribute("_gtype")))
				time = m;
		assertTrue(Long.parseLong(time.getDescriptor().getAttribute("_time")) >= before);
		// Neither command is kept as the user id.
		assertEquals("alice", ((EditTextPreference) PreferencesTest.find(settings, "User id")).getText());
	}
}
