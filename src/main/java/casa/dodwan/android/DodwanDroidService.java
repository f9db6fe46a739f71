/*
 * Android service that hosts a Dodwan node and the components built on it, and shows its online
 * state in an ongoing status-bar notification. onCreate initializes NetConf, and each start
 * command builds Dodwan and its components unless they are already running, then refreshes the
 * notification. After a successful startup, the listeners held by DodwanApplication get
 * onDodwanStarted. setDodwanOnline and setDodwanOffline switch the node and redraw the
 * notification. onDestroy shuts the components down, notifies onDodwanStopped, stops NetConf and
 * removes the notification.
 */
package casa.dodwan.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import casa.dodwan.android.contacts.crypto.AndroidCryptoEnvironment;
import casa.dodwan.android.easyfish.EasyFish;
import casa.dodwan.android.net.NetConf;
import casa.dodwan.android.textwan.TextwanDroid;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.TCPConsole;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.fishwan.Fishwan;
import casa.dodwanapp.preswan.Preswan;
import casa.dodwanapp.textwan.Textwan;

public class DodwanDroidService extends Service {

	public static final String DODWAN_EVENT_RECEIVER = "DodwanDroidService";

	private static final int SERVICE_NOTIFICATION = 1;

	/** The service instance */
	private static DodwanDroidService dodwanDroidSrvInstance;

	private boolean dodwanDroidSrvStatus; // whether the service is running or
	// not

	public NetConf netConfSrv;

	private Textwan textwanSrv;

	private Preswan preswanSrv;

	private Fishwan fishwanSrv;

	private EasyFish easyfishSrv;

	private ContactsService contactsSrv;

	private TextwanDroid textwanDroid;

	private TCPConsole mainConsole;

	private Dodwan dodwan;

	/**
	 * Mirrors the last online or offline call made through this service; it selects the icon and
	 * text of the notification.
	 */
	private boolean dodwanOnline;

	/**
	 * Assigned by triggerStatusBarNotification, which onStartCommand calls, and used by onDestroy
	 * and cancelNotification to remove the notification.
	 */
	NotificationManager notificationManager = null;

	boolean envCreated;

	public DodwanDroidService() {

		dodwan = null;
		envCreated = false;

	}

