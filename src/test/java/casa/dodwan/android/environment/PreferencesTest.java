/*
 * Opens the settings after a first launch and checks the hub address and user id they show. A new
 * user id renames the local contact and is in contacts.properties once the screen pauses. The
 * network technologies screen reorders and unchecks technologies, and the result reaches the
 * netconf preference and the connectivity state. The helpers find a top-level preference by its
 * title, click its list row and type into a text preference's dialog; HiddenConsoleTest reuses
 * them.
 */
package casa.dodwan.android.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.ListView;

import casa.dodwan.android.AppStart;
import casa.dodwan.android.R;
import casa.dodwan.android.net.ConnectivityState;
import casa.dodwan.android.net.DodwanConnectivityManager;
import casa.dodwan.android.net.NetConfEnvironment;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwanapp.contacts.ContactsService;

import java.io.FileReader;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void settingsShowAndSaveTheServicesValuesAndTheTechnos() throws Exception {
		AppStart.firstLaunch("alice");
		ActivityController<DodwanPreferenceActivity> controller = AppStart.openSettings();
		DodwanPreferenceActivity settings = controller.get();
		assertEquals("127.0.0.1", ((EditTextPreference) find(settings, "Hub address")).getText());
		assertEquals("alice", ((EditTextPreference) find(settings, "User id")).getText());

		type(settings, "User id", "bob");
		assertTrue(ContactsService.getInstance().getMe().getFN().startsWith("bob@"));
		// The saved file is read only after pause, the point where this test expects the new uid
		// to be in contacts.properties.
		controller.pause();
		Properties saved = new Properties();
		saved.load(new FileReader(SystemEnvironment.baseHostPath + "/conf/contacts.properties"));
		assertEquals("bob", saved.getProperty("contacts.my_uid"));

		click(settings, "Network technologies");
		ActivityController<TechnoPreferenceActivity> technos = Robolectric.buildActivity(TechnoPreferenceActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		ListView list = technos.get().getListView();
		// Rows exist only after populateItems; it is called again after the move so getChildAt
		// sees the new order.
		shadowOf(list).populateItems();
		// P2P, SOFTAP, WIFI, MOBILE: P2P goes below SOFTAP, MOBILE is disabled
		list.getChildAt(0).findViewById(R.id.technoItemButtonDown).performClick();
		shadowOf(list).populateItems();
		((CheckBox) list.getChildAt(3).findViewById(R.id.technoItemCheckbox)).setChecked(false);
		technos.get().onBackPressed();
		// Back saves the choices: the order without the disabled MOBILE, stored as names in the
		// netconf preference and as numbers in NetConfEnvironment.
		assertEquals("SOFTAP,P2P,WIFI", ServicePreference.getInstance("netconf").getString("netconf.preferred_technos", ""));
		assertEquals(Arrays.asList(3, 2, 0), NetConfEnvironment.getInstance().getPreferredTechnos());
		assertFalse(DodwanConnectivityManager.getInstance().getConnectivityState().isPreferred(ConnectivityState.MOBILE));

		controller.stop().destroy();
		// Destroying the screen must remove it from the preference listeners.
		assertFalse(DodwanDroidPreferences.getInstance().getListeners().contains(settings));
	}

	/**
	 * Only the screen's top-level preferences are searched; an unknown title throws with the title
	 * as message.
	 */
	static Preference find(DodwanPreferenceActivity settings, String title) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (title.equals(screen.getPreference(i).getTitle().toString()))
				return screen.getPreference(i);
		throw new IllegalArgumentException(title);
	}

	static void click(DodwanPreferenceActivity settings, String title) {
		Preference preference = find(settings, title);
		ListView list = settings.getListView();
		// The row clicked is the preference's order, which matches while the screen lists its rows
		// in that order.
		shadowOf(list).performItemClick(preference.getOrder());
	}

	/** Types a text in the dialog of a text preference, then OK. */
	static void type(DodwanPreferenceActivity settings, String title, String text) {
		click(settings, title);
		((EditTextPreference) find(settings, title)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the OK click posted, before the caller checks the
		// result.
		ShadowLooper.idleMainLooper();
	}
}
