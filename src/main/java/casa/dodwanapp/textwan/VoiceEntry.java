/*
 * Entry for a voice message whose audio is held in a file, with its duration in milliseconds.
 * getBody() returns null, so TextwanSender publishes the file instead.
 */
package casa.dodwanapp.textwan;

import java.io.File;
import java.util.Date;

public class VoiceEntry extends Entry {

	private static final long serialVersionUID = 1L;

	private File file;
	private long duration;

	/**
	 * Leaves file null and duration zero until the setters are called.
	 */
	public VoiceEntry() {
	}

	public VoiceEntry(Date emissionDate, Date received, String source,
			String dest, String id, File file, long duration) {
		super.initEntry(emissionDate, received, source, dest, id);
		this.file = file;
		this.duration = duration;
	}

	public String bodyToString() {
		// Minutes and seconds of the duration, e.g. "62:03" for 1 h 2 min 3 s.
		return String.format("%02d:%02d", duration / 60000, duration / 1000 % 60);
	}

	/**
	 * The short form is the same as the full mm:ss string.
	 */
	public String bodyToShortString() {
		return bodyToString();
	}

	public byte[] getBody() { return null; }

	public File getFile() {
		return file;
	}

	public long getDuration() {
		return duration;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}


}
