/*
 * Appends one semicolon-separated line per received file to the reception history file; only
 * receive does any work, and the publish, subscribe and removeSubscription callbacks do nothing.
 * Each call to receive opens the file in append mode, writes seven fields in a fixed order through
 * printField and closes it. A failure while writing is only reported on the error stream, so the
 * line may be missing or partial.
 */
package casa.dodwanapp.fishwan;

import casa.dodwan.docware.Descriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Log of the received files into file in csv format. Registered as a FishwanListener.
 */
public class FileReceptionHistoryArchiver implements FishwanListener {
	/**
	 * Resolved once, when the archiver is built, from the shared FishwanEnvironment instance.
	 */
	private File historyFile_ = FishwanEnvironment.getInstance().getReceptionHistoryFile();

	public void publish(Descriptor d) {
	}

	public void subscribe(String key, Descriptor d, String path, String executable) {
	}

	public void removeSubscription(String key) {
	}

	/** Log of the received files into file in csv format.
	 */
	public void receive(Descriptor descriptor, String path) {
		DateFormat fDefault= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try{
			// The true flag appends, so earlier history lines are kept; the stream lives only for
			// this call.
			PrintStream historyStream= new PrintStream(new FileOutputStream(historyFile_, true));
			printField(historyStream, false, descriptor.getKey());
			printField(historyStream, false, descriptor.getAttribute("_fname"));
			printField(historyStream, false, Integer.valueOf(descriptor.getNbFragments()).toString());
			printField(historyStream, false, descriptor.getAttribute("_fsize"));
			printField(historyStream, false, (path==null ? "" : path));
			printField(historyStream, false, fDefault.format(Calendar.getInstance().getTime()));
			// Deadline is the last field, so printField ends the line here instead of adding a
			// separator.
			printField(historyStream, true, fDefault.format(descriptor.getDeadline()));
			historyStream.close();
		} catch(Exception e) {
			System.err.println("fishwan#FileReceptionHistoryArchiver(): failed to write in history file "+ historyFile_);
		}
	}

	// Private section
	private void printField(PrintStream stream, boolean lastField, String field) {
		// Writing an empty string keeps the line at seven columns.
		if(field== null) {
			System.err.println("fishwan#FileReception.printField(): Strange null field !");
			field= "";
		}
		// Escapes separators inside a value, so a name "a;b" is written as "a\;b".
		stream.print(field.replace(";", "\\;"));
		if(lastField) stream.println();
		else stream.print(";");
	}
}
