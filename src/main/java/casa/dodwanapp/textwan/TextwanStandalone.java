package casa.dodwanapp.textwan;

import casa.dodwan.run.Dodwan;
import casa.dodwan.util.TCPConsole;

public class TextwanStandalone implements Runnable {

	private Textwan textService_;
	private boolean closed = false;

	public TextwanStandalone(Dodwan dodwan, final TCPConsole console) {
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


}
