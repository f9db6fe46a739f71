/*
 * Lets the user write and send a text entry, reusing the display screen with the source fixed and
 * the body and destination editable. okPressed builds a new TextEntry from the picked destination
 * and the typed text. Under the "NEVER" crypto policy it hands the entry straight back through the
 * parent's okPressed; otherwise it goes through EncryptDecryptActivity, and onActivityResult
 * copies the packet and flags back before returning it. With the SIMUL extra, a second copy
 * started with SIMUL2 presses OK at once, and its returned entry is sent, with its size, flags and
 * elapsed time logged.
 */
package casa.dodwan.android.textwan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwan.android.contacts.crypto.EncryptDecryptActivity;
import casa.dodwan.android.easyfish.EasyFishEnvironment;
import casa.dodwan.android.environment.HiddenConsole;
import casa.dodwan.util.Logger;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.textwan.Entry;
import casa.dodwanapp.textwan.TextEntry;

public class ComposeTextActivity extends DisplayTextActivity {

	public static final String EXTRA_SIMUL = "SIMUL";
	private static final int ID_SELECTOR =10;
	private static final int SIMUL_REQUEST = 11;

	private Button destButton;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		destButton = (Button) findViewById(R.id.textwanComposeDestButton);
		// The destination can only be filled through the picker started by destPressed, never by
		// typing.
		destTextArea.setEnabled(false);

		destButton.setEnabled(true);
		payloadTextArea.setEnabled(true);
		okButton.setText(R.string.send);

		// The launching intent must carry extras, or getExtras() yields null here.
		if (getIntent().getExtras().getBoolean(EXTRA_SIMUL)) {
			Intent i = new Intent(this, ComposeTextActivity.class);
			// The entry set up by the parent's onCreate, or null when it had none, is passed on to
			// the simulated copy.
			i.putExtra("ENTRY", entry);
			i.putExtra("SIMUL2", true);
			startActivityForResult(i, SIMUL_REQUEST);
		} else if (getIntent().getExtras().getBoolean("SIMUL2")) {
			// Start of the timed simulation, subtracted from the current time when the result
			// comes back.
			HiddenConsole.simulTime = System.currentTimeMillis();
			okPressed(okButton);
		}

	}

	public void okPressed(View view) {
		// A send needs at least one destination id, so both null and "" stop here with a toast.
		if (destination == null || destination.equals("")) {
			Toast.makeText(this, R.string.dest_empty, Toast.LENGTH_SHORT).show();
			return;
		}

		String msg = payloadTextArea.getText().toString();
		String source = ContactsEnvironment.getInstance().getMyFullName();
		entry = new TextEntry();
		entry.setSource(source);
		entry.setDestination(destination);
		entry.setBody(msg);

		// Any policy value other than "NEVER" takes the encryption route.
		if (EasyFishEnvironment.getInstance().getCryptoPolicy().equals("NEVER")){
			super.okPressed(null);

			return;
		}

		else {
			try {
				Intent i = new Intent(this, EncryptDecryptActivity.class);
				i.putExtra("ENCRYPT", true);
				i.putExtra("SRC", source);
				// The comma-joined ids become an array, e.g. "a,b" gives ["a","b"].
				i.putExtra("DESTS", destination.split(","));
				i.putExtra("MSG", msg);
				startActivityForResult(i, ENC_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public void destPressed(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("casa/id");
		startActivityForResult(intent, ID_SELECTOR);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SIMUL_REQUEST) {
			// Only an ENTRY extra that is an Entry is sent; otherwise nothing happens and this
			// screen stays open.
			Object entry = data.getExtras().get("ENTRY");
			if (entry instanceof Entry) {
				TextwanDroid.getInstance().send(this, (Entry) entry);
				Logger.log("simul",
						"length=" + ((Entry)entry).getSize() + " encrypted=" + ((Entry)entry).isEncrypted() + " signed=" + ((Entry)entry).isSigned()+ " time=" + (System.currentTimeMillis() - HiddenConsole.simulTime));
				// Set back to -1 after use.
				HiddenConsole.simulTime = -1;
				finish();
			}
		}
		else if (requestCode == ComposeTextActivity.ENC_REQUEST) {
			if (resultCode == RESULT_OK && data != null) {
				String newMsg = data.getExtras().getString("PACKET");
				boolean encrypted = data.getExtras().getBoolean("ENCRYPTED");
				boolean signed = data.getExtras().getBoolean("SIGNED");
				if (newMsg != null) {
					entry.setEncrypted(encrypted);
					entry.setSigned(signed);
					entry.setBody(newMsg);
				}
			}
			// Runs even when encryption was cancelled or gave no packet, so the entry is then
			// returned with its plain body and unchanged flags.
			super.okPressed(null);
		}
		else if (requestCode == ID_SELECTOR) {
			if (resultCode == RESULT_OK) {
				String nid = data.getExtras().getString("SELECTED_ID");
				String dest = destination;

				// The first pick replaces the empty destination; later picks append, e.g. "a" then
				// "b" gives "a,b".
				if (dest == null || dest.equals("")) {
					destination = nid;
					destTextArea.setText(ContactsUtils.getDisplayName(destination));
				}
				else { // Note: no check for duplicates
					destination = dest + "," + nid;
					destTextArea.setText(ContactsUtils.getDisplayNames(destination));
				}
			}
		}
	}
}
