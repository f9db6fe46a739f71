package casa.dodwan.android.easyfish;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

/** 
 * A <code>FileEntry</code> object records information about an EasyFish file. 
 * <p>
 * Elements associated with EasyFish are file attributes.
 */
public class FileEntry implements Comparable<FileEntry>, Serializable {

	/**
	 * Fixed so archived tables stay readable while fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** path of the File */
	private File file;
	private String filename;
	/** MIME file type */
	private String type;
	/** size of the file */
	private int size;
	/** title of the EasyFish File */
    private String title;
    private String from;
    private String to;
    private Date date;
    private String extension;
    private boolean encrypted;
    /**
     * True by default, so entries created locally need no decryption step to open.
     */
    private boolean decrypted=true;
    private boolean signed;
    private boolean checked;
	
    /**
     * Construct a FileEntry instance. 
     * @param uri input <code>URI</code>
     */
	public FileEntry(Context context, Uri uri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		// Content providers that lack the MIME or DATA column throw here, and the URI's path is
		// then used; the cursor is closed either way.
		try {
			if (cursor != null && cursor.moveToFirst()) {
				String column = MediaStore.Images.Media.MIME_TYPE;
				type = cursor.getString(cursor.getColumnIndexOrThrow(column));
				column = MediaStore.MediaColumns.DATA;
				path = cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		// Falls back to the URI path when the provider gives no file path.
		if (path == null) {
			path = uri.getPath();
		}
		setPath(path);
	}
	
	/** 
	 * Create a FileEntry object
	 * @param file file attributes with name is the same as EasyFish title.
	 * @param title title for EasyFish Object
	 * @param from the sender of the EasyFish Object
	 * @param to the recipients of the EasyFish Object
	 * @param date the date on which the Object was sent
	 */
	public FileEntry(
			File file, 
			String title, 
			String from, 
			String to, 
			Date date) {
		setPath(file.getAbsolutePath());
		this.title = title;
		this.from = from;
		this.to = to;
		this.date = date;
	} 

	/**
	 * @return file
	 */
	public File getFile() { 
		return file;
	} 
	
	/**
	 * @return filename
	 */
	public String getFilename() { 
		return filename;
	} 
	
	/**
	 * @return type of the file
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return size of the file
	 */
	public int getSize() {
		return size;
	}
	  
	/** 
	 * @return title of the EasyFish object
	 */
	public String getTitle() {
		// Never returns null, so list rows can show it directly.
		return title==null ? "" : title; 
	}
	
	/**
	 * @return the name of the one which sends the EasyFish object
	 */
	public String getFrom() { 
		return from; 
	}
	
	/**
	 * @return the name of everyone to whom the EasyFish object has been sent
	 */
	public String getTo(){
		// Published recipient lists are wrapped in commas, e.g. ",a,b," gives "a,b"; a single ","
		// also meets both tests and gives an empty string.
		if (to!=null && to.startsWith(",") && to.endsWith(",")) {
			return to.substring(1,to.length()-1);
		} else {
			return to;
		}
	}
	  
	/**
	 * @return the date on which this object was sent 
	 */
	public Date getDate() {
		return date;
	}
	
	/**
	 * @return extension of the filename of this EasyFish Object
	 */
	public String getExtension() {
		return extension;
	}
	
	/**
	 * Sets the <code>to</code> field.
	 * @param to the new recipients of the EasyFish Object
	 */
	public void setTo(String to) {
		this.to = to;
	}
	
	/**
	 * Sets the <code>title</code> field.
	 * @param title the new title of the EasyFish Object
	 */
	public void setTitle(String title) {
		if (title != null && !title.equals("")) {
			this.title = title;
		} else {
			// An empty title falls back to the bare filename.
			this.title = filename;
		}
	}

	/**
	 * Used in browsing the files.
	 * @param filename Path of <code>file</code> object in String format. 
	 */
	public void setPath(String filename) { 
		this.file = new File(filename);
		try {
			InputStream inputStream = new FileInputStream(file);
			// available() gives the bytes readable without blocking, used as the size; any failure
			// yields 0.
			size = inputStream.available();
			inputStream.close();
		} catch(Exception e) {
			size = 0;
		}
    	// Keeps only the last path segment, e.g. "/x/y/a.tar.gz" gives "a.tar.gz".
    	int ii = filename.lastIndexOf(File.separator);
    	if (ii >= 0) {
    		this.filename = filename.substring(ii+1);
    	} else {
    		this.filename = filename;
    	}
    	extension = "";
    	// Extension after the last dot: "a.tar.gz" gives "gz"; no dot gives "".
    	ii = this.filename.lastIndexOf(".");
    	if (ii >= 0) {
    		extension = this.filename.substring(ii+1);
    	}
		// A type already known from the content provider is kept; otherwise it is guessed from the
		// extension.
		if (type == null || type.equals("")) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    	if (type == null) {
	    		if (extension.equals("3gpp")) {
	    			type = "audio/3gpp";
	    		} else {
	        		// Never leaves type null, so callers can compare it without a null check.
	        		type = "";    			
	    		}
	    	}
		}
	}
	  
	/**
	 * Compares <code>FileEntry</code> objects by using the date (ascending) and filename (descending)
	 * @param obj compared file
	 * @return the value of the comparisons of the <code>date</code>, if it is 0
	 * then it will return the value of the reversed comparison of the <code>filename</code>.
	 */
	@Override
	public int compareTo(FileEntry obj) {
		// Date ascending then filename descending; throws if either date is null.
		int r = date.compareTo(obj.date);
		if (r==0) return obj.filename.compareTo(filename);
		return r;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	
	public boolean isDecrypted() {
		return decrypted;
	}
	
	public void setDecrypted(boolean decrypted) {
		this.decrypted = decrypted;
	}
	
	public boolean isSigned() {
		return signed;
	}
	
	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked){
		this.checked=checked;
	}
	
}
