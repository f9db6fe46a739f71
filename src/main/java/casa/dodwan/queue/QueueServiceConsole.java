/*
 * Interprets text commands for a QueueService: processCommand picks a handler from the leading
 * characters of the first word and hands it the whole argument array, command word included, so
 * handlers count that word in their length checks. Each handler prints help when the word count is
 * wrong and otherwise calls the service or one of its queues, writing to the given stream.
 * Messages are taken synchronously with get or watched in the background with monitor.
 */
package casa.dodwan.queue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.Iterator;

public class QueueServiceConsole extends Console {
  public QueueService	queueService_;

  public QueueServiceConsole (final QueueService service) {
    queueService_ = service;
    prompt_ = "queue% ";
  }

  /**
   * Same as the one-argument form but with a caller-chosen prompt instead of "queue% ".
   */
  public QueueServiceConsole (final String prompt, final QueueService service) {
    queueService_ = service;
    prompt_ = prompt;
  }

  /**
   * Expects options as in "add -k news -desc <attributes>"; a missing option or parse error is
   * reported and nothing is added, while other exceptions are only printed.
   */
  public void add (final String[] arguments,
                   final PrintStream out) {
    String desc = null;
    String key = null;
    try {
      key = ArgumentParsing.searchString("-k", arguments);
      desc = ArgumentParsing.searchString("-desc", arguments);
    } catch (ArgumentNotFoundException e) {
      Command.missingArgument(e);
      return;
    } catch (ArgumentParsingException e) {
      Command.parsingException(e);
      return;
    } catch (Exception e) {
      out.println (e);
    }

    // Checked here so the user sees a message on this stream; addQueue alone would print to
    // standard output and return null.
    if (queueService_.getQueue(key) != null) {
      out.println ("Sorry: a message queue with id '" + key + "' already exists");
      return;
    }

    // The attribute string becomes the descriptor pattern given to the new subscription.
    Descriptor pattern = Descriptor.fromAttributes(desc);
    queueService_.addQueue(key, pattern);
  }

  public void disable(String[] arguments,
                      PrintStream out) {
    // The command word must stand alone; any extra word shows help instead.
    if (arguments.length != 1) {
      help ("  ", out);
    } else {
      queueService_.disable();
    }
  }

  public void enable(String[]arguments,
                     PrintStream out) {
    if (arguments.length != 1) {
      help ("  ", out);
    } else {
      queueService_.enable();
    }
  }

  public void help (final String prefix, final PrintStream out) {
    out.println (prefix + "[e]nable / [d]isable\n"
                 + prefix + "[su]spend / [res]ume\n"
                 + prefix + "[st]atus\n"
                 + prefix + "[v]erbosity <level>\n"
                 + prefix + "[a]dd [-k key] <-desc desc_string>\n"
                 + prefix + "[rem]ove [keys...]>\n"
                 + prefix + "[g]et key\n"
                 + prefix + "[m]onitor key timeout\n"
                 + prefix + "[k]eys\n"
                 + prefix + "[sh]ow <key>+");
  }

  /**
   * The first matching prefix wins, so "a", "d", "e", "g", "h", "k", "m" and "v" alone select a
   * command while "r" and "s" need more letters: "st" runs status, "su" runs suspend, but "s" is
   * unknown.
   */
  public void processCommand (final String[] arguments,
                              final BufferedReader in,
                              final PrintStream out) {
    if (arguments.length < 1) {
      help ("  ", out);
    } else if (arguments[0].startsWith("a")) {
      add (arguments, out);
    } else if (arguments[0].startsWith("rem")) {
      remove (arguments, out);
    } else if (arguments[0].startsWith("d")) {
      disable (arguments, out);
    } else if (arguments[0].startsWith("e")) {
      enable (arguments, out);
    } else if (arguments[0].startsWith("g")) {
      get (arguments, out);
    } else if (arguments[0].startsWith("h")) {
      out.println ("Pub/Sub Service: Command Set\n");
      help ("  ", out);
    } else if (arguments[0].startsWith("k")) {
      keys (arguments, out);
    } else if (arguments[0].startsWith("m")) {
      monitor (arguments, out);
    } else if (arguments[0].startsWith("res")) {
      resume (arguments, out);
    } else if (arguments[0].startsWith("sh")) {
      show(arguments, out);
    } else if (arguments[0].startsWith("st")) {
      status (arguments, out);
    } else if (arguments[0].startsWith("su")) {
      suspend (arguments, out);
    } else if (arguments[0].startsWith("v")) {
      verbosity (arguments, out);
    } else {
      out.println ("Unknown command");
      help ("  ", out);
    }
  }

