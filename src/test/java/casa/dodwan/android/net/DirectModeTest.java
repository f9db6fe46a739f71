/*
 * Checks that, with the connectivity mode set to "direct", the app's node and a desktop node in
 * another process come to know each other. The test starts the app and switches the mode, starts a
 * desktop node on a multicast channel, and brings Wi-Fi up. It then awaits each side seeing the
 * other.
 */
package casa.dodwan.android.net;

import casa.dodwan.android.AppStart;
import casa.dodwan.android.DodwanDroidService;
import casa.dodwan.android.Nodes;
import casa.dodwan.net.browseInterfaces;
import casa.dodwan.run.DodwanJobsTest;
import casa.dodwan.util.SystemEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app in direct mode, on the Wi-Fi address of this machine's multicast interface, and a
 * desktop node on the group of netconf.defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectModeTest {

	@Test
	public void inDirectModeTheAppAndADesktopNodeMeetOnTheGroup() throws Exception {
		AppStart.firstLaunch("alice");
		// Setting the property is not enough by itself; the next line tells NetConf that its
		// parameters changed.
		NetConfEnvironment.getInstance().getProperties().setString("netconf.connectivity_mode", "direct");
		NetConf.getInstance().onNetworkParametersChange();
		// This must come before desktop(), because NetConfTest.subscribe makes the node's document
		// folder under DodwanJobsTest.root.
		DodwanJobsTest.root = RuntimeEnvironment.getTempDirectory().create("nodes").toFile();
		// The remote address ff02::236:1:2:3 is an IPv6 link-local multicast group, and 8500 is
		// its port. The returned value is the node's console port, used below.
		int desk = NetConfTest.desktop("desk", "-ra ff02::236:1:2:3 -rp 8500");
		NetConfTest.wifi(browseInterfaces.getInet4Address());
		// Both sides must hold: the desktop node lists this machine's host, and the app's
		// environment counts "desk" as a peer.
		Nodes.await(() -> DodwanJobsTest.lists(desk, SystemEnvironment.host)
				&& DodwanDroidService.getInstance().getDodwan().environment.isPeer("desk"));
	}
}
