/*
 * Handles each incoming descriptor by saving its document under a fixed base path, optionally
 * writing the descriptor beside it and launching an external program on both files, then reporting
 * the receipt to the event dispatcher. The target name comes from the descriptor's "_fname"
 * attribute and is checked to stay inside the base path before anything is written. A failure to
 * save or to launch the program is printed and ends processing without the dispatcher being told.
 */
package casa.dodwanapp.fishwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Verbosity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class FishwanProcessor implements Processor<Descriptor> {
	public Verbosity verbosity = new Verbosity ();
	
	private String path_;
	private String executable_;
	private FishwanEventDispatcher event_dispatcher_;
	private PubSubService pubSubService_;
	
	public FishwanProcessor (String path, String executable, FishwanEventDispatcher event_dispatcher, PubSubService pubSubService_) {
		this.path_ = path;
		this.executable_ = executable;
		this.event_dispatcher_ = event_dispatcher;
		this.pubSubService_ = pubSubService_;
		// Progress messages are off by default; callers can turn them on through the public
		// verbosity field.
		verbosity.disable ();
	}
	
	@Override
	public void process(Descriptor desc) {
		String fn = desc.getAttribute("_fname");
		
		File f = fn == null ? null : new File(path_, fn);
		File g = new File(path_, fn+".desc");
		
		if (verbosity.isEnabled ())
			System.out.println ("fishwan#FishwanProcessor.process():  Saving file "+fn+" in "+path_);
		
		try{
			File base = new File(path_, "");
			// Rejects a missing name and names such as "../x" that resolve outside the base, for
			// both the document and its ".desc" companion.
			if (fn == null || !isInside(base, f) || !isInside(base, g))
				throw new IOException("Invalid file name: " + fn);
			pubSubService_.getAsFile(desc.getDocumentId(), f);
			if (this.executable_ != null) {
				PrintStream ps = new PrintStream(new FileOutputStream(g));
				ps.println(desc);
				ps.close();
			}
		} catch (Exception e) {
			System.out.println ("fishwan#FishwanProcessor.process():  Failed to save file "+fn+" in "+path_);
			return;
		}
		
		if (this.executable_ != null) {
			String str = executable_+" "+g.getAbsolutePath()+" "+f;
			
			if (verbosity.isEnabled ())
				System.out.println ("fishwan#FishwanProcessor.process():  Calling '"+str+"'");				

			try {
			  // Passing an argument array, rather than the joined string built above for messages,
			  // keeps paths containing spaces as single arguments.
			  String argv[] = { executable_, g.getAbsolutePath(), f.getAbsolutePath() };
			  Runtime.getRuntime().exec(argv);
			} catch (IOException e) {
				System.out.println ("fishwan#FishwanProcessor.process(): Failed to run command '"+str+"'");
				return;
			}
		}
		
		this.event_dispatcher_.receive(desc, this.path_);
	}
	
	private boolean isInside (File base, File file) throws IOException {
		String b = base.getCanonicalPath();
		String p = file.getCanonicalPath();
		// Appending the separator stops a sibling such as "/data2/f" from passing as inside
		// "/data".
		return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
	
	private boolean isOnlyDest (String id, String dest) {
		if (id == null || dest == null) return false;
		return id.equals (dest) || dest.equals ("," + id + ",");
	}
	
	public String getPath()
	{
		return this.path_;
	}
	
	public String getExecutable()
	{
		return this.executable_;
	}
	
	@Override
	public String toString()
	{
		return "FishwanProcessor(path="+this.path_+", executable="+this.executable_+")";
	}
}
