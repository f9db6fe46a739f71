/*
 * Shows a grid of neighbour icons backed by a PreswanListener, which is both the adapter and the
 * receiver of presence events, plus menu items to hide or show absent neighbours and to forget
 * them. Tapping an icon opens a chooser for a compose-message intent carrying the source and
 * destination names, with an extra contact-view entry when the neighbour is known. A message entry
 * returned with RESULT_OK is sent through TextwanDroid. showAbsents is public because the listener
 * reads it to decide whether newly absent neighbours stay visible.
 */
package casa.dodwan.android.preswan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import casa.dodwan.android.R;
import casa.dodwan.android.contacts.GroupActivity;
import casa.dodwan.android.contacts.UserActivity;
import casa.dodwan.android.textwan.TextwanDroid;
import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.preswan.Preswan;
import casa.dodwanapp.textwan.Entry;

public class PreswanActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * ACTION_ITEM serves as menu group, menu order and the chooser's request code.
	 */
	private static final int ACTION_ITEM = 0;
	private static final int  MENU_CLEAR = 1;
	private static final int  MENU_FORGET = 3;
	private GridView neighborGrid;
	private PreswanListener neighborhoodListener;
	private MenuItem showHideItem;
	/**
	 * Absent neighbours are shown until the user picks the hide item.
	 */
	public boolean showAbsents = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		neighborhoodListener = new PreswanListener(this);
		
		setContentView(R.layout.preswan_layout);
		
		neighborGrid = (GridView) findViewById(R.id.preswan_grid);
		neighborGrid.setAdapter(neighborhoodListener);
		neighborGrid.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is kept so onPrepareOptionsMenu can switch its title and icon between hide and
		// show.
		showHideItem = menu.add(ACTION_ITEM, MENU_CLEAR, ACTION_ITEM
				                   , R.string.menu_presence_hide);
		menu.add(ACTION_ITEM, MENU_FORGET, ACTION_ITEM
                , R.string.menu_presence_forget)
                .setIcon(R.drawable.ic_menu_forget);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before the menu opens, so while absents are shown the item offers to hide
		// them, and the other way round.
		if (showAbsents) {
			showHideItem.setTitle(R.string.menu_presence_hide);
			showHideItem.setIcon(R.drawable.ic_menu_hide);
		} else {
			showHideItem.setTitle(R.string.menu_presence_show);
			showHideItem.setIcon(R.drawable.ic_menu_show);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CLEAR) {
			// The flag is flipped first, and the listener is told to act on the new value.
			showAbsents = !showAbsents;
			if (showAbsents) {
				neighborhoodListener.restoreAbsents();
			} else {
				neighborhoodListener.hideAbsents();
			}
		} else if(item.getItemId() == MENU_FORGET) {
			// Forgetting removes absent icons without changing showAbsents.
			neighborhoodListener.forgetAbsents();
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ACTION_ITEM is the request code of the chooser in onItemClick. data is assumed
		// non-null when the result is OK.
		if (resultCode == RESULT_OK && requestCode == ACTION_ITEM)
		{
			// The composing activity is expected to put the message under the ENTRY extra;
			// anything else is ignored.
			Object o = data.getExtras().get("ENTRY");
			
			if (o instanceof Entry) {
				TextwanDroid.getInstance().send(this, (Entry) o);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The position is turned back into an icon through the listener, the same way the grid got
		// its views.
		NeighborIcon selected = (NeighborIcon) neighborhoodListener.getItem(position);
		Intent[] initialIntents = null;

		if (selected.isKnown()) {
			// Only known neighbours get the contact-view entry, since it needs the Contact object.
			initialIntents = new Intent[] { makeContactShowIntent(selected.getType(),
					selected.getContact(), R.string.contact_show_vcard)};
		}

		Intent chooseIntent = new Intent("casa.dodwan.android.textwan.COMPOSE_MESSAGE");
		chooseIntent.putExtra("casa.dodwan.android.message.Source",
				ContactsEnvironment.getInstance().getMyFullName());
		chooseIntent.putExtra("casa.dodwan.android.message.Destination", selected.getFullName());
		
		Intent choose = Intent.createChooser(chooseIntent, selected.getFullDisplayName());

		if (initialIntents != null) {
			// EXTRA_INITIAL_INTENTS adds the contact-view entry to the chooser beside the
			// activities that handle the compose action.
			choose.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
		}
		
		// The chosen activity's result comes back to onActivityResult under ACTION_ITEM.
		startActivityForResult(choose, ACTION_ITEM);
	}

	private Intent makeContactShowIntent(Preswan.Type type, Contact contact, int titleRes) {
		Intent intent;
		
		if (type == Preswan.Type.GROUP) {
			intent = new Intent(getApplicationContext(), GroupActivity.class);
		} else {
			intent = new Intent(getApplicationContext(), UserActivity.class);
		}

		intent.putExtra("CONTACT", contact);
		intent.putExtra("ACTION", 1);

		// LabeledIntent gives the chooser entry this package's label and contacts icon.
		return new LabeledIntent(intent, getApplicationContext().getPackageName(),
				getString(titleRes), R.drawable.ic_contacts);
	}
}
