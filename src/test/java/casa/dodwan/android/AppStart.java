/*
 * A Robolectric helper that walks the app's first launch in order, feeding each activity's result
 * back to MainActivity by hand. It keeps the started service and the tab activity in static fields
 * for later tests; tab and openSettings read those fields, so firstLaunch must run first.
 */
package casa.dodwan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import casa.dodwan.android.environment.DodwanPreferenceActivity;
import casa.dodwan.android.preswan.PresenceIdConfigActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app's first launch as a user does: MainActivity, the welcome, the user id, the
 * service MainActivity starts, then the tab activity it opens.
 */
public class AppStart {

	public static ServiceController<DodwanDroidService> service;

	public static MainTabActivity tabs;

	public static void firstLaunch(String uid) {
		Application app = RuntimeEnvironment.getApplication();
		// ANDROID_ID gets a fixed value before MainActivity is built, so every run sees the same
		// device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "droid0000007");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadowMain = shadowOf(main);

		Intent welcome = shadowMain.getNextStartedActivityForResult().intent;
		// The first activity MainActivity starts for a result must be the welcome; otherwise the
		// assertion fails the test.
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		welcomeActivity.findViewById(R.id.welcome_ok_button).performClick();
		shadowMain.receiveResult(welcome, shadowOf(welcomeActivity).getResultCode(), null);

		Intent presId = shadowMain.getNextStartedActivityForResult().intent;
		PresenceIdConfigActivity pseudo = Robolectric.buildActivity(PresenceIdConfigActivity.class, presId).setup().get();
		EditText uidText = (EditText) pseudo.findViewById(R.id.preswan_myuid_edit_text);
		uidText.setText(uid);
		((ViewGroup) uidText.getParent()).getChildAt(1).performClick();
		shadowMain.receiveResult(presId, shadowOf(pseudo).getResultCode(), null);

		// The service MainActivity asked to start is created and given one start command, with
		// flags 0 and start id 1.
		service = Robolectric.buildService(DodwanDroidService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		tabs = Robolectric.buildActivity(MainTabActivity.class, shadowMain.getNextStartedActivity()).setup().get();
	}

	/** The intent MainTabActivity gives the tab of this tag. */
	public static Intent tab(String tag) {
		return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	/** The settings, opened from the setup tab. */
	public static ActivityController<DodwanPreferenceActivity> openSettings() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, tab("more")).setup().get();
		// Item 1 of the setup list opens the settings; the returned controller has already run
		// setup.
		shadowOf(setup.getListView()).performItemClick(1);
		return Robolectric.buildActivity(DodwanPreferenceActivity.class, shadowOf(setup).getNextStartedActivity())
				.setup();
	}
}