  public void remove (final String[] arguments,
                      final PrintStream out) {
    // Every word after the command is a queue key; "remove q1 q2" removes both, and removeQueue
    // reports unknown keys.
    if (arguments.length == 1) {
      help ("  ", out);
    } else {
      out.println ("remove");
      for (int i = 1; i < arguments.length; i++) {
        out.println ("  " + arguments[i]);
        queueService_.removeQueue(arguments[i]);
      }
    }
  }

  public void resume (final String[]arguments,
                      final PrintStream out) {
    if (arguments.length != 1) {
      help ("  ", out);
    } else {
      queueService_.resume();
    }
  }

  public void keys(final String[] arguments,
                   final PrintStream out) {
    if (arguments.length != 1) {
      help ("  ", out);
    } else {
      out.println("\nMessage queues:\n");
      out.println(DataFormatting.toString(queueService_.getKeys(), "\n"));
    }
  }

  public void get (final String[] arguments,
               final PrintStream out) {
    if (arguments.length != 2) {
      help ("  ", out);
    } else {
      String queueName = arguments[1];
      MessageQueue queue = queueService_.getQueue(queueName);
      if (queue == null) {
        out.println("Sorry: this queue does not exist");
      } else {
        // get() waits without timeout while the queue is empty, so the console blocks until a
        // message is put; the taken message's data is deleted from the queue. The empty message
        // appears only if the wait ends with nothing queued.
        Message msg = queue.get();
        if (msg == null) {
          out.println("Sorry: this queue is empty");
        } else {
          out.println("Descriptor: " + msg.getDescriptor());
          out.println();
          out.println("Payload:");
          // The payload bytes are decoded with the platform default charset.
          out.println(new String(msg.getPayload()));
        }
      }
    }
  }

  public void monitor (final String[] arguments,
                       final PrintStream out) {
    // Usage is "monitor <queue> <timeout>", the timeout in milliseconds passed unchanged to
    // MessageQueue.get: -1 waits indefinitely and 0 returns at once when empty.
    if (arguments.length != 3) {
      help ("  ", out);
    } else {
      String queueName = arguments[1];
      long timeout = Long.parseLong(arguments[2]);
      MessageQueue queue = queueService_.getQueue(queueName);
      if (queue == null) {
        out.println("Sorry: this queue does not exist");
      } else {
        // Each call starts another consumer thread whose loop has no exit, so it keeps taking
        // messages for the life of the process.
        QueueConsumer queueConsumer= new QueueConsumer (queue, timeout);
        queueConsumer.start ();
      }
    }
  }

  /**
   * nbMsgs counts stored descriptors, so it includes messages taken with MessageQueue.get(String)
   * but not yet deleted.
   */
  private void showQueue(String key,
                         PrintStream out) {
    out.println("  key:     " + key);
    MessageQueue queue = queueService_.getQueue(key);
    if (queue == null) {
      out.println("  unknown...");
    } else {
      out.println("  pattern: " + queueService_.getPattern(key));
      out.println("  nbMsgs:  " + queue.nbMessages());
    }
  }

  public void show(final String[] arguments,
                   final PrintStream out) {
    if (arguments.length < 1) {
      help ("  ", out);
    } else {
      out.println ("show subscription(s)");
      // With no key after the command every registered queue is shown; otherwise only the named
      // ones, unknown keys printing "unknown...".
      if (arguments.length == 1) {
        Iterator<String> iterator = queueService_.getKeys().iterator();
        while (iterator.hasNext() == true) {
          String key = iterator.next();
          showQueue(key, out);
        }
      } else {
        for (int i = 1; i < arguments.length; i++) {
          showQueue(arguments[i], out);
        }
      }
    }
  }

  public void source (final String[] arguments,
                      final PrintStream out) {
      if (arguments.length != 1) {
        help ("  ", out);
      } else {
        parseCommandFile(arguments[0], out);
      }
  }

  public void status (final String[] arguments,
                      final PrintStream out) {
    if (arguments.length != 1) {
      help ("  ", out);
    } else {
      out.println(queueService_);
    }
  }

  public void suspend (final String[] arguments,
                       final PrintStream out) {
    if (arguments.length != 1) {
      help ("  ", out);
    } else {
      queueService_.suspend();
    }
  }

  public void verbosity (final String[] arguments,
                         final PrintStream out) {
    if (arguments.length != 2) {
      help ("  ", out);
    } else {
      // The -1 default makes a parse failure skip setVerbosity; negative levels are skipped the
      // same way.
      int level = -1;
      try {
        level = Integer.parseInt(arguments[1]);
      } catch (Exception e) {
        out.println("Could not parse verbosity level");
      }
      if (level >= 0) {
        queueService_.setVerbosity(level);
      }
    }
  }
}