	@Override
	public IBinder onBind(Intent intent) {

		// Returns null, so the service cannot be bound and is reached only through start commands
		// and the static instance.
		return null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			// Published before NetConf is set up, so getInstance is non-null even if
			// initialization throws; that exception is only logged.
			DodwanDroidService.dodwanDroidSrvInstance = this;

			Log.i(DodwanApplication.LOG_TAG, "Creating NetConf");
			netConfSrv = NetConf.getInstance();

			Log.i(DodwanApplication.LOG_TAG, "Initializing NetConf");
			netConfSrv.init();

			dodwanDroidSrvStatus = false;
			Log.i(DodwanApplication.LOG_TAG,
					"The DodwanDroid service is created and configured");
		} catch (Exception e) {
			Log.e(DodwanApplication.LOG_TAG, e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A start command for a service already running leaves its Dodwan as it is.
		if (!dodwanDroidSrvStatus)
			startDodwan();
		triggerStatusBarNotification();
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Starts Dodwan and its components, then notifies the listeners.
	 */
	private void startDodwan() {

		try {

			Log.i(DodwanApplication.LOG_TAG, "Start of dodwan");
			// A fresh Dodwan starts offline and stays so until setDodwanOnline, which MainActivity
			// calls from onDodwanStarted.
			this.dodwanOnline = false;
			dodwan = new Dodwan();
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create time ajuster");
			TimeAdjuster adjuster = new TimeAdjuster();
			dodwan.transmissionService.dispatcher.addSink(adjuster);
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create main console");
			int console_port = DodwanEnvironment.getInstance().console_port;
			// The main console must exist before preswan, whose console is attached to it as
			// sub-console "p".
			this.mainConsole = new TCPConsole("d", "[d]odwan", dodwan
					.console(), console_port);
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create contacts");
			AndroidCryptoEnvironment.init();
			contactsSrv = new ContactsService(dodwan);
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create preswan");
			preswanSrv = new Preswan(dodwan);
			mainConsole.getConsole().addSubConsole("p", "[p]reswan",
					preswanSrv.console());
			preswanSrv.enable();
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create fishwan");
			fishwanSrv = new Fishwan(dodwan);
			fishwanSrv.setVerbosity(1);
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create textwan");
			textwanSrv = new Textwan(dodwan);
			textwanSrv.enable();
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create easyfish");
			// EasyFish and TextwanDroid wrap the fishwan and textwan components created above, so
			// they are built last.
			easyfishSrv = new EasyFish(fishwanSrv);
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: create easyfish");
			textwanDroid = new TextwanDroid(textwanSrv);
			// The started flag is set before listeners run, so a listener that checks isStarted or
			// calls setDodwanOnline finds Dodwan built.
			dodwanDroidSrvStatus = true;
			Log.i(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan: notify listeners");

			for (DodwanDroidServiceListener listener : DodwanApplication
					.getInstance().getListeners()) {
				listener.onDodwanStarted();
			}

		} catch (Exception e) {
			// On any exception the started flag stays false, so the next start command rebuilds
			// everything from a new Dodwan.
			Toast.makeText(getApplicationContext(),
					"Error: Dodwan cannot be started", Toast.LENGTH_SHORT)
					.show();
			Log.e(DodwanApplication.LOG_TAG,
					"DodwanDroidService#startDodwan:" + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(DodwanApplication.LOG_TAG, "DodwanDroid being destroyed");
		Log.i(DodwanApplication.LOG_TAG, "Shutdown Dodwan");
		// Components are shut down and listeners notified before NetConf stops and the
		// notification is removed; the started flag is cleared last.
		shutdownDodwan();

		Log.i(DodwanApplication.LOG_TAG, "Close NetConf");
		NetConf.getInstance().stop();

		notificationManager.cancel(SERVICE_NOTIFICATION);

		dodwanDroidSrvStatus = false;
		Log.i(DodwanApplication.LOG_TAG, "On destroy done");

	}

	/**
	 * shutdown dodwan components
	 */
	public void shutdownDodwan() {

		// Each step has a null check so shutdown also runs after a partial start; the components
		// close before Dodwan itself is taken offline, suspended and disabled.
		if (fishwanSrv != null) {
			fishwanSrv.suspend();
			fishwanSrv.disable();
			mainConsole.getConsole().removeSubConsole("f");
		}

		if (preswanSrv != null) {
			preswanSrv.suspend();
			preswanSrv.disable();
			mainConsole.getConsole().removeSubConsole("p");
		}

		if (textwanSrv != null) {
			textwanSrv.disable();
		}

		if (easyfishSrv != null) {
			easyfishSrv.close();
		}

		if (textwanDroid != null) {
			textwanDroid.close();
		}
		if (dodwan != null) {
			dodwan.offline();
			dodwan.suspend();
			dodwan.disable();
		}

		// Listeners are notified even if Dodwan had never started.
		for (DodwanDroidServiceListener listener : DodwanApplication
				.getInstance().getListeners()) {
			listener.onDodwanStopped();
		}

	}

	public static DodwanDroidService getInstance() {
		return dodwanDroidSrvInstance;
	}

	public boolean isStarted() {
		return dodwanDroidSrvStatus;
	}

	public Dodwan getDodwan() {
		return dodwan;
	}

	public void setDodwanOnline() {
		Log.i(DodwanApplication.LOG_TAG, "Set DoDWAN online");
		// The flag is set before the notification is redrawn, so it shows the online icon; Dodwan
		// must already be built.
		this.dodwanOnline = true;
		dodwan.online();
		triggerStatusBarNotification();
	}

	public void setDodwanOffline() {
		Log.i(DodwanApplication.LOG_TAG, "Set DoDWAN offline");
		this.dodwanOnline = false;
		dodwan.offline();
		triggerStatusBarNotification();
	}

	public boolean dodwanIsOnline() {
		return dodwanOnline;
	}

	/**
	 * Launch the notification in the notification bar. Display the nature icon
	 * depending on the online/offline status of DoDWAN.
	 */
	private void triggerStatusBarNotification() {

		String contentText;
		String tickerText;
		int icon;

		// Three states: online; offline with Wi-Fi enabled; offline with Wi-Fi disabled. Only the
		// first uses the "on" icon.
		if (dodwanIsOnline()) {
			contentText = getString(R.string.notification_content_text_online);
			tickerText = getString(R.string.notification_content_ticker_online);
			icon = R.drawable.ic_stat_dodwan_on;
		} else if (((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.isWifiEnabled()) {
			// Wifi is on, but Dodwan is offline
			contentText = getString(R.string.notification_content_text_offline_ap);
			tickerText = getString(R.string.notification_content_ticker_offline_ap);
			icon = R.drawable.ic_stat_dodwan_off;
		} else {
			// Wifi and Dodwan both off
			contentText = getString(R.string.notification_content_text_offline_off);
			tickerText = getString(R.string.notification_content_ticker_offline_off);
			icon = R.drawable.ic_stat_dodwan_off;
		}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		String contentTitle = getString(R.string.notification_content_title);

		// Tapping the notification opens MainTabActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainTabActivity.class), 0);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				pendingIntent);
		// The ongoing flag keeps the user from dismissing the notification, and reusing
		// SERVICE_NOTIFICATION replaces the previous notification instead of adding another.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(SERVICE_NOTIFICATION, notification);
	}

	public void cancelNotification() {
		// Null when this instance has not yet posted a notification, in which case only an error
		// is logged.
		if (notificationManager != null) {
			notificationManager.cancel(SERVICE_NOTIFICATION);
		} else {
			Log.e(DodwanApplication.LOG_TAG, "Cannot cancel device notification");
		}
	}
}
