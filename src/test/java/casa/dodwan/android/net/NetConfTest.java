package casa.dodwan.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import casa.dodwan.android.AppStart;
import casa.dodwan.android.DodwanDroidService;
import casa.dodwan.android.Nodes;
import casa.dodwan.run.Dodwan;
import casa.dodwan.run.DodwanJobsTest;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's network attachment in hub mode (netconf.defaults): the hub stand-in on 127.0.0.1:8500
 * and desktop nodes started by the README's command, each in its own JVM. The app's node is driven
 * through its console (raw/dodwan.defaults).
 */
@RunWith(RobolectricTestRunner.class)
public class NetConfTest {

	/**
	 * Console port of the app's node. It is driven with the same commands as the desktop nodes.
	 */
	static final int APP = 8300;

	/**
	 * Starts a desktop node, turns it on, adds the UDP channel of the arguments and subscribes.
	 */
	static int desktop(String host, String channel) throws Exception {
		// Each desktop node gets its own free console port, because several run at once in
		// separate JVMs.
		int port = DodwanJobsTest.freePort();
		Process node = DodwanJobsTest.node(host, port);
		// The node runs in its own process, so it is killed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
		DodwanJobsTest.joinUdp(port, channel);
		subscribe(port, host);
		return port;
	}

	/** The node on port saves the documents of type doc in ROOT/HOST. */
	static void subscribe(int port, String host) throws Exception {
		// DodwanJobsTest.root must already be set. An existing folder is fine, since the result of
		// mkdir is ignored.
		File dir = new File(DodwanJobsTest.root, host);
		dir.mkdir();
		DodwanJobsTest.cmd(port, "d ps add -k k -desc type=doc -s " + dir);
	}

	/** The Wi-Fi comes up with this address, as the connectivity broadcast tells the app. */
	static void wifi(InetAddress address) {
		Application app = RuntimeEnvironment.getApplication();
		// The WifiManager is given the address before the broadcast, so the app can read it while
		// it handles the broadcast.
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setNetworkId(1);
		shadowOf(wifiInfo).setInetAddress(address);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		// Receivers run on the main looper. Idling it means the app has handled the change before
		// this method returns.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The file's contents are its own name, so "a.txt" is 5 bytes, the length the test waits for
	 * at the receivers.
	 */
	static File send(int port, String name) throws Exception {
		File file = new File(DodwanJobsTest.root, name);
		Files.write(file.toPath(), name.getBytes());
		DodwanJobsTest.cmd(port, "d ps p -desc type=doc -f " + file);
		return file;
	}

	@Test
	public void inHubModeTheAppAndDesktopNodesMeetAndShareDocuments() throws Exception {
		AppStart.firstLaunch("alice");
		DodwanJobsTest.root = RuntimeEnvironment.getTempDirectory().create("nodes").toFile();
		File out = new File(DodwanJobsTest.root, "hub.out");
		// The hub runs in a separate JVM, launched from its source file, on port 8500.
		Process hub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DodwanHub.java", "8500")
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			// Any output from the hub is taken to mean it is up, so the nodes are started only
			// after it has begun.
			Nodes.await(() -> out.length() > 0);
			// The app's host id sorts after bench and before wharf
			String me = SystemEnvironment.host;
			assertTrue(me, "bench".compareTo(me) < 0 && me.compareTo("wharf") < 0);
			int bench = desktop("bench", "-ra 127.0.0.1 -rp 8500");
			int wharf = desktop("wharf", "-ra 127.0.0.1 -rp 8500");
			// The app's node also subscribes, so documents sent to it are saved under ROOT/<its
			// host id>.
			subscribe(APP, me);
			wifi(InetAddress.getByName("127.0.0.1"));
			String channel = DodwanDroidService.getInstance().getDodwan().transmissionService.channelManager
					.getChannel("default").toString();
			// The default channel must be bound to the loopback address given to wifi() and must
			// point at the hub.
			assertTrue(channel, channel.contains("local=127.0.0.1:") && channel.contains("remote=127.0.0.1:8500"));

			// Each of the three nodes has to list the other two before any document is sent.
			Nodes.await(() -> DodwanJobsTest.lists(APP, "bench", "wharf") && DodwanJobsTest.lists(bench, me, "wharf")
					&& DodwanJobsTest.lists(wharf, me, "bench"));
			Dodwan dodwan = DodwanDroidService.getInstance().getDodwan();
			assertTrue(dodwan.environment.isPeer("bench") && dodwan.environment.isPeer("wharf"));
			// One TCP link to each peer
			for (int port : new int[] { APP, bench, wharf })
				assertEquals(2, DodwanJobsTest.links(port));

			send(APP, "a.txt");
			send(bench, "b.txt");
			// Files are saved as <sender>_<name>. Here a.txt goes from the app to bench and wharf,
			// and b.txt goes from bench to the app and wharf.
			Nodes.await(() -> new File(DodwanJobsTest.root, "bench/" + me + "_a.txt").length() == 5
					&& new File(DodwanJobsTest.root, "wharf/" + me + "_a.txt").length() == 5
					&& new File(DodwanJobsTest.root, me + "/bench_b.txt").length() == 5
					&& new File(DodwanJobsTest.root, "wharf/bench_b.txt").length() == 5);
		} finally {
			// The hub is killed even if an assertion fails. The desktop nodes are left to their
			// shutdown hooks.
			hub.destroy();
		}
	}
}
