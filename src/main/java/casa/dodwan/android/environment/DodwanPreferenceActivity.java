/*
 * Settings screen built from the preferences XML, which also exposes itself through a static
 * reference so preference widgets and the hidden console can reach the current instance. It
 * registers as a change listener when constructed and unregisters on destroy. It saves all service
 * configurations whenever it pauses and notifies the network configuration when back is pressed. A
 * new user id updates the contacts service and the window title, and a new default lifetime is
 * passed on to two other environments.
 */
package casa.dodwan.android.environment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.R;
import casa.dodwan.android.net.NetConf;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.textwan.TextwanEnvironment;

public class DodwanPreferenceActivity extends PreferenceActivity implements
		OnPreferenceChangeListener {

	private SharedPreferences settings;
	private static DodwanPreferenceActivity preferenceActivityInstance;

	public static DodwanPreferenceActivity getInstance() {
		return preferenceActivityInstance;
	}

	/**
	 * The static reference is set in the constructor, before onCreate inflates the preferences, so
	 * each DodwanPreference built during inflation can find it.
	 */
	public DodwanPreferenceActivity() {
		preferenceActivityInstance = this;
		DodwanDroidPreferences.getInstance().addListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(DodwanApplication.getInstance().tabActivity.getTitle());

		if (settings == null)
			settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause stores changes even when the screen is left by means other than back.
		DodwanDroidPreferences.getInstance().saveEnvironment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DodwanDroidPreferences.getInstance().removeListener(this);
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		NetConf.getInstance().onNetworkParametersChange();
	}
	
	public void onPreferenceChanged(String key, String value) {
		Log.d("DodwanDroid", "DodwanPreferenceActivity#onPreferenceChanged(" + key + "," + value
				+ ")");
		if (key.equals("contacts.my_uid")) {
			ContactsService contactsService = ContactsService.getInstance();
			// The title changes only when the contacts service accepts the new id.
			if (contactsService.setMyUid(value)) {
				String me = contactsService.getMe().getFN();
				setTitle(DodwanApplication.getInstance().tabActivity.makeTitle(me));
			}
		} else if (key.equals("easyfish.default_lifetime")) {
			TextwanEnvironment.getInstance().setDefaultLifetime(value);
			ContactsEnvironment.getInstance().setDefaultLifetime(value);
		}
	}


}
