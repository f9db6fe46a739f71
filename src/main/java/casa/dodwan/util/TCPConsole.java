package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves a root console on a TCP port (none when the port is negative). Each client line is a
 * command; a client may also send one line and close at once.
 */
public class TCPConsole implements Runnable
{
	private Console console_;

	private ServerSocket server_ = null;

	public TCPConsole(String key, String description, Console console, int port)
	{
		// A new root console whose only sub-console is the given one, under key.
		this(new Console(), port);
		console_.addSubConsole(key, description, console);
	}

	public TCPConsole(Console console, int port)
	{
		console_ = console;
		// A negative port gives no server and no thread; getConsole() still works.
		if (port < 0)
			return;
		try {
			server_ = new ServerSocket(port);
			Thread thread = new Thread(this, "TCPConsole");
			// Daemon threads, so the console keeps no process alive.
			thread.setDaemon(true);
			thread.start();
		}
		catch (Exception e) {
			Logger.log("console", "cannot listen on port " + port + ": " + e);
		}
	}

	public Console getConsole()
	{
		return console_;
	}

	public void run()
	{
		// server_ is set here, since the thread starts only after it is created.
		while (!server_.isClosed()) {
			try {
				final Socket socket = server_.accept();
				Thread thread = new Thread("TCPConsole client") {
					public void run()
					{
						try {
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
							// Returns on "quit" or when the client closes its side, so a client
							// sending one line and closing gets that line run.
							console_.interact(in, new PrintStream(socket.getOutputStream(), true, "UTF-8"));
							socket.close();
						}
						catch (Exception e) {
							Logger.log("console", e.toString());
						}
					}
				};
				thread.setDaemon(true);
				thread.start();
			}
			catch (Exception e) {
				// A failed accept is logged and the loop goes on while the server is open.
				Logger.log("console", e.toString());
			}
		}
	}
}
