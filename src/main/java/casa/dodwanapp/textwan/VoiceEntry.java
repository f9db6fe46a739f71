package casa.dodwanapp.textwan;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceEntry extends Entry {

	private static final long serialVersionUID = 1L;

	private static DateFormat dateFormat = new SimpleDateFormat("mm:ss");

	private File file;
	private long duration;

	public VoiceEntry() {
	}

	public VoiceEntry(Date emissionDate, Date received, String source,
			String dest, String id, File file, long duration) {
		super.initEntry(emissionDate, received, source, dest, id);
		this.file = file;
		this.duration = duration;
	}

	public String bodyToString() {
		return dateFormat.format(new Date(duration));
	}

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
