package casa.dodwan.android.easyfish;

import android.util.Log;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.TimeParser;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsUtils;
import casa.dodwanapp.fishwan.Fishwan;
import casa.dodwanapp.fishwan.FishwanEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Class that performs the adaptations between EasyFishEnvironment and 
 * the original Fishwan instance.
 */
public class FishwanAdapter {

	public static final String KEY_ENC = "fileenc";
	public static final String KEY_SIG = "filesig";
	
	private Fishwan fishwan_;
	
	public static FishwanAdapter instance_;
	
	public FishwanAdapter(Fishwan fishwan) {
		fishwan_=fishwan;
		instance_=this;
	}
	
	public static FishwanAdapter getInstance() {
		return instance_;
	}
	
	/**
	 * Publish the <code>entry</code>. After setting the MIME type, title of the file
	 * and information about the date and hour. If the file is encrypted or signed it will erase
	 * the encrypted or signed file.
	 * <p>This method also keeps a copy of the file name that was sent 
	 * as an attribute of the descriptor.
	 * @param entry EasyFish file to be sent
	 * @throws Exception
	 */
	public void publish(FileEntry entry) throws Exception {
		
		String id = ContactsEnvironment.getInstance().getMyUid();
		long lifetime = TimeParser.from_dd_hh_mm(EasyFishEnvironment.getInstance().getDefaultLifetime());
		
		String type = entry.getType();
		String extension = entry.getExtension();
		Descriptor descriptor = new Descriptor();
		descriptor.setAttribute("type",type);
		
		descriptor.setAttribute("title",entry.getTitle());
		descriptor.setAttribute("filesrc",id);
		String dst = entry.getTo();
		// Surrounded by commas so getTo() on the receiving side strips them back.
		descriptor.setAttribute("filedst","," + dst + ",");
		// Without a host list no _dst attribute is set.
		String hosts = ContactsUtils.getHosts(dst);
		if (hosts != null) descriptor.setAttribute("_dst", hosts);
		// Lifetime is in minutes: "00:00:10" gives 10, so the deadline is 600000 ms ahead.
		descriptor.setDeadline(new Date(System.currentTimeMillis() + 60000L*lifetime));		
		descriptor.setAttribute(KEY_ENC, entry.isEncrypted() ? "true" : "false");
		descriptor.setAttribute(KEY_SIG, entry.isSigned() ? "true" : "false");
		
		File sentPath = FishwanEnvironment.getInstance().getFishwanVarHostPath();
		File fdir = new File(sentPath, "sent-files");
		// The id and timestamp make the name unique; the extension keeps the type guessable.
		File file = new File(fdir, id + "-" + System.currentTimeMillis() + "." + extension);
		File entryFile = entry.getFile();
		try {
			copy(entryFile, file);
			// The source is deleted only after the copy succeeded; a failed copy keeps it.
			if (entry.isEncrypted() || entry.isSigned()) {
				// Remove the file received from the FileEntry directory
				entryFile.delete();
			}
			fishwan_.publish(descriptor,file.getAbsolutePath());
			// The copy is removed after publishing; deleting fdir only succeeds once it is empty.
			file.delete();
			fdir.delete();
		} catch (Exception e) {
			Log.e("DodwanDroid","EasyFish: exception while publishing file "+file.getAbsolutePath()+" ("+e.getMessage()+")");
			e.printStackTrace();
			throw e;
		}		
		Log.i("DodwanDroid","EasyFish: file "+file.getAbsolutePath()+" published ("+descriptor+")");	
	}
	
	/**
	 * Copies the file passed as a parameter in the destination.
	 * @param src source file
	 * @param dest destination file
	 */
	private void copy(File src, File dest) throws IOException {
		dest.getParentFile().mkdirs();
		BufferedInputStream bi = new BufferedInputStream(new FileInputStream(src));
		BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(dest));
		byte[] b = new byte[1024];
		// read returns -1 at end of stream, which ends the loop.
		for (int br = bi.read(b); br > 0; br = bi.read(b)) {
			bo.write(b, 0, br);
		}
		bi.close();
		bo.close();
	}
}
