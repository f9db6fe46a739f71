package casa.dodwan.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import casa.android.io.ResourceExtractor;
import casa.dodwan.android.net.NetConf;
import casa.dodwan.android.preswan.PresenceIdConfigActivity;

import java.io.IOException;

public class MainActivity extends Activity implements
		DodwanDroidServiceListener {

	private static final int WELCOME_ID_REQUEST = 43;

	private static final int PRESID_REQUEST = 42;

	private ProgressDialog initProgressDialogBox;

	/**
	 * Entry point: on a first launch the welcome then presence id screens run before the service
	 * starts; otherwise the service is started if not yet running, or the tab activity opens
	 * directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		DodwanApplication.getInstance().mainActivity = this;

		// 1) if app launched for first time, start welcome widget
		// 2) else if service is not running, start service, addlistener
		// 3) if service is already running, start maintabwidget
		if (DodwanDroidEnvironment.getInstance().isFirstLaunch()) {
			Log.i(DodwanApplication.LOG_TAG,
					"CASE 1 : First Launch, start Welcome");
			final Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivityForResult(welcomeIntent, WELCOME_ID_REQUEST);

		} else { // Not first launch

			Log.i(DodwanApplication.LOG_TAG, "CASE 2, 3 : set variables");
			DodwanDroidEnvironment.getInstance().setSystemVariables(this);

			if (DodwanDroidService.getInstance() == null
					|| !DodwanDroidService.getInstance().isStarted()) {

				Log.i(DodwanApplication.LOG_TAG,
						"CASE 2, 3 :  start service");
				startService(new Intent(this, DodwanDroidService.class));
				// Registered after startService, which works because onStartCommand runs later on
				// the main thread, after this method returns.
				DodwanApplication.getInstance().addListener(this);
			} else { // service already running
				Log.i(DodwanApplication.LOG_TAG,
						"CASE 3 : start service");
				startActivity(new Intent(this, MainTabActivity.class));
				finish();

			}

		}

		Log.i(DodwanApplication.LOG_TAG, "Main Activity setcontentview()");
		setContentView(R.layout.main);
	}

	/**
	 * This callback is invoked when a result comes from the welcome or the
	 * presence id activity.
	 * 
	 * @param requestCode
	 *            <code>WELCOME_ID_REQUEST</code> or <code>PRESID_REQUEST</code>
	 * @param resultCode
	 *            result
	 * @param data
	 *            an intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// From Welcome Screen | After Presence Screen
		Log.i(DodwanApplication.LOG_TAG, "MainActivity.onActivityResult(): ("
				+ requestCode + ", " + resultCode + ")");
		if (requestCode == WELCOME_ID_REQUEST) {
			// Welcome screens report the pressed button id as result code, not RESULT_OK.
			if (resultCode == R.id.welcome_ok_button) {
				// app started for first time
				Log.i(DodwanApplication.LOG_TAG,
						"CASE 1 Follow up : setvariables");
				// set system variables after the user authorizes
				DodwanDroidEnvironment.getInstance().setSystemVariables(this);
				Log.i(DodwanApplication.LOG_TAG,
						"CASE 1 Follow up : create conf dirs");
				// create default and conf dir which are not created during app
				// install
				DodwanDroidEnvironment.getInstance().createDefaultAndConfDirs();

				Log.i(DodwanApplication.LOG_TAG,
						"CASE 1 Follow up : extract config files");

				// extract config files
				extractConfigFiles();

				Log.i(DodwanApplication.LOG_TAG,
						"CASE 1 Follow up : start presence id activity");

				// show presence id dialog
				startActivityForResult(new Intent(this,
						PresenceIdConfigActivity.class), PRESID_REQUEST);

			}

			// The welcome window is canceled
			if (resultCode == R.id.welcome_cancel_button) {
				finish();
			}
		}

		// from PresenceId Screen
		if (resultCode == RESULT_OK && requestCode == PRESID_REQUEST) {

			Log.i(DodwanApplication.LOG_TAG,
					"CASE 1 After Presid result : start dodwandroid service");
			// presence id has been selected and input

			// start service
			startService(new Intent(this, DodwanDroidService.class));
			DodwanApplication.getInstance().addListener(this);

		}
	}

	@Override
	public void onDodwanStarted() {

		Log.i(DodwanApplication.LOG_TAG,
				"CASE 1, 2, End : set dodwan online and start netconf");
		// Removed first so a later start does not bring this finished activity back into play.
		DodwanApplication.getInstance().removeListener(this);
		DodwanDroidService.getInstance().setDodwanOnline();
		// Dodwan goes online before NetConf starts.
		NetConf.getInstance().start();
		Log.i(DodwanApplication.LOG_TAG,
				"CASE 1, 2 End : start main tab activity");
		startActivity(new Intent(this, MainTabActivity.class));
		finish();

	}

	@Override
	public void onDodwanStopped() {
		/* Nothing to do */
	}

	/**
	 * This method extracts the default configuration files from the code
	 * resources and installs them in the Dodwan directories.
	 */
	private void extractConfigFiles() {
		try {
			ResourceExtractor.copyFile(getApplicationContext(),
					DodwanDroidEnvironment.DODWAN_CONFIG, R.raw.dodwan);
			ResourceExtractor.copyFile(getApplicationContext(),
					DodwanDroidEnvironment.NETCONF_CONFIG, R.raw.netconf);
			ResourceExtractor.copyFile(getApplicationContext(),
					DodwanDroidEnvironment.MAILWAN_CONFIG, R.raw.mailwan);
			ResourceExtractor.copyFile(getApplicationContext(),
					DodwanDroidEnvironment.FISHWAN_CONFIG, R.raw.fishwan);
			ResourceExtractor.copyFile(getApplicationContext(),
					DodwanDroidEnvironment.EASYFISH_CONFIG, R.raw.easyfish);
		} catch (IOException e) {
			Log.e(DodwanApplication.LOG_TAG, e.getMessage());
		}

	}
}
