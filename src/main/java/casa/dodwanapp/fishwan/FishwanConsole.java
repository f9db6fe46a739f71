package casa.dodwanapp.fishwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.Date;

/**
 * Provides commands for developers to easily manage the pubsub service through
 * the file sharing application.
 * 
 * @see casa.dodwan.pubsub.PubSubService
 * 
 */

public class FishwanConsole extends Console {
    public Fishwan fishwanService_;
    /**
     * 1000*60*60*24 ms is 86,400,000, one day, and fits in an int product; used when publish gets
     * no -l option.
     */
    private long defaultLifetime_= 1000*60*60*24;
    
    public FishwanConsole(Fishwan fishwanService_) {
        super();
        this.fishwanService_ = fishwanService_;
        prompt_ = "filesharing% ";
    }

    public FishwanConsole(String prompt_, Fishwan fishwanService_) {
        super();
        this.fishwanService_ = fishwanService_;
        this.prompt_ = prompt_;
    }

    /**
     * Sets the application's verbosity level. 0 disables verbose messages,
     * higher levels enable them. Negative levels are ignored.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanVerbosity(String t[], PrintStream out) {
        if (t.length < 2) {
            help("  ", out);
        } else {
            // Stays -1 when parsing fails, so an unreadable level changes nothing; a negative
            // level is ignored the same way.
            int verbosity = -1;
            try {
                verbosity = Integer.parseInt(t[1]);
            } catch (Exception e2) {
                out.println("Could not parse verbosity level");
            }
            if (verbosity >= 0) {
                fishwanService_.setVerbosity(verbosity);
            }
        }
    }

    /**
     * Enables the application.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanEnable(String t[], PrintStream out) {
        // t includes the command word, so these commands accept no further argument.
        if (t.length != 1) {
            help("  ", out);
        } else {
            fishwanService_.enable();
        }
    }

    /**
     * Disables the application.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanDisable(String t[], PrintStream out) {
        if (t.length != 1) {
            help("  ", out);
        } else {
            fishwanService_.disable();
        }
    }

    /**
     * Suspends the application.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanSuspend(String t[], PrintStream out) {
        if (t.length != 1) {
            help("  ", out);
        } else {
            fishwanService_.suspend();
        }
    }

    /**
     * Resumes the application.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanResume(String t[], PrintStream out) {
        if (t.length != 1) {
            help("  ", out);
        } else {
            fishwanService_.resume();
        }
    }

    /**
     * Lookout command; only checks its arguments.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanLookout(String t[], PrintStream out) {
        if (t.length != 1) {
            help("  ", out);
        }
    }

    /**
     * Subscribes by key, with an optional path and executable.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanSubscribe(String t[], PrintStream out) {
        try {
            // -k and -d are required: a missing one goes to Command.missingArgument and nothing is
            // subscribed. -p and -e are optional and stay null when absent.
            String key = ArgumentParsing.searchString("-k", t);
            String attributes = ArgumentParsing.searchString("-d", t);
            String path = null;
            try {
                path = ArgumentParsing.searchString("-p", t);
            } catch (ArgumentNotFoundException e) {
            }
            String executable = null;
            try {
                executable = ArgumentParsing.searchString("-e", t);
            } catch (ArgumentNotFoundException e) {
            }

            Descriptor d = Descriptor.fromAttributes(attributes);

            // key is the bare key; Fishwan adds SUBSCRIPTION_PREFIX itself.
            fishwanService_.subscribe(key, d, path, executable);
        } catch (ArgumentNotFoundException e) {
            Command.missingArgument(e);
        } catch (ArgumentParsingException e) {
            Command.parsingException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the subscription by key.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanRemoveSubscription(String t[], PrintStream out) {
        out.println("Remove subscription(s) ");
        // Every argument after the command word is a bare key; with none, only the header is
        // printed. Each key is reported done whether or not a subscription existed.
        for (int i = 1; i < t.length; i++) {
            String key = t[i];
            fishwanService_.remove(key);
            out.println("  " + key + ": done");
        }
        out.println();
    }

    /**
     * Lists all current subscriptions by key. You can use ShowSubscriptions to
     * view the subscription attributes and receiving actions
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanListSubscriptions(String t[], PrintStream out) {
        if (t.length != 1) {
            help("  ", out);
        } else {
            out.println("Subscription keys");
            out.println(DataFormatting.toString(fishwanService_.getKeys(), " "));
        }
    }

    /**
     * Prints a MessageReceiver.
     * 
     * @param m
     *            a message receiver
     * @param out
     *            a stream to write to
     */
    private void showReceiver(MessageReceiver m, PrintStream out) {
        if (m == null) {
            out.println("No such subscription");
        } else {
            out.println("  Pattern:   " + m.getPattern());
            out.println("  Processor: " + m.getProcessor());
        }
    }

