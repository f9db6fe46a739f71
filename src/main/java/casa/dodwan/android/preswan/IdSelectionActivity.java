/*
 * Lets the user pick a user or group identifier through a chain of list dialogs and returns it to
 * the caller in the SELECTED_TYPE and SELECTED_ID extras. onCreate sets the result to cancelled
 * and asks for the type dialog. onCreateDialog builds the lists and skips the type choice when
 * only one kind of id exists, or shows a toast and finishes when neither exists. onClick maps the
 * chosen row back to the id arrays, and each way of closing a dialog finishes the activity. The
 * dialog fields tell onClick which dialog a click came from.
 */
package casa.dodwan.android.preswan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.preswan.Preswan;

import java.util.Set;
import java.util.TreeSet;

public class IdSelectionActivity extends Activity implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

	private final static int DEST_DIALOG = 0;
	private final static int DEST_UID_DIALOG = 1;
	private final static int DEST_GID_DIALOG = 2;

	public static final String SELECTED_TYPE = "SELECTED_TYPE";
	public static final String SELECTED_ID = "SELECTED_ID";

	public static final String USER_TYPE = "USER";
	public static final String GROUP_TYPE = "GROUP";

	/**
	 * Kept only so onClick can compare the clicked dialog against them.
	 */
	private Dialog typeDialog;
	private Dialog usersDialog;
	private Dialog groupsDialog;
	private String[] types;
	private String[] users;
	private String[] groups;
	private String[] displayNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exit without a pick, including back and cancel, leaves this cancelled result in
		// place.
		setResult(RESULT_CANCELED);
		
		types = new String[] {
				this.getString(R.string.preswan_selection_users_type),
				this.getString(R.string.preswan_selection_groups_type)};

		// showDialog calls onCreateDialog only the first time an id is shown, so initLists runs
		// once for this activity.
		this.showDialog(DEST_DIALOG);
	}

	/**
	 * users and displayNames share indexes. displayNames[i] is the display name shown for
	 * users[i], so both arrays must be built from the same ordering.
	 */
	private void initLists() {
		Set<String> usersSet = Preswan.getInstance().getUsers();

		users = new String[usersSet.size()];
		// users takes the set's iteration order, and displayNames is filled from users afterwards,
		// so index i means the same user in both arrays.
		usersSet.toArray(users);

		displayNames = new String[users.length];
		for(int i=0; i < users.length; i++) {
			displayNames[i] = ContactsUtils.getDisplayName(users[i]);
		}

		Set<String> allGids = allGids();

		groups = new String[allGids.size()];
		// Group ids come out sorted because allGids returns a TreeSet.
		allGids.toArray(groups);
	}

	private Set<String> allGids() {
		Preswan preswan = Preswan.getInstance();
		// The TreeSet removes group ids found in both sources and sorts the rest.
		Set<String> gids = new TreeSet<String>();
		gids.addAll(preswan.getGroupIds());
		gids.addAll(ContactsEnvironment.getInstance().getMyGids());
		return gids;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (id == DEST_DIALOG) {

			initLists();

			// With no users and, for example, three groups, id becomes DEST_GID_DIALOG and the
			// groups list is shown at once; the dialog is then cached under DEST_DIALOG and
			// typeDialog stays null, so its clicks go to the id branch of onClick.
			if (users.length == 0 && groups.length == 0) {

				Toast.makeText(this, R.string.preswan_no_neighbors,
						Toast.LENGTH_LONG).show();
				finish();

			} else if (users.length == 0) {

				id = DEST_GID_DIALOG;

			} else if (groups.length == 0) {

				id = DEST_UID_DIALOG;
			}
		}

		Dialog result =  null;

		if (id == DEST_DIALOG) {
			result = typeDialog = builder.setItems(types, this)
			.setCancelable(true).setNegativeButton(getString(R.string.cancel), this)
			.setOnCancelListener(this).create();
		} else if (id == DEST_UID_DIALOG) {
			// The list shows display names, but a click's index is read back from users.
			result = usersDialog = builder.setItems(displayNames, this)
			.setCancelable(true).setNegativeButton(getString(R.string.cancel), this)
			.setOnCancelListener(this).create();
		} else if (id == DEST_GID_DIALOG) {
			result = groupsDialog = builder.setItems(groups, this)
			.setCancelable(true).setNegativeButton(getString(R.string.cancel), this)
			.setOnCancelListener(this).create();
		} 

		return result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(dialog == typeDialog) {

			// Indexes 0 and 1 follow the order of the types array; the Cancel button passes a
			// negative value and ends up in the last branch.
			if (which == 0) { // Users

				this.showDialog(DEST_UID_DIALOG);

			} else if (which == 1) { // Groups

				this.showDialog(DEST_GID_DIALOG);

			} else { // Cancel

				this.finish();
			} 

		} else {
			// List items give an index of zero or more; the Cancel button gives a negative value,
			// which leaves the result cancelled.
			if(which >= 0) {
				Intent result = new Intent();

				if (dialog == usersDialog) {

					result.putExtra(SELECTED_TYPE, USER_TYPE);
					result.putExtra(SELECTED_ID, users[which]);

				} else if (dialog == groupsDialog) {

					result.putExtra(SELECTED_TYPE, GROUP_TYPE);
					result.putExtra(SELECTED_ID, groups[which]);
				}

				setResult(RESULT_OK, result);
			}

			this.finish();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
