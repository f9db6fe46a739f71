/*
 * Turns Fishwan reception events into archived FileEntry records. receive reads the descriptor's
 * attributes and fills in defaults, then confines the named file to the reception directory. A
 * vcard is handed to the contacts service, and any other file becomes a FileEntry passed to the
 * one-argument receive. The constructor binds the listener to the EasyFish tab, its label string
 * and the shared archiver, while publish, subscribe and removeSubscription do nothing.
 */
package casa.dodwan.android.easyfish;

import android.util.Log;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.R;
import casa.dodwan.android.browser.BrowseReceptionListener;
import casa.dodwan.docware.Descriptor;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.fishwan.FishwanListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * FileReceptionListener class is used by the files that are received.
 * This class stores automatically the received files. 
 */
public class FileReceptionListener extends BrowseReceptionListener<FileEntry> implements FishwanListener {

	public FileReceptionListener() {
		super(MainTabActivity.TAB_EASYFISH,
			  DodwanApplication.getInstance().getString(R.string.easyfish_entry),
			  EasyFishArchiver.getInstance());
	}

	@Override
	public void publish(Descriptor descriptor) {
	}
	
	@Override
	public void receive(Descriptor descriptor, String path) {
		String filename = descriptor.getAttribute("_fname");
		// A descriptor without a file name is ignored, since no file can be located.
		if (filename == null) return;
		Date date = descriptor.getDate();
		String title = descriptor.getAttribute("title");
		if (title == null || title.equals("")) title = filename;
		String src = descriptor.getAttribute("filesrc");
		if (src == null || src.equals("")) {
			src = DodwanApplication.getInstance().getResources().getString(R.string.easyfish_default_sender);
		}
		String dst = descriptor.getAttribute("filedst");
		if (dst == null || dst.equals("")) {
			dst = DodwanApplication.getInstance().getResources().getString(R.string.easyfish_default_sender);
		}
		String enc = descriptor.getAttribute("fileenc");
		// Only the exact string "true" sets the flag; null or any other value gives false.
		boolean encrypted = enc != null && enc.equals("true") ? true : false;
		String sig = descriptor.getAttribute("filesig");
		boolean signed = sig != null && sig.equals("true") ? true : false;
		
		String type = descriptor.getAttribute("type"); 
		File receptionDirectory = EasyFishEnvironment.getInstance().getReceptionDirectory();
		File file = new File(receptionDirectory, filename);
		// The name comes from the remote descriptor, so a name such as "../x" would resolve
		// outside the directory; it is rejected before the file is used.
		if (!isInsideDirectory(receptionDirectory, file)) {
			Log.e("DodwanDroid","EasyFish: file "+filename+" is outside the reception directory");
			return;
		}
		if (type != null && type.equals("text/x-vcard")) {
			try {
				ContactsService.getInstance().addContact(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.i("DodwanDroid","EasyFish: file "+filename+" received");
			FileEntry entry = new FileEntry(file, title, src, dst, date);
			entry.setEncrypted(encrypted);
			entry.setSigned(signed);
			// Encrypted or signed entries start as not decrypted, so
			// FileBrowseActivity.onLongClick first runs the decryption activity before opening
			// them.
			if (encrypted || signed) {
				entry.setDecrypted(false);
			} else {
				entry.setDecrypted(true);
			}
			receive(entry);
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks, and the appended separator stops a sibling such
	 * as "/recv-old" from matching base "/recv". An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void subscribe(String key, Descriptor descriptor, String path, String executable) {
	}

	@Override
	public void removeSubscription(String key) {
	}
}
