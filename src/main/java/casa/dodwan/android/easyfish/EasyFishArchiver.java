package casa.dodwan.android.easyfish;

import android.util.Log;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.R;
import casa.dodwan.android.browser.BrowseArchiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Archiver of {@link FileEntry} objects. 
 * <p>
 * This class allows the loading and saving of FileEntrys created and received. 
 * This <code>Archiver</code> uses the {@link EasyFishEnvironment#getEntriesFile} 
 * file to save the FileEntrys.
 */
public class EasyFishArchiver extends BrowseArchiver<FileEntry> {

	private static EasyFishArchiver instance;	
	/**
	 * Read once when the class loads, which needs the application instance to exist by then.
	 */
	private static String defaultSender = DodwanApplication.getInstance().getString(R.string.easyfish_default_sender);
	/**
	 * Keyed by filename without directory, so two files with the same name in different
	 * directories cannot both be held.
	 */
	private Hashtable<String,FileEntry> entries;
	
	/**
	 * Returns the unique instance of the <code>EasyFishArchiver</code>.
	 * @return the <code>EasyFishArchiver</code>
	 */
	public static EasyFishArchiver getInstance() {
		// Lazy creation without synchronization; concurrent first calls could build two archivers.
		if (instance == null){
			instance = new EasyFishArchiver();
		}
		return instance;
	}
	
	/**
	 * Creates the EasyFish Archiver with the FileEntrys stored in the entries file.
	 */
	private EasyFishArchiver() {
		entries = new Hashtable<String, FileEntry>();	
		// Loading replaces this empty table when the entries file exists, so the empty one only
		// survives on a missing or unreadable file.
		loadEntries();
	}

	/**
	 * Obtains all entries of <code>this</code> archiver as a sorted list
	 * 
	 */
	public ArrayList<FileEntry> getEntries() {
		// The TreeSet uses compareTo, so entries with equal date and filename collapse into one
		// here.
		SortedSet<FileEntry> sorted = new TreeSet<FileEntry>(entries.values());
		return new ArrayList<FileEntry>(sorted);
	}

	/**
	 * Adds a new entry to <code>this</code> archiver
	 * @return true if entry has been successfully added.
	 */
	public boolean addEntry(FileEntry entry) {
		boolean added = false;
		// A duplicate filename is rejected rather than replacing the stored entry; nothing is
		// saved in that case.
		if (!this.entries.containsKey(entry.getFilename())) {
			this.entries.put(entry.getFilename(), entry);
			added = true;
			saveEntries();
		}
		return added;
	}
	
	/**
	 * Removes an entry to <code>this</code> archiver
	 * @return true if entry has been successully removed. It also removes 
	 * the <code>entry</code> file.
	 */
	public boolean removeEntry(FileEntry entry) {
		boolean removed = false; 
		// Looks up by filename, so any entry with the same name is removed, even another object.
		FileEntry removedEntry = this.entries.remove(entry.getFilename());
		if (removedEntry != null) {
			removed = true;
		}
		if (removed) {
			// Deletes the file of the argument, not of the removed entry.
			entry.getFile().delete();
			saveEntries();
		}
		return removed;
	}


	/** 
	 * Loads EasyFishArchiver entries from file 
	 */   
	public void loadEntries() {
		try {
			File file = EasyFishEnvironment.getInstance().getEntriesFile();
			if (file.exists()) {				  
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
				// Replaces the whole table; a read failure leaves the previous table in place and
				// skips cleanEntries().
				entries = (Hashtable<String,FileEntry>)ois.readObject();
				ois.close();
				Log.i("DodwanDroid","EasyFish: files loaded from "+file.getPath()+".");

			} else {
				Log.i("DodwanDroid","EasyFish: "+file.getPath()+" not found.");
			}
			// Runs also when no file exists, pruning entries whose files have vanished.
			cleanEntries();
		} catch(Exception e){
			Log.e("DodwanDroid","EasyFishArchiver#loadEntries: "+e.getMessage());		
		}
	}
	  
	/** 
	 * Saves EasyFishArchiver entries to files 
	 */   
	public void saveEntries(){
		try {
			File file = EasyFishEnvironment.getInstance().getEntriesFile();
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(entries);
			oos.close();
			Log.i("DodwanDroid","EasyFish: files saved to "+file.getPath()+".");
		} catch(IOException e) {
			Log.e("DodwanDroid","EasyFishArchiver#saveEntries: "+e.getMessage());
		}
	}
	 
	/**
	 * Saves an entry
	 */
	public void saveEntry(FileEntry entry) {
		saveEntries();
	}
	
	/**
	 * Removes the FileEntrys with invalid path.
	 */
	private void cleanEntries() {
		boolean changed = false;
		for (Iterator<FileEntry> it = entries.values().iterator(); it.hasNext(); ) {
			FileEntry entry = it.next();
			if (!entry.getFile().exists()) {
				// Removing through the iterator is required; removing from the table while
				// iterating would fail.
				it.remove();
				changed = true;
			}
		}
		if (changed) saveEntries();
	}
	
}
