package casa.dodwan.android.easyfish;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import casa.dodwan.android.R;
import casa.dodwan.android.browser.BrowseActivity;
import casa.dodwan.android.browser.BrowseArchiver;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwan.android.contacts.crypto.EncryptDecryptActivity;

import java.io.File;
import java.text.DateFormat;

/**
 * A FileBrowseActivity  object browses a list of {@link FileEntry}s in the EasyFish section. 
 * This class also implements a proper <code>View</code> and <code>onLongClick</code> of
 * the BrowseActivity abstract class
 */
public class FileBrowseActivity extends BrowseActivity<FileEntry> {

	private FileEntry entry;
	private static final int DEC_REQUEST=1;

	/** 
	 * Obtains a new <code>View</code> for an EasyFileEntry
	 * @param entry <code>FileEntry</code> to get the <code>View</code>
	 * @param view <code>View</code> of the <code>FileEntry</code>
	 */
	@Override
	public View getView(FileEntry entry, View view) {

		// Reuses a recycled row when given one; every field must then be reset below.
		if (view == null) {
			view = getLayoutInflater().inflate(R.layout.easyfish_list_item, null);
		}
		String title = entry.getTitle();
		String type = entry.getType();
		String date = DateFormat.getDateTimeInstance().format(entry.getDate());
		String src = entry.getFrom();
		String dst = entry.getTo();
		
		TextView tvname = (TextView)view.findViewById(R.id.liEasyFishName);
		tvname.setText(title);
		if (entry.isEncrypted()) { 
			tvname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_secure, 0);
		} else {
			tvname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		TextView from = (TextView)view.findViewById(R.id.liEasyFishFrom);
		from.setText(" "+ContactsUtils.getDisplayName(src));
		if (entry.isChecked()) {
			from.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked, 0);
		} else {
			from.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		TextView to = (TextView)view.findViewById(R.id.liEasyFishTo);
		dst = ContactsUtils.getDisplayNames(dst);
		
		to.setText(" "+dst);
		
		// An empty type empties the type field, so a recycled row shows no previous entry's type.
		if (type == null || type.equals("")) {
			((TextView)view.findViewById(R.id.liEasyFishType)).setText("");
		} else {
			((TextView)view.findViewById(R.id.liEasyFishType)).setText(" ("+type+") ");
		}
		((TextView)view.findViewById(R.id.liEasyFishDate)).setText(date);
		
		return view;
	}

	/**
	 * Gets the <code>EasyFishArchiver</code> instance
	 * @return <code>EasyFishArchiver</code>
	 */
	@Override
	public BrowseArchiver<FileEntry> makeArchiver() {
		return EasyFishArchiver.getInstance();
	}

	/**
	 * Opens the <code>entry</code>, first starting the decryption activity
	 * if it has not been decrypted yet.
	 * @param entry <code>FileEntry</code> Object that should be opened
	 */
	@Override
	public boolean onLongClick(FileEntry entry) {
		// Kept for onActivityResult, which has no other way to know which entry was clicked.
		this.entry = entry;
		// Decrypted entries skip the decryption activity and go straight to viewing.
		if (entry.isDecrypted()) {
			// Nothing to decrypt: open the entry directly through onActivityResult
			onActivityResult(DEC_REQUEST, Activity.RESULT_CANCELED, null);
		} else {
			try {
				Intent intent = new Intent (this, EncryptDecryptActivity.class);
				intent.putExtra("ENCRYPT",false);
				intent.putExtra("SRC", entry.getFrom());
				// getTo() has the surrounding commas removed, so split gives clean names; a null
				// recipient list would throw here and be caught below.
				intent.putExtra("DESTS", entry.getTo().split(","));
				intent.putExtra("FILE", entry.getFile().getAbsolutePath());
				intent.putExtra("ENCRYPTED", entry.isEncrypted());
				intent.putExtra("SIGNED", entry.isSigned());
				startActivityForResult(intent, DEC_REQUEST);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Manage the <code>Intent</code> result from <code>onLongClick</code>.
	 * @param requestCode The Request that has been sent.
	 * @param resultCode The result that <code>onLongClick</code> has given.
	 * @param data <code>Intent</code> with different arguments.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case DEC_REQUEST:
				// Only a successful decryption updates the entry; on cancel the entry opens
				// unchanged.
				if (resultCode == Activity.RESULT_OK && data!=null) {
					EasyFishArchiver archiver = EasyFishArchiver.getInstance();
					// The entry is removed and re-added because the archive keys by filename,
					// which setPath may change; removeEntry also deletes the old file.
					archiver.removeEntry(entry);
					Bundle extras = data.getExtras();
					entry.setPath(extras.getString("FILE"));
					entry.setDecrypted(extras.getBoolean("DECRYPTED"));
					entry.setChecked(extras.getBoolean("CHECKED"));
					archiver.addEntry(entry);
				}
				File file = entry.getFile();
				String type = entry.getType();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(file);
				intent.setDataAndType(uri, type);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				try {
					// Missing a viewer for the MIME type is only logged.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e("DodwanDroid",e.getMessage());
				}
		}
	}
	
	
}
