/*
 * Lists text and voice entries taken from TextsArchiver, which reads this activity's folder flags
 * and search filter each time it builds the list. A long click opens an entry: text goes through
 * decryption, unless already decrypted, and then DisplayTextActivity; voice goes to
 * AudioPlayActivity. OK in either viewer starts a reply compose, and an entry returned by a
 * compose is sent through TextwanDroid. The menu opens a search dialog and a folders dialog, which
 * change the filter state, update the title and reset the adapter.
 */
package casa.dodwan.android.textwan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import casa.dodwan.android.R;
import casa.dodwan.android.browser.BrowseActivity;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwan.android.contacts.crypto.EncryptDecryptActivity;
import casa.dodwan.android.voicewan.AudioPlayActivity;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.textwan.Entry;
import casa.dodwanapp.textwan.TextEntry;
import casa.dodwanapp.textwan.VoiceEntry;

import java.text.DateFormat;
import java.util.Date;

public class TextBrowseActivity extends BrowseActivity<Entry> implements View.OnClickListener, DialogInterface.OnClickListener{

	/**
	 * Request codes for results; DEC_REQUEST below uses 10 to stay apart from these.
	 */
	private static final int ACTION_COMPOSE = 2;
	private static final int ACTION_DISPLAY_TEXT = 1;
	private static final int ACTION_PLAY_VOICE = 0;
	//Menus
	private static final int MENU_NEW_MESSAGE = Menu.FIRST + 3;
	private static final int MENU_FOLDERS = Menu.FIRST + 4;	
	private static final int MENU_SEARCH = Menu.FIRST + 5;


	private static final int SEARCH_DIALOG = 0;
	private static final int FOLDERS_DIALOG = 1;
	private static final int DEC_REQUEST = 10;

	/**
	 * Search settings are static, so they survive between instances, while the folder flags below
	 * start again as received-only.
	 */
	private static boolean from = true;
	private static boolean to = true;
	private static String nameFilter;

	/**
	 * Folder labels filled from resources in onCreate and compared by equals when a folder is
	 * picked.
	 */
	public static String RECEIVED;
	public static String SENT;
	public static String ALL;

	private ContactsEnvironment contacts = ContactsEnvironment.getInstance();
	private boolean received = true;
	private boolean send = false;
	/**
	 * Rebuilt only when the search dialog's OK is pressed.
	 */
	private TextsFilter filter;

	private Dialog dialog;

	private TextView dialogText;

	private ToggleButton dialogFromButton,dialogToButton;

	private Button dialogResetButton,dialogCancelButton,dialogOKButton;

	private String folder;

	private String[] folderItems;

	private TextView title;

	protected void onCreate(Bundle savedInstanceState) {
		RECEIVED = getString(R.string.textwan_browser_received);
		SENT = getString(R.string.textwan_browser_sent);
		ALL = getString(R.string.textwan_browser_all);
		folder = RECEIVED ;
		// The order ALL, RECEIVED, SENT must match the item index the folders dialog passes back.
		folderItems = new String[] {ALL,RECEIVED,SENT};
		super.onCreate(savedInstanceState);
		adapter.shiftItems(true);
		// A filter with no name is void and matches every entry, whatever static search values
		// remain from before.
		filter = new TextsFilter(this);
		
		title = (TextView)findViewById(R.id.textwanBrowserTitle);
		resetTitle();
	}

	public boolean isReceived() {
		return received;
	}


	public boolean isSent() {
		return send;
	}

	public TextsFilter getFilter() {
		return filter;
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.text_browse_layout;
	}

	@Override
	public View getView(Entry e, View convertView) {
		// A recycled row view is reused and only its contents are reset.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.textwan_list_item, null);
		}

		TextView sender = (TextView) view.findViewById(R.id.liSender);
		TextView receiver = (TextView) view.findViewById(R.id.liReceiver);
		TextView body = (TextView) view.findViewById(R.id.liBody);
		TextView date = (TextView) view.findViewById(R.id.liDate);