    /**
     * Indicates what pattern and processor is associated with a
     * subscription or all subscriptions.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanShowSubscriptions(String t[], PrintStream out) {
        out.println("show subscription(s)");
        // With no argument every key from getKeys is shown; otherwise each argument must be a full
        // pubsub key with its prefix, as getKeys prints it, or "No such subscription" is shown.
        if (t.length == 1) {
            for (String key : fishwanService_.getKeys()) {
                showReceiver(fishwanService_.getReceiver(key), out);
            }
        } else {
            for (int i = 1; i < t.length; i++) {
                showReceiver(fishwanService_.getReceiver(t[i]), out);
            }
        }
    }

    /**
     * Publishes a file with a descriptor and an optional lifetime.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanPublish(String t[], PrintStream out) {
    	// The deadline is relative to the moment of the command: the lifetime is added to the
    	// current time in milliseconds, one day ahead by default.
    	long lifetime= defaultLifetime_;
        try {
            String attributes = ArgumentParsing.searchString("-d", t);
            String filePath = ArgumentParsing.searchString("-f", t);
            Descriptor d = Descriptor.fromAttributes(attributes);
            try {
				lifetime= ArgumentParsing.search_hh_mm_ss("-l", t);
			} catch(ArgumentNotFoundException e1) { }
            // Set before publishing because the reception history writes the deadline in its last
            // column.
            d.setDeadline(new Date(lifetime+ System.currentTimeMillis()));
            fishwanService_.publish(d, filePath);
        } catch (ArgumentNotFoundException e) {
            Command.missingArgument(e);
        } catch (ArgumentParsingException e) {
            Command.parsingException(e);
        } catch (Exception e) {
            out.println(e);
        }
    }

    /**
     * Shows the current status of the file sharing service.
     * 
     * @param t
     *            the command arguments
     * @param out
     *            a stream to write to
     * 
     * @cmdcategory Main
     */
    public void fishwanStatus(String t[], PrintStream out) {
        if (t.length != 1) {
            help("  ", out);
        } else {
            out.println(fishwanService_);
            out.println();
        }
    }

    /**
     * Suspends the file sharing service.
     * 
     * @cmdcategory Main
     */
    public void suspend(String t[], PrintStream out) {
        // Unlike the fishwan commands, t here excludes the command word, so no argument at all is
        // accepted; for source, t[0] is the command file.
        if (t.length != 0) {
            help("  ", out);
        } else {
            fishwanService_.suspend();
        }
    }

    /**
     * Resume to process subscriptions.
     * 
     * @cmdcategory Main
     */
    public void resume(String t[], PrintStream out) {
        if (t.length != 0) {
            help("  ", out);
        } else {
            fishwanService_.resume();
        }
    }

    public void source(String t[], PrintStream out) {
        if (t.length != 1) {
            help("  ", out);
        } else {
            parseCommandFile(t[0], out);
        }
    }

    /**
     * This method processes commands for this Fishwan application.
     * 
     * @param t
     *            an array of command arguments
     * @param in
     *            an optional input stream (if needed) for reading user input if
     *            additional arguments are required later in processing
     * @param out
     *            a stream to print output to during processing
     */

    public void processCommand(String t[], BufferedReader in, PrintStream out) {
        // An empty command line only shows help.
        if (t.length < 1) {
            help("  ", out);
        } else {
            // Commands match by prefix, tested in this order, so any word beginning with "d"
            // disables and any beginning with "e" enables. "sub", "sus", "sh", "st", "rem" and
            // "res" need enough letters to tell them apart, and a new command must not begin with
            // a prefix tested earlier.
            if (t[0].startsWith("d")) {
                fishwanDisable(t, out);
            } else if (t[0].startsWith("e")) {
                fishwanEnable(t, out);
            } else if (t[0].startsWith("h")) {
                out.println("Fishwan: Command Set\n");
                help("  ", out);
            } else if (t[0].startsWith("k")) {
                fishwanListSubscriptions(t, out);
            } else if (t[0].startsWith("sub")) {
                fishwanSubscribe(t, out);
            } else if (t[0].startsWith("p")) {
                fishwanPublish(t, out);
            } else if (t[0].startsWith("rem")) {
                fishwanRemoveSubscription(t, out);
            } else if (t[0].startsWith("res")) {
                fishwanResume(t, out);
            } else if (t[0].startsWith("sh")) {
                fishwanShowSubscriptions(t, out);
            } else if (t[0].startsWith("st")) {
                fishwanStatus(t, out);
            } else if (t[0].startsWith("sus")) {
                fishwanSuspend(t, out);
            } else if (t[0].startsWith("v")) {
                fishwanVerbosity(t, out);
            } else {
                out.println("Unknown command");
                help("  ", out);
            }
        }
    }

    public void help(String str, PrintStream out) {
        out.println(str + "[e]nable / [d]isable" + "\n" + str
                + "[sus]pend / [res]ume" + "\n" + str + "[st]atus" + "\n" + str
                + "[v]erbosity <level>" + "\n" + str
                + "[set] <-t hh:mm:ss>" + "\n" + str
                + "[p]ublish [-d desc] [-l hh:mm:ss] [-f file]" + "\n" + str
                + "[sub]scribe [-k key] [-d desc] [-p path] <-e executable>"
                + "\n" + str + "[k]eys" + "\n" + str
                + "[sh]owSubscriptions <key>+" + "\n" + str
                + "[rem]oveSubscription <key>+" + "\n" + str
                + "[loa]d <-flush> [file|dir]");
    }

    public static void exit(int code) {
        Command.exit(code);
    }
}
