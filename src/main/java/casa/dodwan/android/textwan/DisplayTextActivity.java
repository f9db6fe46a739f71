/*
 * Shows one text entry read-only, filled either from an ENTRY extra or from separate source and
 * destination extras. OK returns the entry to the caller as the result and closes, which the
 * caller treats as a request to reply. Subclasses reuse the same layout, fields and result path.
 */
package casa.dodwan.android.textwan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwanapp.textwan.TextEntry;

public class DisplayTextActivity extends Activity {

	public static final String EXTRA_SOURCE = "casa.dodwan.android.message.Source";
	public static final String EXTRA_DESTINATION = "casa.dodwan.android.message.Destination";
	public static final String EXTRA_ENTRY = "ENTRY";

	/**
	 * Request codes for the encryption round trip; the subclass uses ENC_REQUEST.
	 */
	protected static final int ENC_REQUEST = 0, DEC_REQUEST = 1;

	protected EditText srcTextArea, destTextArea, payloadTextArea;
	protected Button okButton;

	protected String source, destination;

	protected TextEntry entry;


	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.text_display);
		setTitle(DodwanApplication.getInstance().tabActivity.getTitle());
		srcTextArea = (EditText) findViewById(R.id.textwanComposeSrcText);
		destTextArea = (EditText) findViewById(R.id.textwanComposeDestText);
		payloadTextArea = (EditText) findViewById(R.id.textwanComposePayloadText);
		okButton = (Button) findViewById(R.id.textwanComposeOkButton);

		// An ENTRY extra takes precedence; its body is shown through displayBody rather than the
		// raw body.
		Object o = getIntent().getExtras().get(EXTRA_ENTRY);
		if (o != null) {
			entry = (TextEntry) o;
			source = entry.getSource();
			destination = entry.getDestination();
			payloadTextArea.setText(entry.displayBody());
		}
		else {
			// Without an entry only the addresses are set and entry stays null.
			source = (String) getIntent().getCharSequenceExtra(EXTRA_SOURCE);
			destination =  (String) getIntent().getCharSequenceExtra(EXTRA_DESTINATION);
		}
		srcTextArea.setText(ContactsUtils.getDisplayName(source));
		destTextArea.setText(ContactsUtils.getDisplayNames(destination));

		// A subclass that changes this label must do so after calling super.onCreate.
		okButton.setText(R.string.reply);	
	}

	/**
	 * Empty here; the compose subclass opens the contact picker.
	 */
	public void destPressed(View view) {
	}	

	public void okPressed(View view) {
		// Launch again or reply
		Intent intent = new Intent();
		// The entry, possibly null, goes back under the same key it came in with.
		intent.putExtra(EXTRA_ENTRY, entry);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancelPressed(View view) {
		finish();
	}

}
