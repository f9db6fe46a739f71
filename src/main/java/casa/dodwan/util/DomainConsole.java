/*
 * Text console for a domain that keeps named subscription patterns and passes t and g commands to
 * the transmission and gossiping consoles. Each added pattern is parsed into a Descriptor, stored
 * under its id and added to the gossiping service's local profile. Removing a pattern by id takes
 * it out of both places. Commands are picked by their first letter, and anything not recognised
 * goes to the inherited Console handling.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple console for controlling various communication services provided by a domain.
 */
public class DomainConsole extends Console
{
	/**
	 * Maps ids chosen by the user to the descriptors added to the local profile, so remove can
	 * pass back the same object.
	 */
	private Map<String, Descriptor> patterns_ = new HashMap<String, Descriptor>();

	public Domain domain_;

	public DomainConsole(String prompt, Domain domain)
	{
		domain_ = domain;
		prompt_ = prompt;

		addSubConsole("t", "[t]ransmission", domain_.transmissionService.console());
		addSubConsole("g", "[g]ossiping", domain_.gossipingService.console());
	}

	public DomainConsole(Domain domain)
	{
		this("domain%", domain);
	}

	public void addPattern(String[] command, PrintStream ps)
	{
		String patternId = null, patternString = null;

		try
		{
			patternId     = ArgumentParsing.searchString("-k", command);
			patternString = ArgumentParsing.searchString("-desc", command);
		}
		catch (ArgumentNotFoundException e)
		{
			// A missing -k or -desc ends the command before anything is added.
			Command.missingArgument(e);
			return;
		}
		catch (ArgumentParsingException e)
		{
			Command.parsingException(e);
			return;
		}
		catch (Exception e)
		{
			ps.println(e);
		}

		Descriptor descriptor = Descriptor.fromAttributes(patternString);

		patterns_.put(patternId, descriptor);

		domain_.gossipingService.addToLocalProfile(descriptor);
	}

	public void removePattern(String[] command, PrintStream ps)
	{
		String patternId = null;

		try
		{
			patternId = ArgumentParsing.searchString("-k", command);
		}
		catch (ArgumentNotFoundException e)
		{
			Command.missingArgument(e);
			return;
		}
		catch (ArgumentParsingException e)
		{
			Command.parsingException(e);
			return;
		}
		catch (Exception e)
		{
			ps.println(e);
		}

		Descriptor descriptor = patterns_.get(patternId);

		if (descriptor == null)
		{
			ps.println("Unknown pattern");
		}
		else
		{
			patterns_.remove(patternId);

			domain_.gossipingService.removeFromLocalProfile(descriptor);
		}
	}

	public void listPatterns(String[] command, PrintStream ps)
	{
		// The list command takes no arguments; any extra word prints help instead.
		if (command.length != 1)
		{
			help("  ", ps);
		}
		else
		{
			// Ids are padded or cut to ten columns so the table lines up.
			ps.println(DataFormatting.toString("Id", 10) + "\tPattern");

			for (String patternId : patterns_.keySet())
				ps.println(DataFormatting.toString(patternId, 10) + "\t" + patterns_.get(patternId));

			ps.println();
		}
	}

	@Override
	public void help(String prefix, PrintStream ps)
	{
		ps.println(prefix + "[a]dd [-k id] [-desc desc_string]\n" +
				prefix + "[l]ist\n" +
				prefix + "[r]emove [-k id]");

		subHelp(prefix, ps);
	}

	@Override
	public void processCommand(String[] command, BufferedReader br, PrintStream ps)
	{
		if (command.length < 1)
		{
			help("  ", ps);
		}
		else
		{
			// Matching is by prefix, so "a", "add" and "abc" all add a pattern; "h" is tested only
			// after a, l and r.
			if (command[0].startsWith("a"))
			{
				addPattern(command, ps);
			}
			else if (command[0].startsWith("l"))
			{
				listPatterns(command, ps);
			}
			else if (command[0].startsWith("r"))
			{
				removePattern(command, ps);
			}
			else if (command[0].startsWith("h"))
			{
				ps.println("Pub/Sub Service: Command Set\n");
				help("  ", ps);
			}
			else
			{
				super.processCommand(command, br, ps);
			}
		}
	}
}
