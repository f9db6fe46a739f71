/*
 * Extends the base console with one command that prints every alias the crypto service singleton
 * reports, one per line; any other command falls through to the base console.
 */
package casa.dodwan.crypto;

import casa.dodwan.util.Console;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * Administrative console for reading the alias list in the cipher.
 * 
 */
public class CryptoConsole
	extends Console
{
	private CryptoService service = CryptoService.getInstance();

	public CryptoConsole()
	{
		super();
	}

	@Override
	public void help(String indent, PrintStream out)
	{
		out.println(indent + "[li]st aliases\n" + indent + "[quit]\n");
	}

	@Override
	public void processCommand(String[] args, BufferedReader in, PrintStream out)
	{
		// Any word starting with "li" matches, so "li", "list" and "lie" all list aliases.
		if (args[0].startsWith("li")) listAlias(args, out);
		else super.processCommand(args, in, out);
	}

	private void listAlias(String[] args, PrintStream out)
	{
		// "list" followed by any extra argument prints help instead.
		if (args.length != 1) help("", out);
		else
		{
			try
			{
				for (String alias : service.aliases())
					out.println(alias);
			}
			catch (Exception e)
			{
				// Only the exception class name reaches the console; the stack trace goes to
				// standard error.
				out.println("Error: " + e.getClass().getName());
				e.printStackTrace();
			}
		}
	}
}
