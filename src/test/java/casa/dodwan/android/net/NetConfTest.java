package casa.dodwan.android.net;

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
import casa.dodwan.net.ChannelManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetConfTest {

	@Test
	public void wifiAddsTheHubChannelAndADesktopNodeBecomesANeighbour() throws Exception {
		AppStart.firstLaunch("alice");

		// A desktop node "desk" listening on the hub port of netconf.defaults
		int consolePort;
		try (ServerSocket free = new ServerSocket(0)) {
			consolePort = free.getLocalPort();
		}
		File root = RuntimeEnvironment.getTempDirectory().create("desk").toFile();
		String classpath = "target/classes" + File.pathSeparator
				+ new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
		Process desk = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
				"-Dcasa.host=desk", "-Dcasa.root=" + root, "-Ddodwan.console_port=" + consolePort,
				 "casa.dodwan.run.Dodwan", "-f")
				.redirectErrorStream(true).redirectOutput(new File(root, "out")).start();
		try {
			Socket console = null;
			for (int i = 0; console == null && i < 100; i++) {
				try {
					console = new Socket("127.0.0.1", consolePort);
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			PrintStream commands = new PrintStream(console.getOutputStream(), true);
			commands.println("d on");
			commands.println("d t a udp -la 127.0.0.1 -lp 8500 -ra 127.0.0.1 -rp 8500");
			BufferedReader answers = new BufferedReader(new InputStreamReader(console.getInputStream()));
			while (!answers.readLine().contains("=UDP_Channel"))
				;

			Application app = RuntimeEnvironment.getApplication();
			WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
			shadowOf(wifiInfo).setNetworkId(1);
			shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
			ShadowLooper.idleMainLooper();

			ChannelManager channels = DodwanDroidService.getInstance().getDodwan().transmissionService.channelManager;
			String channel = channels.getChannel("default").toString();
			assertTrue(channel, channel.contains("local=127.0.0.1:") && channel.contains("remote=127.0.0.1:8500"));
			for (int i = 0; i < 100 && !channels.hasPeer("desk"); i++)
				Thread.sleep(100);
			assertTrue(DodwanDroidService.getInstance().getDodwan().environment.isPeer("desk"));
			console.close();
		} finally {
			desk.destroy();
		}
	}
}
