/*
 * Starts a standalone node. main handles -h and -f and takes a single-instance lock unless -f is
 * given. It then builds Dodwan, a TCP console on the configured port, the contacts service, and a
 * Preswan service registered as sub-console "p". It blocks in doWait and releases the lock
 * afterwards. The constructor enables Preswan right after registering its console.
 */
package casa.dodwanapp.preswan;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.Command;
import casa.dodwan.util.SimpleLock;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TCPConsole;
import casa.dodwanapp.contacts.ContactsService;

public class PreswanStandalone {

    // Attributes
    private Preswan preswan;

    // Constructors
    public PreswanStandalone(Dodwan dodwan, TCPConsole console) throws Exception {

        System.out.println("Instantiation of Preswan on " + SystemEnvironment.host + ".");

        // Instantiations:
        preswan = new Preswan(dodwan);

        // Add preswan to console register
        console.getConsole().addSubConsole("p", "[p]reswan", preswan.console());

        // Go on !
        preswan.enable();
    }

    // Accessors
    public Preswan getService() {
        return preswan;
    }

    public static void exit(int e) {
        // Prints the syntax line before exiting, so both -h and a failed lock show usage.
        help();
        Command.exit(e);
    } // end of exit()

    public static void help() {
        System.out.println("\nSyntax: preswanStandAlone [-h] [-f]  -Dkey=value ...");
    }

    public static void main(String args[]) throws Exception {
        boolean no_lock = false;

        // searchIndex returns -1 when the option is absent. -h exits with status 0 before any lock
        // is tried or any service is created.
        if (ArgumentParsing.searchIndex("-h", args) != -1)
            exit(0);
        if (ArgumentParsing.searchIndex("-f", args) != -1)
            no_lock = true;

        // With -f the lock is neither tried here nor released at the end. Without -f, a failed
        // tryLock exits with status 1.
        if ((!no_lock) && (!SimpleLock.tryLock())) {
            System.out
                    .println("Hmmm! Another DoDWAN instance seems to be running already.");
            System.out.println("Use option -f  if you really want another one.");
            exit(1);
        }

        System.out.println("Instantiation of Dodwan on " + SystemEnvironment.host + ".");
                
        // Instantiations:
        Dodwan dodwan = new Dodwan();
        
        // Console set-up:
        int console_port = DodwanEnvironment.getInstance().console_port;
        TCPConsole consoleTCP = new TCPConsole("d", "[d]odwan", dodwan.console(), console_port);
        // Both services attach to the same TCP console, and neither object is kept in a variable.
        new ContactsService(dodwan, consoleTCP);
        new PreswanStandalone(dodwan, consoleTCP);

        // Go on!
        dodwan.doWait();

        // Runs only after doWait returns, and only when the lock was taken.
        if (!no_lock)
            SimpleLock.unlock();

    } // end of main()
}
