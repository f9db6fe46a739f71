package casa.dodwan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import casa.dodwan.android.easyfish.EasyFishEnvironment;
import casa.dodwan.android.preswan.IdSelectionActivity;
import casa.dodwan.net.ChannelManager;
import casa.dodwan.net.TCP_Channel;
import casa.dodwan.run.DodwanJobsTest;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.preswan.Preswan;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The two ends of the app's jobs, started once per JVM (one per test class): a desktop node
 * (DesktopNode, its own JVM, user DESKTOP) and the app's service (user ME), joined by a TCP channel
 * on 127.0.0.1. Also the hand-over of intents and results between the activities of a job.
 */
public class Nodes {

	public static final String DESKTOP = "dt@desk";

	public static final String ME = "ann@andr0001";

	/** The desktop node's root folder. */
	public static File root;

	static int console;

	/**
	 * Once per test: starts what is not yet running, then opens the tab activity on a tab and
	 * returns that tab's activity.
	 */
	public static <T extends Activity> T start(int tab, Class<T> type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (root == null) {
			root = Files.createTempDirectory("desk").toFile();
			console = DodwanJobsTest.freePort();
			int server = DodwanJobsTest.freePort();
			final Process desktop = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "-Dcasa.host=desk", "-Dcasa.root=" + root, "-Duser.home=" + root,
					"-Ddodwan.console_port=" + console, "-Dcontacts.my_uid=dt", DesktopNode.class.getName())
					.redirectErrorStream(true).redirectOutput(new File(root, "desk.out")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				desktop.destroy();
				try {
					desktop.waitFor();
					Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				} catch (Exception e) {
				}
			}));
			await(() -> {
				try {
					return cmd("d on") != null;
				} catch (Exception e) {
					return false;
				}
			});
			cmd("d t a server -lp " + server);

			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "andr0001");
			DodwanDroidEnvironment.getInstance().setSystemVariables(app);
			DodwanDroidEnvironment.getInstance().createDefaultAndConfDirs();
			ContactsEnvironment.getInstance().setMyUid("ann");
			Robolectric.buildService(DodwanDroidService.class).create().startCommand(0, 1);
			DodwanDroidService.getInstance().setDodwanOnline();
			ChannelManager manager = DodwanDroidService.getInstance().getDodwan().transmissionService.channelManager;
			TCP_Channel channel = new TCP_Channel("127.0.0.1", server, 2000, manager);
			manager.addChannel(channel);
			channel.open();
			await(() -> Preswan.getInstance().getPresentUsers().contains(DESKTOP));
		}
		EasyFishEnvironment.getInstance().getProperties().setString("easyfish.crypto_policy", "NEVER");
		return tab(new Intent(app, MainTabActivity.class).putExtra("TAB_IDX", tab), type);
	}

	/**
	 * Opens the tab activity with the intent, then the activity of its current tab as the tab
	 * host does (Robolectric's tab host keeps the tabs' intents only).
	 */
	public static <T extends Activity> T tab(Intent intent, Class<T> type) {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		Intent content = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(type.getName(), content.getComponent().getClassName());
		return Robolectric.buildActivity(type, content).setup().get();
	}

	/**
	 * The desktop node shares its user's card, key included, as a file for ME; the app adds it to
	 * its contacts. The card the node publishes itself has its key masked and a
	 * card of the same revision is ignored, so the app first forgets the desktop user.
	 */
	public static void sendDesktopCard() throws Exception {
		ContactsService.getInstance().removeContact(DESKTOP);
		String card = cmd("co e -n " + DESKTOP);
		File file = new File(root, "dt.vcf");
		Files.write(file.toPath(), card.substring(card.indexOf("BEGIN:VCARD"), card.indexOf("END:VCARD") + 9).getBytes());
		cmd("f p -d type=text/x-vcard;filedst=," + ME + ", -f " + file);
		await(() -> ContactsService.getInstance().getKeyId(DESKTOP) != null);
	}

	/** Runs a command line on the desktop node's console and returns what it printed. */
	public static String cmd(String line) throws Exception {
		return DodwanJobsTest.cmd(console, line);
	}

	/** Waits for a condition, running meanwhile what other threads posted to the UI thread. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The intents that started the activities opened for a result. */
	static Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

	/** Builds the activity that caller started for a result. */
	public static <T extends Activity> T opened(Activity caller, Class<T> type) throws Exception {
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		T called = build(intent, type);
		requests.put(called, intent);
		return called;
	}

	/** Builds the activity of a type that the intent reaches through the app's manifest. */
	public static <T extends Activity> T build(Intent intent, Class<T> type) {
		String names = "";
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
			names += info.activityInfo.name + " ";
		assertTrue(names, names.contains(type.getName() + " "));
		return Robolectric.buildActivity(type, parceled(intent)).setup().get();
	}

	/** A copy of the intent through a parcel, as intents go from one activity to another. */
	static Intent parceled(Intent intent) {
		if (intent == null)
			return null;
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Picks the desktop user in the IdSelectionActivity that caller started for a result. */
	public static void pickDesktop(Activity caller) throws Exception {
		IdSelectionActivity pick = opened(caller, IdSelectionActivity.class);
		AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(users).clickOnItem(Arrays.asList(shadowOf(users).getItems()).indexOf("dt"));
		answer(caller, pick);
	}

	/** Hands the result of a finished activity back to its caller. */
	public static void answer(Activity caller, Activity called) {
		ShadowActivity shadow = shadowOf(called);
		assertTrue(called.isFinishing());
		shadowOf(caller).receiveResult(requests.remove(called), shadow.getResultCode(), parceled(shadow.getResultIntent()));
	}
}
