/*
 * Runs a text console over the publish/subscribe service: one word's prefix chooses whether to add
 * or remove subscriptions, list them, or publish a file. add and publish read their options with
 * ArgumentParsing. A missing or malformed option is reported through Command and ends the command
 * without calling the service. Every effect goes through pubSubService_, so the console itself
 * keeps only that reference and the prompt.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Processor;
import casa.dodwan.util.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;

public class PubSubServiceConsole extends Console {
  /**
   * This console delegates every command to pubSubService_.
   */
  public PubSubService pubSubService_;

  public PubSubServiceConsole (final PubSubService service) {
    pubSubService_ = service;
    // The prompt string is the field inherited from Console.
    prompt_ = "pubsub% ";
  }

  /**
   * The processor is a MessageForwarder (-a host:port), a MessageSaver (-s dir) or a MessagePiper
   * (-p command, which takes the rest of the line); with none of them the subscription only relays.
   */
  public void add (final String[] arguments,
                   final PrintStream out) {
    String desc = null;
    String key = null;
    // Stays null when none of -a, -s or -p is given, which makes the subscription relay-only.
    Processor<Descriptor> processor = null;
    try {
      // -k and -desc are both required; if either is missing, the command is reported and no
      // subscription is added.
      key = ArgumentParsing.searchString("-k", arguments);
      desc = ArgumentParsing.searchString("-desc", arguments);
      // The options are checked in order -a, -s, -p, and the first one found wins: "-s dir -p cmd"
      // makes a MessageSaver.
      if (ArgumentParsing.searchIndex("-a", arguments) != -1) {
        processor = new MessageForwarder(DataFormatting.toInetSocketAddress(ArgumentParsing.searchString("-a", arguments)), pubSubService_);
      } else if (ArgumentParsing.searchIndex("-s", arguments) != -1) {
        processor = new MessageSaver(new File(ArgumentParsing.searchString("-s", arguments)), pubSubService_);
      } else if (ArgumentParsing.searchIndex("-p", arguments) != -1) {
        // The words after -p are joined with single spaces into one command string.
        processor = new MessagePiper(DataFormatting.toString(ArgumentParsing.searchStringArray("-p", arguments), " "), pubSubService_);
      }
    } catch (ArgumentNotFoundException e) {
      Command.missingArgument(e);
      return;
    } catch (ArgumentParsingException e) {
      Command.parsingException(e);
      return;
    } catch (Exception e) {
      out.println (e);
      return;
    }
    // Reached only when every option parsed, with processor possibly still null.
    pubSubService_.addSubscription(key, Descriptor.fromAttributes(desc), processor);
  }

  public void help (final String prefix, final PrintStream out) {
    out.println (prefix + "[a]dd <-k key> <-desc desc_string> [-a host:port | -s dir | -p command...]\n"
                 + prefix + "[rem]ove [keys...]\n"
                 + prefix + "[k]eys\n"
                 + prefix + "[p]ublish <-desc desc_string> <-f file> [-l hh:mm:ss]");
  }

  public void processCommand (final String[] arguments,
                              final BufferedReader in,
                              final PrintStream out) {
    // An empty command line prints the command list.
    if (arguments.length < 1) {
      help ("  ", out);
    } else if (arguments[0].startsWith("a")) {
      add (arguments, out);
    } else if (arguments[0].startsWith("rem")) {
      remove (arguments, out);
    } else if (arguments[0].startsWith("h")) {
      out.println ("Pub/Sub Service: Command Set\n");
      help ("  ", out);
    } else if (arguments[0].startsWith("k")) {
      keys (arguments, out);
    } else if (arguments[0].startsWith("p")) {
      publish (arguments, out);
    } else {
      out.println ("Unknown command");
      help ("  ", out);
    }
  }

  public void remove (final String[] arguments,
                      final PrintStream out) {
    // With no keys after the command, it prints help and removes nothing.
    if (arguments.length == 1) {
      help ("  ", out);
    } else {
      // Each key after the command is removed in turn.
      for (int i = 1; i < arguments.length; i++) {
        pubSubService_.removeSubscription(arguments[i]);
      }
    }
  }

  public void keys (final String[] arguments,
                    final PrintStream out) {
    for (String key : pubSubService_.getKeys()) {
      MessageReceiver receiver = pubSubService_.getReceiver(key);
      // A relay-only subscription prints "null" as its processor.
      out.println (key + "\t" + receiver.getPattern() + "\t" + receiver.getProcessor());
    }
  }

  /**
   * Publishes a file; "src" (this host) and "file" (its name) are set for MessageSaver and
   * run/MessageReceiver, which name the saved file after them.
   */
  public void publish (final String[] arguments,
                       final PrintStream out) {
    Descriptor desc = null;
    File file = null;
    try {
      // -desc and -f are required; -l is optional and sets a lifetime in hh:mm:ss.
      desc = Descriptor.fromAttributes(ArgumentParsing.searchString("-desc", arguments));
      file = new File(ArgumentParsing.searchString("-f", arguments));
      if (ArgumentParsing.searchIndex("-l", arguments) != -1) {
        desc.setLifetime(ArgumentParsing.search_hh_mm_ss("-l", arguments));
      }
      // These are set after -desc is parsed, so they replace any "src" or "file" given there.
      desc.setAttribute("src", SystemEnvironment.host);
      desc.setAttribute("file", file.getName());
      pubSubService_.publish(desc, file);
      // The id is read after publishing, so an id the service assigned is the one printed.
      out.println (desc.getDocumentId());
    } catch (ArgumentNotFoundException e) {
      Command.missingArgument(e);
    } catch (ArgumentParsingException e) {
      Command.parsingException(e);
    } catch (Exception e) {
      out.println (e);
    }
  }
}
