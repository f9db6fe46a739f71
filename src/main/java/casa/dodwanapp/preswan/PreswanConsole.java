/*
 * Parses console command lines for the Preswan service. processCommand picks a handler from the
 * prefix of the first word. Each handler checks the argument count, prints help when it is wrong,
 * and otherwise forwards to the Preswan instance given at construction. The status handler prints
 * one row per user known on each known host, marking present users with '*', and then the
 * present-user, present-group and known-group sets. All output goes to the PrintStream passed in.
 */
package casa.dodwanapp.preswan;

import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwanapp.contacts.ContactsUtils;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Set;

/**
 * Interprets and executes preswan-related command lines from the console.
 * 
 */
public class PreswanConsole extends Console {

    /**
     * Shared by every handler and set by both constructors; the handlers call it without a null
     * check.
     */
    public Preswan preswanService_ = null;

    // Constructors
    public PreswanConsole(Preswan ps) {
        preswanService_ = ps;
        prompt_ = "preswan% ";
    }

    public PreswanConsole(String p, Preswan ps) {
        preswanService_ = ps;
        prompt_ = p;
    }

    // Methods
    public void preswanVerbosity(String[] tab, PrintStream out) {
        if (tab.length < 2) {
            help("  ", out);
        } else {
            // -1 is a sentinel. It stays when parsing fails, and the >= 0 test then skips the
            // call, so "v abc" and "v -3" both leave verbosity unchanged. Only "v abc" prints the
            // parse message.
            int debugLevel = -1;
            try {
                debugLevel = Integer.parseInt(tab[1]);
            } catch (Exception e) {
                out.println("Could not parse verbosity level");
            }
            if (debugLevel >= 0)
                preswanService_.setVerbosity(debugLevel);
        }
    }

    public void preswanEnable(String[] tab, PrintStream out) {
        // Enable, disable, suspend and resume take no arguments: "e" alone calls enable, while "e
        // now" prints help instead.
        if (tab.length != 1) {
            help("  ", out);
        } else {
            preswanService_.enable();
        }
    }

    public void preswanDisable(String[] tab, PrintStream out) {
        if (tab.length != 1) {
            help("  ", out);
        } else {
            preswanService_.disable();
        }
    }

    public void preswanSuspend(String[] tab, PrintStream out) {
        if (tab.length != 1) {
            help("  ", out);
        } else {
            preswanService_.suspend();
        }
    }

    public void preswanResume(String[] tab, PrintStream out) {
        if (tab.length != 1) {
            help("  ", out);
        } else {
            preswanService_.resume();
        }
    }

    public void preswanStatus(String[] tab, PrintStream out) {
        if (tab.length != 1) {
            help("  ", out);
        } else {

            out.println("\nKnown hosts (those with a '*' are current neighbors)");

            Collection<String> present_users = preswanService_.getPresentUsers();
            Set<String> present_groups = preswanService_.getPresentGroups();
            Set<String> groups = preswanService_.getGroupIds();

            // Walks every host id and then every user id known on that host, printing one row per
            // host/user pair with that pair's group ids.
            for (String host_id_str : preswanService_.getHostIds()) {
                for (String uid_str : preswanService_.getUserIds(host_id_str)) {
                    Set<String> gids = preswanService_.getGroupIds(host_id_str, uid_str);
                    // Present users are listed by full name (uid@host).
                    boolean isHere = present_users.contains(ContactsUtils.makeFullName(uid_str, host_id_str));
                    out.println((isHere? "* ":"  ")+"id="+host_id_str + "\tuid="+uid_str+"\tgids="+gids);
                }
            }
            out.println("\nPresent users : " + present_users);
            out.println("Present groups: " + present_groups);
                
            out.println("Known groups:   " + groups);
        }

    } // end of preswanStatus()

    public void processCommand(String[] tab, BufferedReader in, PrintStream out) {
        // Prefixes are tested with startsWith in this order, so "st" is tried before "sus":
        // "status" reaches preswanStatus and "suspend" reaches preswanSuspend. Any word starting
        // with "d", such as "debug", disables. A word like "sx" matches no branch and prints
        // "Unknown command".
        if (tab.length < 1) {
            help("  ", out);
        } else if (tab[0].startsWith("d"))
            preswanDisable(tab, out);

        else if (tab[0].startsWith("e"))
            preswanEnable(tab, out);

        else if (tab[0].startsWith("st"))
            preswanStatus(tab, out);

        else if (tab[0].startsWith("sus"))
            preswanSuspend(tab, out);

        else if (tab[0].startsWith("res"))
            preswanResume(tab, out);

        else if (tab[0].startsWith("h")) {
            out.println("Preswan: Command Set\n");
            help("  ", out);
        } else if (tab[0].startsWith("v"))
            preswanVerbosity(tab, out);

        else {
            out.println("Unknown command");
            help("  ", out);
        }

    } // end of processCommand


    public void help(String pad, PrintStream out) {

        // pad starts every line, so the same text can be indented when printed under another
        // console.
        out.println(pad + "[e]nable / [d]isable\n" + pad + "[sus]pend / [res]ume\n" + pad + "[st]atus\n"
                + pad + "[v]erbosity <level>\n"

                + pad + "[a]ddClient <address> <port>\n" + pad
                + "[r]emoveClient <address> <port>\n"

        );
    } // end of help()


    public static void exit(int e) {

        // Hands the status code straight to Command.exit.
        Command.exit(e);

    } // end of exit()

}
