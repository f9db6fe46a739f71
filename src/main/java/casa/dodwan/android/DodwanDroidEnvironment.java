package casa.dodwan.android;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import casa.android.util.AndroidProperties;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsService;

import java.io.File;

/**
 * 
 * This defines the environment of dodwan app. We set the directories where the
 * application files are stored.
 * 
 * 
 */
public class DodwanDroidEnvironment {

	/**
	 * Fixed internal data path for this package; it must match the application id.
	 */
	public static final String APP_DIR = "/data/data/casa.dodwan.android";

	/**
	 * Directory for binaries installed by DodwanDroid.
	 */
	public static final String BIN_DIR = APP_DIR + "/bin";

	/**
	 * Root directory where dodwan files are placed.
	 */
	public static final String DODWAN_ROOT_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "casa.dodwan.android";

	/**
	 * The directory where the default config files are installed.
	 */
	public static final String DODWAN_DEFAULT_DIR = DODWAN_ROOT_DIR
			+ File.separator + "home" + File.separator + "conf";

	public static final String DODWAN_CONFIG = DODWAN_DEFAULT_DIR
			+ File.separator + "dodwan.defaults";

	public static final String NETCONF_CONFIG = DODWAN_DEFAULT_DIR
			+ File.separator + "netconf.defaults";

	public static final String MAILWAN_CONFIG = DODWAN_DEFAULT_DIR
			+ File.separator + "mailwan.defaults";

	public static final String FISHWAN_CONFIG = DODWAN_DEFAULT_DIR
			+ File.separator + "fishwan.defaults";

	public static final String EASYFISH_CONFIG = DODWAN_DEFAULT_DIR
			+ File.separator + "easyfish.defaults";

	/**
	 * Lazy singleton without locking; meant for use from one thread.
	 */
	private static DodwanDroidEnvironment instance = null;

	public static DodwanDroidEnvironment getInstance() {
		if (instance == null) {
			instance = new DodwanDroidEnvironment();
		}
		return instance;
	}

	/**
	 * This function sets the system variables.
	 * 
	 */
	public void setSystemVariables(Context context) {

		String host = generateDeviceId(context);

		Log.i(DodwanApplication.LOG_TAG, "setSystemVariables :  setting host name for DoDWAN: "
				+ host);
		SystemEnvironment.setHostAsJvmEnv(host);
		SystemEnvironment.setPathsAsJvmEnv(DODWAN_ROOT_DIR);

		System.setProperty("user.home", Environment
				.getExternalStorageDirectory().getPath());
	}

	/**
	 * Builds an eight-character id from the first four and last four characters of the serial
	 * number, e.g. "ABCD1234WXYZ" gives "ABCDWXYZ". The serial is replaced by the Android ID when
	 * absent or shorter than four characters.
	 */
	private String generateDeviceId(Context context) {
		String id = AndroidProperties.getProperty("ro.serialno");
		if (null == id || id.length() < 4) {
			Log.e(DodwanApplication.LOG_TAG,
					"DodwanDroidEnvironment#generateDeviceId: "
							+ "Serial number absent or two short, falling back to Android ID");

			id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		// Both substrings need at least four characters; a fallback id shorter than that, or null,
		// throws here.
		id = id.substring(0, 4) + id.substring(id.length() - 4);
		Log.i(DodwanApplication.LOG_TAG, "Unique id = " + id);
		return id;
	}

	/**
	 * This method creates the directories where dodwan and its components store
	 * their files. Directories that already exist are preserved.
	 */
	public void createDefaultAndConfDirs() {
		File defaultDir = new File(DodwanDroidEnvironment.DODWAN_DEFAULT_DIR);
		if (!defaultDir.exists()) {
			defaultDir.mkdirs();
		}
		// SystemEnvironment.baseHostPath is expected to be set already, by setSystemVariables
		// through setPathsAsJvmEnv.
		File confDir = new File(SystemEnvironment.baseHostPath, "conf");
		if (!confDir.exists()) {
			confDir.mkdirs();
		}
	}

	/**
	 * This method verifies if it is the first launch. The absence of
	 * DODWAN_ROOT_DIR means that it is a first use.
	 * 
	 * @return result <code>true</code> if it is the first launch,
	 *         <code>false</code> otherwise.
	 */
	public boolean isFirstLaunch() {
		// Relies on the root directory only being created after the welcome step, in
		// createDefaultAndConfDirs.
		return !new File(DodwanDroidEnvironment.DODWAN_ROOT_DIR).exists();
	}

	/**
	 * This method updates the presence id in the contacts service, or in the
	 * contacts environment when the service is not running.
	 * 
	 * @param uid
	 *            presence id.
	 */

	public void updatePresenceId(String uid) {

		// The running service takes precedence; the environment is only updated when no
		// ContactsService instance exists.
		ContactsService instance = ContactsService.getInstance();
		if (instance != null) {
			instance.setMyUid(uid);
		} else {
			ContactsEnvironment.getInstance().setMyUid(uid);
		}
	}
}
