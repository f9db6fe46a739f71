/*
 * A three-row list tab whose row positions act as commands: row 0 switches DoDWAN between online
 * and offline, row 1 opens the preferences, and row 2 opens the stop dialog. The adapter reads the
 * service's online state each time a row is drawn, so switchOnline only needs notifyDataSetChanged
 * to relabel the first row. onCreateDialog sets the dialog fields and onClick reads them back,
 * handling both dialog buttons.
 */
package casa.dodwan.android;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import casa.dodwan.android.browser.BrowseReceptionListener;
import casa.dodwan.android.environment.DodwanPreferenceActivity;
import casa.dodwan.android.environment.HiddenConsole;
import casa.dodwan.android.net.NetConf;

/**
 * The setup tab: switches DoDWAN online or offline, opens the settings and stops the service.
 */
public class SetupActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Row positions. They follow the order of ITEM_IMAGES, whose length sets the row count.
	 */
	private static final int ITEM_ONLINE = 0;
	private static final int ITEM_SETTINGS = 1;
	private static final int ITEM_STOP = 2;

	/**
	 * One icon per row. Adding a row means adding an image here and a branch in onListItemClick
	 * and in getItemText.
	 */
	private static final int[] ITEM_IMAGES = {R.drawable.ic_wifi, R.drawable.ic_settings,
			R.drawable.ic_close};

	/**
	 * onCreateDialog ignores its id and always builds this stop dialog.
	 */
	private static final int STOP_DIALOG = 0;

	private SetupAdapter adapter;

	private Dialog dialog;

	private CheckBox cleanCheckBox;

	/**
	 * onClick tells the OK button apart by comparing the clicked view with okButton by identity.
	 */
	private Button okButton, cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_layout);
		adapter = new SetupAdapter();
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == ITEM_ONLINE) {
			switchOnline();
		} else if (position == ITEM_SETTINGS) {
			startActivity(new Intent(this, DodwanPreferenceActivity.class));
		} else if (position == ITEM_STOP) {
			showDialog(STOP_DIALOG);
		}
	}

	/**
	 * DoDWAN changes before NetConf, as when MainActivity first sets it online.
	 */
	private void switchOnline() {
		DodwanDroidService service = DodwanDroidService.getInstance();
		// The toggle goes by the service's current state, so the action always matches the label
		// the first row was showing.
		if (service.dodwanIsOnline()) {
			service.setDodwanOffline();
			NetConf.getInstance().onOnlineOfflineChange(false);
		} else {
			service.setDodwanOnline();
			NetConf.getInstance().onOnlineOfflineChange(true);
		}
		// Redraws the rows so getItemText picks up the new state, for example switching from
		// online to offline shows setup_dodwan_offline.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.stop_layout);
		dialog.setTitle(R.string.setup_button_stop_all);
		cleanCheckBox = (CheckBox) dialog.findViewById(R.id.stopCheckBoxClean);
		okButton = (Button) dialog.findViewById(R.id.stopButtonOK);
		okButton.setOnClickListener(this);
		cancelButton = (Button) dialog.findViewById(R.id.stopButtonCancel);
		cancelButton.setOnClickListener(this);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Either button closes the dialog, but only OK stops, with the checkbox state as the clean
		// flag.
		dialog.dismiss();
		if (v == okButton) {
			stopDodwan(cleanCheckBox.isChecked());
		}
	}

	/**
	 * A clean stop also deletes the cache, data, contacts and logs, through the hidden console.
	 * Finishing this tab also finishes the tab activity that holds it.
	 */
	private void stopDodwan(boolean clean) {
		if (clean) {
			HiddenConsole.getInstance().processCommand("clear cdol");
			return;
		}
		// On a plain stop, the service notification is cleared before the service stops, then
		// every browse tab's notification is cleared.
		DodwanDroidService.getInstance().cancelNotification();
		stopService(new Intent(this, DodwanDroidService.class));
		BrowseReceptionListener.cancelNotification(this);
		finish();
	}

	class SetupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ITEM_IMAGES.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call, ignoring convertView, so no icon or text can carry
			// over from another row.
			View view = getLayoutInflater().inflate(R.layout.setup_item_layout, parent, false);
			((ImageView) view.findViewById(R.id.setupItemImage)).setImageResource(ITEM_IMAGES[position]);
			((TextView) view.findViewById(R.id.setupItemText)).setText(getItemText(position));
			return view;
		}

		/**
		 * Returns a string resource id. Any position other than online and settings gets the stop
		 * label.
		 */
		private int getItemText(int position) {
			if (position == ITEM_ONLINE) {
				return DodwanDroidService.getInstance().dodwanIsOnline() ? R.string.setup_dodwan_online
						: R.string.setup_dodwan_offline;
			}
			return position == ITEM_SETTINGS ? R.string.setup_button_settings
					: R.string.setup_button_stop_all;
		}
	}
}
