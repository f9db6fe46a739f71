/*
 * Runs a Dodwan node with the contacts and textwan services as a standalone program. main handles
 * -h and -f, takes a single-instance lock unless -f is given, then creates the node and a TCP
 * console. It starts the contacts service before textwan and blocks in doWait. The textwan service
 * is enabled, resumed and attached to the console as sub-console "t". A shutdown hook calls
 * close(), which suspends and disables the service only once.
 */
package casa.dodwanapp.textwan;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.Command;
import casa.dodwan.util.SimpleLock;
import casa.dodwan.util.TCPConsole;
import casa.dodwanapp.contacts.ContactsService;

public class TextwanStandalone implements Runnable {

	private Textwan textService_;
	private boolean closed = false;

	public TextwanStandalone(Dodwan dodwan, final TCPConsole console) {
		// startService prints any exception instead of rethrowing it, so the shutdown hook is
		// still registered after a failed start.
		startService(dodwan, console);
		Runtime.getRuntime().addShutdownHook(new Thread(this));
	}

	private void startService(Dodwan dodwan, TCPConsole console) {
		try {
			System.out.println("\nStarting textwan service...");
			textService_ = new Textwan(dodwan);
			textService_.enable();
			textService_.resume();
			if (console != null) {
				console.getConsole().addSubConsole("t", "[t]extwan", textService_.console());
			}
		}  
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The synchronized check of closed keeps the shutdown hook and an explicit call from shutting
	 * the service down twice.
	 */
	public synchronized void close() {
		if (!closed) {
			closed = true;
			System.out.println("\nShutting down textwan service...");
			textService_.suspend();
			textService_.disable();
		}
	}

	public Textwan getService() { return textService_; }

	public void run() {
		close();
	}

	public static void main(String[] args) throws Exception {
		boolean force = ArgumentParsing.searchIndex("-f", args) != -1;

		if (ArgumentParsing.searchIndex("-h", args) != -1) {
			System.out.println("\nSyntax: textwanStandAlone [-h] [-f]  -Dkey=value ...");
			Command.exit(0);
		}
		if (!force && !SimpleLock.tryLock()) {
			System.out.println("Hmmm! Another DoDWAN instance seems to be running already.");
			System.out.println("Use option -f  if you really want another one.");
			Command.exit(1);
		}
		Dodwan dodwan = new Dodwan();
		TCPConsole console = new TCPConsole("d", "[d]odwan", dodwan.console(), DodwanEnvironment.getInstance().console_port);
		// Contacts starts before textwan because Textwan.enable() needs a ContactsEnvironment
		// instance before it can subscribe.
		new ContactsService(dodwan, console);
		new TextwanStandalone(dodwan, console);

		dodwan.doWait();
		// The lock is released only when it was taken, that is, when -f was not given.
		if (!force)
			SimpleLock.unlock();
	}


}
