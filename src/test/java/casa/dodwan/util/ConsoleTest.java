/*
 * Checks how a console tree sends commands to its sub-consoles. tree builds a root with "d"
 * (holding a nested "ps") and "p", each leaf a Recorder that stores the words it gets, without the
 * routing keys. The tests cover routing by first word, the help text for an unknown command,
 * entering a sub-console and reading lines until quit, and a TCP console that keeps serving after
 * one command throws.
 */
package casa.dodwan.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConsoleTest
{
	static class Recorder extends Console
	{
		List<String> commands = new ArrayList<String>();

		@Override
		public void processCommand(String[] command, BufferedReader in, PrintStream out)
		{
			// "boom" throws, so the TCP test can check that a failing command does not stop the
			// console that runs it.
			if (command[0].equals("boom"))
				throw new IllegalStateException("boom");
			commands.add(String.join(" ", command));
		}
	}

	private Console tree(Recorder ps, Recorder p)
	{
		Console dodwan = new Console();
		// The nested "ps" lies under "d", so at the root "ps" is not a key of its own.
		dodwan.addSubConsole("ps", "[ps]", ps);
		Console root = new Console();
		root.addSubConsole("d", "[d]odwan", dodwan);
		root.addSubConsole("p", "[p]reswan", p);
		return root;
	}

	@Test
	public void commandGoesToSubConsoleByPrefixWithoutItsKey()
	{
		Recorder ps = new Recorder(), p = new Recorder();
		Console root = tree(ps, p);
		PrintStream out = new PrintStream(new ByteArrayOutputStream());
		// "do" reaches the d console, which passes "ps" on, and the ps recorder then gets only
		// "add -k K".
		root.processCommand("do ps add -k K".split(" "), null, out);
		// At the root, "ps" goes to the p console, which gets only "st".
		root.processCommand("ps st".split(" "), null, out);
		assertEquals(Arrays.asList("add -k K"), ps.commands);
		assertEquals(Arrays.asList("st"), p.commands);
	}

	@Test
	public void helpListsSubConsolesAndUnknownCommandSaysSo()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Console root = tree(new Recorder(), new Recorder());
		root.processCommand(new String[] { "x" }, null, new PrintStream(bytes, true));
		assertTrue(bytes.toString().contains("Unknown command"));
		// Help lists each sub-console by its label followed by "...".
		assertTrue(bytes.toString().contains("[d]odwan ..."));
	}

	@Test
	public void keyAloneEntersSubConsoleUntilQuit()
	{
		Recorder ps = new Recorder(), p = new Recorder();
		Console root = tree(ps, p);
		// The empty line is skipped and "quit" leaves, so only "st" and "k" are recorded.
		BufferedReader in = new BufferedReader(new StringReader("st\n\nk\nquit\n"));
		root.processCommand(new String[] { "p" }, in, new PrintStream(new ByteArrayOutputStream()));
		assertEquals(Arrays.asList("st", "k"), p.commands);
	}

	@Test(timeout = 10000)
	public void tcpConsoleRunsOneLineOfAClientThatClosesAtOnce() throws Exception
	{
		Recorder ps = new Recorder();
		Console dodwan = new Console();
		dodwan.addSubConsole("ps", "[ps]", ps);
		int port;
		// The probe is closed before the port is passed on, so the TCP console can listen on it.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		new TCPConsole("d", "[d]odwan", dodwan, port);
		// Each client writes one line and closes at once, and the first line throws inside the
		// recorder.
		for (String line : new String[] { "do ps boom", "do ps add -k mr_1 -desc x=y -a 127.0.0.1:4000" })
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
				s.getOutputStream().write((line + "\n").getBytes());
			}
		while (ps.commands.isEmpty())
			Thread.sleep(50);
		// The second line still arrives whole, which shows the console survived the exception.
		assertEquals("add -k mr_1 -desc x=y -a 127.0.0.1:4000", ps.commands.get(0));
	}
}
