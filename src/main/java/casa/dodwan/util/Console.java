package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the command tree. A command whose first word starts with the key of a sub-console
 * (the longest such key) goes to that sub-console, without its first word; the key typed alone
 * enters the sub-console until "quit".
 */
public class Console
{
	protected String prompt_ = "> ";

	/**
	 * Linked maps, so help lists the sub-consoles in the order they were added.
	 */
	private Map<String, Console> subConsoles_ = new LinkedHashMap<String, Console>();

	private Map<String, String> descriptions_ = new LinkedHashMap<String, String>();

	public synchronized void addSubConsole(String key, String description, Console console)
	{
		subConsoles_.put(key, console);
		descriptions_.put(key, description);
	}

	public synchronized void removeSubConsole(String key)
	{
		subConsoles_.remove(key);
		descriptions_.remove(key);
	}

	public void help(String prefix, PrintStream out)
	{
		out.println(prefix + "[h]elp\n" + prefix + "[quit]");
		subHelp(prefix, out);
	}

	public synchronized void subHelp(String prefix, PrintStream out)
	{
		for (String description : descriptions_.values())
			out.println(prefix + description + " ...");
	}

	public void processCommand(String[] command, BufferedReader in, PrintStream out)
	{
		String key = null;
		Console sub = null;
		// Locked only for the lookup; the sub-console runs unlocked and may itself add or remove
		// sub-consoles.
		synchronized (this) {
			// The longest matching key wins: with keys "d" and "do", "dox" goes to "do".
			for (String k : subConsoles_.keySet())
				if (command[0].startsWith(k) && (key == null || k.length() > key.length()))
					key = k;
			if (key != null)
				sub = subConsoles_.get(key);
		}
		if (sub != null) {
			// With more words the rest goes to the sub-console; alone, it prints help when there
			// is no reader (command files), else enters it.
			if (command.length > 1)
				sub.processCommand(Arrays.copyOfRange(command, 1, command.length), in, out);
			else if (in == null)
				sub.help("  ", out);
			else
				sub.interact(in, out);
		}
		else if (command[0].startsWith("h"))
			help("  ", out);
		else {
			out.println("Unknown command");
			help("  ", out);
		}
	}

	/**
	 * Reads commands from in and runs them until "quit" or the end of the input.
	 */
	public void interact(BufferedReader in, PrintStream out)
	{
		try {
			String line;
			out.print(prompt_);
			out.flush();
			while ((line = in.readLine()) != null) {
				String[] command = split(line);
				// "quit" ends only this loop, returning to the console that entered this one.
				if (command.length > 0 && command[0].equals("quit"))
					return;
				run(command, in, out);
				out.print(prompt_);
				out.flush();
			}
		}
		catch (IOException e) {
			out.println(e);
		}
	}

	/**
	 * Runs one command, printing what it throws; blank lines and comments are skipped.
	 */
	public void run(String[] command, BufferedReader in, PrintStream out)
	{
		// Lines whose first word starts with "#" are comments.
		if (command.length == 0 || command[0].startsWith("#"))
			return;
		try {
			processCommand(command, in, out);
		}
		catch (Exception e) {
			out.println(e);
		}
	}

	public static String[] split(String line)
	{
		line = line.trim();
		// A blank line gives no words rather than one empty word, which run() skips.
		return line.isEmpty() ? new String[0] : line.split("\\s+");
	}

	public void parseCommandFile(String fileName, PrintStream out)
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = reader.readLine()) != null)
				run(split(line), null, out);
		}
		catch (IOException e) {
			out.println(e);
		}
	}
}
