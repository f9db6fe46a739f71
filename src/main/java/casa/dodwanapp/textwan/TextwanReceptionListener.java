/*
 * Turns each delivered textwan descriptor into an Entry and passes it to every registered
 * listener. A text entry, whose type is missing or "text", loads the document body as bytes. A
 * voice entry copies the payload into a voicewan file named after the document id and reads its
 * duration attribute. Any other type is dropped. A kept entry is flagged as received, and its
 * encrypted and signed flags are set only when the matching attribute is exactly "true".
 */
package casa.dodwanapp.textwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Processor;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class TextwanReceptionListener extends Listenable<TextwanListener> implements TextwanListener, Processor<Descriptor> {

	private static TextwanReceptionListener instance_;
	private Dodwan dodwan_;
	/**
	 * X is replaced by the document id, so id abc gives the name dodwan-abc.3gp.
	 */
	private static String voiceFilename = "dodwan-X.3gp";

	public static TextwanReceptionListener getInstance() { return instance_; }

	public TextwanReceptionListener(Dodwan dodwan) {
		instance_ = this;
		this.dodwan_ = dodwan;
	}

	@Override
	public void process(Descriptor descriptor) throws Exception {
		String source = descriptor.getAttribute(Textwan.KEY_SRC);
		String dest = descriptor.getAttribute(Textwan.KEY_DEST);
		String entryType = descriptor.getAttribute(Textwan.ENTRY_TYPE);
		String encrypted = descriptor.getAttribute(Textwan.KEY_ENC);
		boolean isEncrypted = (encrypted != null && encrypted.equals("true"));
		String signed = descriptor.getAttribute(Textwan.KEY_SIG);
		boolean isSigned = (signed != null && signed.equals("true"));
		Date emission = descriptor.getDate();
		Date reception = new Date(System.currentTimeMillis());
		String id = descriptor.getDocumentId();
		Entry entry = null;
		if (entryType == null || entryType.equals("text")) {
			byte[] body = dodwan_.pubSubService.getAsBytes(id);
			entry = new TextEntry(emission,reception,source,dest,id, body);
		} 
		else if (entryType.equals("voice")) {
			// A missing or non-numeric duration makes parseLong throw NumberFormatException, which
			// leaves process() without adding an entry.
			long duration = Long.parseLong(descriptor.getAttribute("duration"));
			File voiceDir = TextwanEnvironment.getInstance().getVoicewanDir();
			File file = new File(voiceDir,voiceFilename.replace("X", id));
			// The file name comes from the descriptor's id. If the resolved file falls outside
			// voiceDir, nothing is fetched, the entry stays null and it is dropped.
			if (isInsideDir(voiceDir, file)) {
				dodwan_.pubSubService.getAsFile(id, file);
				entry = new VoiceEntry(emission,reception,source,dest,id,file,duration);
			}
		}

		// Unknown entry types are ignored
		if (entry == null) {
			return;
		}

	    entry.setReceived(true);
	    entry.setEncrypted(isEncrypted);
	    entry.setSigned(isSigned);
	    addEntry(entry);
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
		// voicewan2 from passing a prefix test against voicewan.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public boolean addEntry(Entry entry) {
		// Every listener is called, their return values are ignored, and the method always returns
		// false.
		for (TextwanListener l : getListeners()) {
			if (l.addEntry(entry)) {
			}
		}
		return false;
	}

}
