/*
 * Debug command interpreter, reached by typing '*' and a command as the user id. Commands are
 * split on spaces. reset deletes the root and reception directories; clear stops the service,
 * deletes the chosen stores and closes the activities; time has the gossiping service send the
 * time; keys lists keystore aliases; simul starts a timer that keeps opening the compose screen
 * with random messages. Unknown or incomplete commands show the help text in a dialog on the
 * preferences screen, and deletions run as a shell rm -r whose failures are only printed.
 */
package casa.dodwan.android.environment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.DodwanDroidEnvironment;
import casa.dodwan.android.DodwanDroidService;
import casa.dodwan.android.DodwanDroidServiceListener;
import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.R;
import casa.dodwan.android.browser.BrowseReceptionListener;
import casa.dodwan.android.easyfish.EasyFishEnvironment;
import casa.dodwan.android.os.DodwanSystemCommand;
import casa.dodwan.android.textwan.ComposeTextActivity;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.crypto.CryptoEnvironment;
import casa.dodwan.crypto.CryptoService;
import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.Contacts;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.preswan.PreswanEnvironment;
import casa.dodwanapp.textwan.TextEntry;
import casa.dodwanapp.textwan.TextwanEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HiddenConsole implements DodwanDroidServiceListener {

	private static HiddenConsole instance;
	private static final String help = "" +
			"reset: reset all\n" +
			"clear c|d|o|l: clear\n" +
			"    cache\n" +
			"    data\n" +
			"    contacts\n" +
			"    log\n" +
			"time: send time\n" +
			"keys: show keystore's aliases\n" +
			"simul <MAX>: randomly send messages";
	public static long simulTime = -1;
	
	public static HiddenConsole getInstance() {
		if (instance == null)
			instance = new HiddenConsole();
		return instance;
	}
	
	private HiddenConsole() {
	}
	
	public void processCommand(String cmd) {
		// A leading space gives an empty first part, which matches no command and leads to the
		// help text.
		String[] parts = cmd.split(" +");
		if (parts.length > 0) {
			if (parts[0].equals("reset")) {
				reset();
				return;
			} 
			if (parts[0].equals("time")) {
				time();
				return;
			}
			if (parts[0].equals("simul")) {
				simul(parts);
				return;
			}
			if (parts[0].equals("keys")) {
				keys();
				return;
			}
			// clear without an argument falls through to the help text.
			if (parts[0].equals("clear") && parts.length > 1) {
				clear(parts[1]);
				return;
			}
			
		}
		showMessage(help);
	}

	private void keys() {
		try {
			StringBuffer sb = new StringBuffer("ALIASES");
			for (String alias : CryptoService.getInstance().aliases()) {
				sb.append("\n" + alias);
			}
			showMessage(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void simul(String[] parts) {
		// The delay bound defaults to 180 seconds; an argument is read as minutes, so "simul 2"
		// gives 120 seconds, and an unparsable argument keeps the default.
		int MAX = 180;
		try {
			if (parts.length > 1)
				MAX = Integer.parseInt(parts[1]) * 60;
		} catch (NumberFormatException e) {
			// keep the default period
		}
		Random random = new Random(System.currentTimeMillis());
		Timer timer = new Timer();
		// The first message fires after a random delay of 0 to MAX-1 seconds.
		timer.schedule(new SimulTask(timer, random, MAX), random.nextInt(MAX) * 1000);
	}

	class SimulTask extends TimerTask {
		
		private Timer timer;
		private Random random;
		private String[] words = new String[] {"What's your name? ", "Let's go! ", "Cheers. ", "LoL... ", "Hello. ", "How are you? ", "Goodbye. "};
		private int MAX;

		public SimulTask(Timer timer, Random random, int MAX) {
			this.timer = timer;
			this.random = random;
			this.MAX = MAX;
		}

		@Override
		public void run() {
			sendMessage();
			// Each run schedules the next task on the same timer with the same bound, so messages
			// keep coming at random intervals.
			timer.schedule(new SimulTask(timer, random, MAX), random.nextInt(MAX) * 1000);			
		}

		private void sendMessage() {
			Activity activity = DodwanApplication.getInstance().tabActivity;
			Intent intent = new Intent(activity, ComposeTextActivity.class);
			// The entry is filled with the user's own uid as source plus a random destination and
			// body, then handed to the compose screen.
			TextEntry entry = new TextEntry();
			entry.setSource(PreswanEnvironment.getInstance().getMyUid());
			entry.setDestination(makeRandomDestination());
			entry.setBody(makeRandomBody());
			intent.putExtra("ENTRY", entry);
			intent.putExtra("SIMUL", true);
			activity.startActivity(intent);
		}

		private String makeRandomBody() {
			// The body is five phrases drawn with repetition, for example "Hello. Cheers. Hello.
			// LoL... Goodbye. ".
			String body = words[random.nextInt(words.length)];
			for (int i = 0; i < 4; i++) 
				body += words[random.nextInt(words.length)];
			return body;
		}

		private String makeRandomDestination() {
			List<Contact> contactsFn = new ArrayList<Contact>(Contacts.getInstance().getAll());
			String dest = contactsFn.get(random.nextInt(contactsFn.size())).getFN();
			// Two coin flips add a second recipient about one time in four, and that recipient may
			// be the same contact as the first.
			if (random.nextBoolean() && random.nextBoolean())
				dest += "," + contactsFn.get(random.nextInt(contactsFn.size())).getFN();
			return dest;
		}
		
	}

	/**
	 * Letters can be combined, so "clear cl" clears cache and logs; the service is stopped before
	 * deleting and the activities are closed afterwards, whichever letters are given.
	 */
	private void clear(String what) {
		stopDodwan();
		
		if (what.contains("c"))
			clearCache();
		if (what.contains("d"))
			clearData();
		if (what.contains("o"))
			clearContacts();
		if (what.contains("l"))
			clearLogs();
		
		kill();
	}

	private void stopDodwan() {
		DodwanDroidService.getInstance().cancelNotification();
		Activity activity = DodwanApplication.getInstance().tabActivity;
		activity.stopService(new Intent(activity, DodwanDroidService.class));
	}


	private void kill() {
		MainTabActivity activity = DodwanApplication.getInstance().tabActivity;
		BrowseReceptionListener.cancelNotification(activity);
		if (DodwanPreferenceActivity.getInstance() != null)
			DodwanPreferenceActivity.getInstance().finish();
		activity.finish();
		DodwanApplication.getInstance().addListener(this);
	}

	private void reset() {
		try {
			rm(DodwanDroidEnvironment.DODWAN_ROOT_DIR);
			rm(EasyFishEnvironment.getInstance().getReceptionDirectory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearCache() {
		rm(new File(DodwanEnvironment.getInstance().directory, "cache"));
	}

	private void clearData() {
		try {
			rm(TextwanEnvironment.getInstance().getTextwanDir());
			rm(TextwanEnvironment.getInstance().getVoicewanDir());
			rm(EasyFishEnvironment.getInstance().getEntriesFile());
			rm(EasyFishEnvironment.getInstance().getReceptionDirectory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearContacts() {
		rm(ContactsEnvironment.getInstance().getPath());
		rm(CryptoEnvironment.getInstance().getPath());
	}

	private void clearLogs() {
		rm(new File(DodwanEnvironment.getInstance().directory, "log"));
	}

	private void rm(File file) {
		rm(file.getAbsolutePath());
	}

	private void rm(String path) {
		try {
			// Deletion runs as an external rm -r command; any exception is only printed.
			DodwanSystemCommand.execute("rm -r " + path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * processCommand ignores the returned string, so nothing is shown after the time is sent.
	 */
	private String time() {
		DodwanDroidService service = DodwanDroidService.getInstance();
		service.getDodwan().gossipingService.sendTime("ANY");
		return "TIME SENT TO ANY";
	}

	/**
	 * Uses the preferences activity as the dialog context, since commands are typed into its user
	 * id field.
	 */
	private void showMessage(String message) {
		DodwanPreferenceActivity activity = DodwanPreferenceActivity.getInstance();
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, null)
				.create();
		alertDialog.show();
	}

	@Override
	public void onDodwanStarted() {
	}

	@Override
	public void onDodwanStopped() {
	}

}
