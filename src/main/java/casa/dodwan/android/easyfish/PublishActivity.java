/*
 * Handles a file shared into the app: on start it wraps the incoming stream URI in a FileEntry and
 * shows either a size-exceeded notice or a publish dialog. In that dialog the user picks one or
 * more destination ids through an external pick activity, types a title and presses publish.
 * Depending on the crypto policy, the entry goes either straight to the publish step or first
 * through an encryption activity. Both paths meet in onActivityResult under ENC_REQUEST, where
 * crypto flags are set, the policy is checked and the entry is handed to the shared adapter before
 * the activity finishes.
 */
package casa.dodwan.android.easyfish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwan.android.contacts.crypto.EncryptDecryptActivity;
import casa.dodwanapp.contacts.ContactsEnvironment;

public class PublishActivity extends Activity implements View.OnClickListener {
	/**
	 * Dialog ids for showDialog and request codes for startActivityForResult; ENC_REQUEST is also
	 * passed straight to onActivityResult when encryption is skipped.
	 */
	private static final int UPLOAD_DIALOG = 0;
	private static final int SIZE_EXCEEDED_DIALOG = 1;
	private static final int ID_SELECTION = 2;
	private static final int ENC_REQUEST = 3;

	private FileEntry current;
	private FishwanAdapter fishwanAdapter;

	private Button publishButton;
	private Button cancelButton;
	private Button destButton;
	private EditText destText;
	private EditText titleText;
	/**
	 * Comma-separated list of picked ids, null until the first pick.
	 */
	private String destination;
	private Dialog dialog;

	@Override
	protected void onStart() {
		super.onStart();
		fishwanAdapter = FishwanAdapter.getInstance();
		
		Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
		current = new FileEntry(this, uri);

		// Size is divided by 1000 with integer division before the comparison, so a file of
		// 2,500,000 bytes counts as 2500, and a value equal to the limit already counts as
		// exceeded.
		if (current.getSize() / 1000 >= EasyFishEnvironment.getInstance().getMaxFileSize())
			showDialog(SIZE_EXCEEDED_DIALOG);
		else
			showDialog(UPLOAD_DIALOG);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == UPLOAD_DIALOG) {
			// Without the adapter instance nothing can be published, so a non-cancelable notice
			// that finishes the activity is shown instead.
			if (fishwanAdapter != null) {
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.easyfish_publish_dialog);
				destButton = (Button) dialog.findViewById(R.id.easyfishDestButton);
				destButton.setOnClickListener(PublishActivity.this);
				publishButton = (Button) dialog.findViewById(R.id.easyfishPublishButton);
				publishButton.setOnClickListener(PublishActivity.this);
				cancelButton = (Button) dialog.findViewById(R.id.easyfishCancelButton);
				cancelButton.setOnClickListener(PublishActivity.this);
				titleText = (EditText) dialog.findViewById(R.id.input_text);
				destText = (EditText) dialog.findViewById(R.id.easyfishDest);
				
			} else {
				dialog = builder
				.setMessage(R.string.easyfish_dodwan_off)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).create();
			}
		} else if (id == SIZE_EXCEEDED_DIALOG) {
			dialog = builder
			.setMessage(R.string.max_size_exceeded_message)
			.setCancelable(false)
			.setNegativeButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			}).create();
		}
		return dialog;

	}

	public void onClick(View view) {
		if (view == destButton) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("casa/id");
			startActivityForResult(intent, ID_SELECTION);
		} else if (view == publishButton) {
			if (destination == null || destination.equals("")) {
				Toast.makeText(PublishActivity.this, R.string.dest_empty, Toast.LENGTH_SHORT)
				.show();
			} else {
				current.setTo(destination);
				current.setTitle(titleText.getText().toString());
				if (EasyFishEnvironment.getInstance().getCryptoPolicy().equals("NEVER")) {
					// Calling onActivityResult directly with result code 0 and no intent makes the
					// ENC_REQUEST branch publish the entry without encryption.
					onActivityResult(ENC_REQUEST, 0, null);
				} else {
					try {
						Intent intent = new Intent(this, EncryptDecryptActivity.class);
						intent.putExtra("ENCRYPT", true);
						intent.putExtra("SRC", ContactsEnvironment.getInstance().getMyFullName());
						// The encryption activity gets destinations as an array, split from the
						// comma-separated string built up in onActivityResult.
						intent.putExtra("DESTS", destination.split(","));
						intent.putExtra("FILE", current.getFile().getAbsolutePath());
						startActivityForResult(intent, ENC_REQUEST);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.easyfish_file_notpublished, Toast.LENGTH_SHORT)
						.show();
					}
				}
				// Reached in both branches; with policy NEVER the entry has already been published
				// and finish requested by the time this runs.
				dialog.cancel();
			}
		} else if (view == cancelButton) {
			dialog.cancel();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ID_SELECTION && resultCode == RESULT_OK) {
			String destId = intent.getExtras().getString("SELECTED_ID");
			if (destination == null || destination.equals("")) {
				destination = destId;
				destText.setText(ContactsUtils.getDisplayName(destination));
			} else {
				// Later picks are appended, so picking A and then B gives "A,B"; repeated ids are
				// not filtered out.
				destination += "," + destId;
				destText.setText(ContactsUtils.getDisplayNames(destination));
			}
		} else if (requestCode == ENC_REQUEST) {
			// Marked as decrypted by default; only a successful result reporting encryption or
			// signing swaps in the returned path and clears this flag.
			current.setDecrypted(true);

			boolean encrypted = false;
			boolean signed = false;
			if (resultCode == RESULT_OK && intent != null) {
				String path = intent.getExtras().getString("FILE");
				encrypted = intent.getExtras().getBoolean("ENCRYPTED");
				signed = intent.getExtras().getBoolean("SIGNED");
				if (encrypted || signed) {
					current.setPath(path);
					current.setEncrypted(encrypted);
					current.setSigned(signed);
					current.setDecrypted(false);
				}
			}

			// With policy ALWAYS an unencrypted result is not published; a result that is only
			// signed also counts as unencrypted here.
			if (!encrypted && EasyFishEnvironment.getInstance().getCryptoPolicy().equals("ALWAYS"))
				Toast.makeText(this, R.string.textwan_not_enc, Toast.LENGTH_SHORT).show();
			else {
				try {
					fishwanAdapter.publish(current);
					Toast.makeText(this, R.string.easyfish_file_published, Toast.LENGTH_SHORT)
					.show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.easyfish_file_notpublished, Toast.LENGTH_SHORT)
							.show();
				}
			}
			// Finishes whatever the outcome, so each run of the activity makes at most one publish
			// attempt.
			finish();
		}
	}

}