		sender.setText(" " + ContactsUtils.getDisplayName(e.getSource()) + " " );
		// Checked entries get a mark drawn to the right of the sender name.
		if(e.isChecked())
			sender.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_checked, 0);
		else
			sender.setCompoundDrawablesWithIntrinsicBounds (0, 0, 0, 0);
		
		
		receiver.setText(" " + ContactsUtils.getDisplayNames(e.getDestination()) + " ");
		body.setText(e.bodyToShortString());
		Date d = e.getEmissionDate();
		// An entry with no emission date shows the current time instead.
		if (d == null)
			d = new Date();
		date.setText(DateFormat.getDateTimeInstance().format(d));

		ImageView i = (ImageView) view.findViewById(R.id.liIcon);

		// Encrypted text entries get the lock icon.
		if (e instanceof TextEntry) {
			if (e.isEncrypted())
				i.setImageResource(R.drawable.ic_list_lock_text_entry);
			else
				i.setImageResource(R.drawable.ic_list_text_entry);
		}
		else if (e instanceof VoiceEntry) {
			i.setImageResource(R.drawable.ic_list_voice_entry);
		}
		return view;
	}


	@Override
	public TextsArchiver makeArchiver() {
		return TextsArchiver.getInstance();
	}

	@Override
	public boolean onLongClick(Entry e) {
		if (e instanceof TextEntry)
			show((TextEntry) e);
		else if (e instanceof VoiceEntry)
			play((VoiceEntry) e);
		// The long click is always consumed, whatever the entry type.
		return true;
	}

	/* ACTIONS */

	private TextEntry textEntry;

	private void show(TextEntry te) {
		textEntry = te;
		// An already-decrypted entry skips EncryptDecryptActivity: a fake cancelled result leads
		// straight to the display step.
		if (te.isDecrypted()) {
			onActivityResult(DEC_REQUEST, RESULT_CANCELED, null);
		}
		else {
			try {
				Intent i = new Intent(this, EncryptDecryptActivity.class);
				i.putExtra("ENCRYPT", false);
				i.putExtra("SRC", te.getSource());
				// The comma-joined destination is split into ids for the crypto screen.
				i.putExtra("DESTS", te.getDestination().split(","));
				i.putExtra("PACKET", te.bodyToString());
				i.putExtra("ENCRYPTED", te.isEncrypted());
				i.putExtra("SIGNED", te.isSigned());
				startActivityForResult(i, DEC_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The reply goes from this user to the sender of the shown entry: my name is the compose
	 * source and the entry's source its destination.
	 */
	private void reply(Entry e) {
		String source = e.getSource();

		String destination = contacts.getMyFullName();
		composeMessage(destination, source);
	}

	private void play(VoiceEntry ve) {
		Intent i = new Intent(this, AudioPlayActivity.class);
		i.putExtra("ENTRY", ve);
		// The player's result is handled like the text viewer's: OK means reply.
		startActivityForResult(i, ACTION_PLAY_VOICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This branch runs for any result code, so the entry is displayed even when decryption was
		// cancelled; only an OK with data updates and saves it.
		if (requestCode == DEC_REQUEST) {
			if(resultCode == RESULT_OK && data != null) {
				Bundle b = data.getExtras();
				textEntry.setDecrypted(b.getBoolean("DECRYPTED"));
				textEntry.setChecked(b.getBoolean("CHECKED"));
				textEntry.setBody(b.getString("MSG"));
				archiver.saveEntry(textEntry);
			}
			
			final Intent i = new Intent(this, DisplayTextActivity.class);
			i.putExtra("ENTRY", textEntry);
			startActivityForResult(i, ACTION_DISPLAY_TEXT);
		}		
		else if (resultCode == RESULT_OK) {
			if (requestCode == ACTION_PLAY_VOICE || requestCode == ACTION_DISPLAY_TEXT) {
				// Both viewers hand back their entry under "ENTRY", and its source is the reply's
				// destination.
				Entry e = (Entry) data.getExtras().get("ENTRY");
				reply(e);
			}
			else if (requestCode == ACTION_COMPOSE) {
				Object entry = data.getExtras().get("ENTRY");
				if (entry instanceof Entry) {
					TextwanDroid.getInstance().send(this, (Entry) entry);
				}
			}
		}
	}

	/* COMPOSE MESSAGE */
	private void composeMessage(String source, String dest) {
		// Started by action name, so any activity registered for this action receives the source
		// and destination extras.
		Intent intent = new Intent("casa.dodwan.android.textwan.COMPOSE_MESSAGE");
		intent.putExtra(DisplayTextActivity.EXTRA_SOURCE, source);
		intent.putExtra(DisplayTextActivity.EXTRA_DESTINATION, dest);
		startActivityForResult(intent, ACTION_COMPOSE);
	}	

	/* MENU MANAGEMENT */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_NEW_MESSAGE, 0, R.string.textwan_browse_new_message)
		.setIcon(R.drawable.ic_menu_edit);
		menu.add(0, MENU_FOLDERS, 0, R.string.textwan_browser_folders)
		.setIcon(R.drawable.ic_menu_folder);
		menu.add(0, MENU_SEARCH, 0, R.string.search_title)
		.setIcon(android.R.drawable.ic_menu_search);
		// The items are added first, then the base class may add its own.
		super.onCreateOptionsMenu(menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		if(item.getItemId() == MENU_NEW_MESSAGE){
			// A new message starts with an empty destination, to be picked in the compose screen.
			composeMessage(contacts.getMyFullName(),"");
			processed = true;
		}else if(item.getItemId() == MENU_SEARCH){
			showDialog(SEARCH_DIALOG);
			processed = true;
		}else if(item.getItemId() == MENU_FOLDERS){
			showDialog(FOLDERS_DIALOG);
			processed = true;
		}
		// Items not handled here fall through to the base class.
		if(!processed)
			processed = super.onOptionsItemSelected(item);
		return processed;
	}


	/*DIALOGS MANAGEMENTS*/
	@Override
	protected Dialog onCreateDialog(int id) {
		// One dialog is kept per id; the search dialog's buttons dismiss it by its id, since this
		// field then holds whichever dialog was made last.
		dialog = new Dialog(this);
		if(id == SEARCH_DIALOG){
			dialog.setContentView(R.layout.search_dialog);
			dialog.setTitle(R.string.search_title);			

			dialogText=(TextView)dialog.findViewById(R.id.searchText);
			// The last search name is shown again when the dialog is created.
			if(nameFilter != null)
				dialogText.setText(nameFilter);

			dialogFromButton=(ToggleButton)dialog.findViewById(R.id.fromButton);
			dialogFromButton.setChecked(from);
			dialogToButton=(ToggleButton)dialog.findViewById(R.id.toButton);
			dialogToButton.setChecked(to);

			dialogResetButton=(Button)dialog.findViewById(R.id.resetButton);
			dialogResetButton.setOnClickListener(this);

			dialogCancelButton = (Button)dialog.findViewById(R.id.cancelButton);
			dialogCancelButton.setOnClickListener(this);

			dialogOKButton = (Button)dialog.findViewById(R.id.OKButton);
			dialogOKButton.setOnClickListener(this);		
		}else if(id == FOLDERS_DIALOG){			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(folderItems, this);
			// The folders dialog reports clicks to onClick(DialogInterface, int) with the picked
			// index.
			dialog = builder.create();
		}
		return dialog;

	}
	
	@Override
	public void onClick(View v) {
		// Reset clears the static settings and the dialog's fields but not the active filter, so
		// the list stays as it was until OK.
		if(v == dialogResetButton){
			from = true;
			to = true;
			nameFilter = "";
			dialogFromButton.setChecked(true);
			dialogToButton.setChecked(true);
			dialogText.setText("");
		}else if(v == dialogOKButton){
			from = dialogFromButton.isChecked();
			to = dialogToButton.isChecked();
			nameFilter = dialogText.getText().toString();
			// OK rebuilds the filter from the dialog's values and refreshes the title and list, so
			// TextsArchiver sees the new filter.
			filter = new TextsFilter(this, nameFilter, from, to);	
			resetTitle();
			runOnUiThread(
					new Runnable() {
						public void run() {
							// reset makes the adapter fetch entries again, and thus reapply the
							// folder flags and filter.
							adapter.reset();
							adapter.notifyDataSetChanged();
						}
					}
			);
			dismissDialog(SEARCH_DIALOG);
		}else if(v == dialogCancelButton){
			dismissDialog(SEARCH_DIALOG);
		}		
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		// ALL leaves both flags true, SENT clears received, RECEIVED clears send.
		folder = folderItems[item];
		send = true;
		received = true;
		if(folder.equals(SENT)){
			received = false;
		}else if(folder.equals(RECEIVED)){
			send = false;
		}
		resetTitle();
		runOnUiThread(
				new Runnable() {
					public void run() {
						adapter.reset();
						adapter.notifyDataSetChanged();
					}
				}
		);
	}
	
	private void resetTitle(){
		// With an active filter the title reads e.g. "Received — From: bob"; otherwise it is just
		// the folder.
		if(filter != null && !filter.isVoid()){
			title.setText(folder + " — " + filter.toString());			
		}else{
			title.setText(folder);
		}		
	}

}
