/*
 * Starts a standalone node: it parses the command-line flags, takes a single-instance lock unless
 * forced, builds the core Dodwan runtime and a TCP console on the configured port, attaches a
 * Fishwan service as the "f" sub-console, then blocks until the runtime finishes waiting.
 */
package casa.dodwanapp.fishwan;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.Command;
import casa.dodwan.util.SimpleLock;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TCPConsole;

public class FishwanStandalone {

	private Fishwan service_;

	/**
	 * Prints the usage line before exiting, so both exits from main, including -h, show the
	 * syntax.
	 */
	public static void exit (int v) {
		help ();
		Command.exit (v);
	}
	
	public static void help () {
		System.out.println ("\nSyntax: fishwanStandAlone [-h] [-f]  -Dkey=value ...");
	}
		
	
	/**
	 * Embeds the service into an existing Dodwan and console: it only creates the Fishwan service
	 * and registers its sub-console.
	 */
	public
	FishwanStandalone (Dodwan dodwan, TCPConsole console)
							throws Exception {
		System.out.println ("Instantiation of Fishwan on "+SystemEnvironment.host+".");
		this.service_ = new Fishwan (dodwan);
		console.getConsole().addSubConsole ("f", "[f]ishwan", service_.console ());
	}
	
	
	public Fishwan getService () {
		return this.service_;
	}
	
	
	public static void main (String[] argv) throws Exception {
		TCPConsole console;
		int console_port;
		boolean force = false;
	
		if (ArgumentParsing.searchIndex("-h", argv) != -1)
			exit (0);
		
		if (ArgumentParsing.searchIndex("-f", argv) != -1)
			force = true;
		
		// With -f the lock is neither taken nor released, letting a second instance run alongside;
		// without it a held lock ends the program with status 1.
		if (!force && !SimpleLock.tryLock ()) {
			System.out.println ("Hmmm! Another DoDWAN instance seems to be running already.");
			System.out.println ("Use option -f  if you really want another one.");
			exit (1);
		}
		
		System.out.println ("Instantiation of Dodwan on "+SystemEnvironment.host+".");
		Dodwan dodwan = new Dodwan ();
		console_port = DodwanEnvironment.getInstance ().console_port;
		console = new TCPConsole (dodwan.console (), console_port);
		
		System.out.println ("Instantiation of Fishwan on "+SystemEnvironment.host+".");
		Fishwan fishwan = new Fishwan (dodwan);
		console.getConsole().addSubConsole ("f", "[f]ishwan", fishwan.console ());
		
		dodwan.doWait ();
		
		if (!force)
			SimpleLock.unlock ();
	}
}
