/*
 * An entry reaching receive is first stored through the archiver. Only when addEntry reports it
 * new does the archiver refresh any attached screen and a notification go out. Each tab owns one
 * notification id, NOTIFICATION_BASE plus its index, so a later entry on the same tab replaces the
 * earlier notification. The static methods clear one tab's notification or those of all NB_TAB
 * tabs.
 */
package casa.dodwan.android.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.R;

/**
 * Archives the entries received and notifies each one, the notification opening the tab that
 * lists them.
 */
public class BrowseReceptionListener<T> {

	/**
	 * Notification ids are this plus the tab index, away from the service's own notification.
	 */
	private static final int NOTIFICATION_BASE = 100;

	/**
	 * The tab the notification opens. It also serves as the PendingIntent request code and as the
	 * offset of the notification id.
	 */
	private int tabIndex;

	private String entryLabel;

	protected BrowseArchiver<T> archiver;

	public BrowseReceptionListener(int tabIndex, String entryLabel, BrowseArchiver<T> archiver) {
		this.tabIndex = tabIndex;
		this.entryLabel = entryLabel;
		this.archiver = archiver;
	}

	public void receive(T entry) {
		// A duplicate entry, for which addEntry returns false, is neither shown nor notified.
		if (archiver.addEntry(entry)) {
			archiver.receive(entry);
			triggerNotification(entry);
		}
	}

	protected void triggerNotification(T entry) {
		Context context = DodwanApplication.getInstance();
		String tickerText = context.getString(R.string.browser_entry_received, entryLabel);
		String contentText = context.getString(R.string.browser_entry_received_long, entryLabel);

		Notification notification = new Notification(R.drawable.ic_stat_file_received,
				tickerText, System.currentTimeMillis());
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.putExtra("TAB_IDX", tabIndex);
		// Using tabIndex as the request code keeps one PendingIntent per tab; intents that differ
		// only in their extras would otherwise share one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, tabIndex, intent, 0);
		notification.setLatestEventInfo(context, context.getString(R.string.app_name),
				contentText, pendingIntent);
		// Tapping the notification removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// For example, tab 2 posts under id 102.
		getManager(context).notify(NOTIFICATION_BASE + tabIndex, notification);
	}

	public static void cancelNotification(Context context, int tabIndex) {
		getManager(context).cancel(NOTIFICATION_BASE + tabIndex);
	}

	public static void cancelNotification(Context context) {
		for (int i = 0; i < MainTabActivity.NB_TAB; i++) {
			cancelNotification(context, i);
		}
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
