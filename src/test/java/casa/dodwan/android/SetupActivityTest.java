/*
 * Drives the setup screen of the more tab after a first launch. Its first item turns the node
 * offline and back online, and each time the text of the ongoing notification with id 1 changes to
 * match. Its third item, once confirmed in the stop dialog, asks for the service to stop.
 * Destroying the service then removes the notification and leaves the screen finishing.
 */
package casa.dodwan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import casa.dodwan.run.Dodwan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	@Test
	public void setupSwitchesTheNodeAndTheNotificationThenStopsTheService() {
		AppStart.firstLaunch("alice");
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification notification = notifications.getNotification(1);
		// Only the ongoing bit is tested, whatever other flags the notification carries.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getString(R.string.notification_content_text_online),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The node is taken before the clicks so both toggles are checked on the same instance.
		Dodwan dodwan = DodwanDroidService.getInstance().getDodwan();
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, AppStart.tab("more")).setup().get();
		ShadowAdapterView<?> list = shadowOf(setup.getListView());
		// Item 0 is a toggle: this click takes the node offline and the notification switches to
		// the offline text.
		list.performItemClick(0);
		assertFalse(dodwan.isOnline());
		assertEquals(app.getString(R.string.notification_content_text_offline_ap),
				notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		list.performItemClick(0);
		assertTrue(dodwan.isOnline());
		assertEquals(app.getString(R.string.notification_content_text_online),
				notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Item 2 only opens a confirmation dialog; the stop request is made when its OK button is
		// clicked.
		list.performItemClick(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.stopButtonOK).performClick();
		assertEquals(DodwanDroidService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Robolectric records the stop request without destroying the service, so the test
		// destroys it to run its teardown.
		AppStart.service.destroy();
		assertFalse(DodwanDroidService.getInstance().isStarted());
		assertNull(notifications.getNotification(1));
		assertTrue(setup.isFinishing());
	}
}
