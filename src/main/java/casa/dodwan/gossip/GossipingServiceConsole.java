/*
 * Runs a text console over the gossiping service: processCommand picks an action from the prefix
 * of the first word, then prints the neighbours, the local profile or the service's status, or
 * asks the service to send a time. The peer list and the local profile are read while holding the
 * environment's lock, and each host is printed while holding that host's own lock, so its fields
 * are read together.
 */
package casa.dodwan.gossip;

import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Gossiping Service Console application
 */
public class GossipingServiceConsole extends Console {

	public GossipingService gossipingService_;

	private Environment environment_;

	public GossipingServiceConsole(GossipingService gossipingService, Environment environment) {
		gossipingService_ = gossipingService;
		environment_ = environment;
		// The prompt string is the field inherited from Console.
		prompt_ = "gossiping% ";
	}

	/**
	 * Each neighbour with its profile, its last offer and what it already has.
	 */
	public void peers(String commandSet[], PrintStream writer) {
		List<Host> peers;
		synchronized (environment_) {
			// Copying the peers under the lock lets the loop below print, and lock each host,
			// without holding the environment's lock the whole time.
			peers = new ArrayList<Host>(environment_.getPeers());
		}
		for (Host host : peers) {
			synchronized (host) {
				writer.println("  " + host.id + " profile=" + host.profile + " offered="
						+ DataFormatting.toString(host.canProvide, ",") + " has=" + DataFormatting.toString(host.duplicates, ","));
			}
		}
	}

	@Override
	public void help(String prefix, PrintStream writer) {
		writer.println(prefix + "[pe]ers\n"
				+ prefix + "[pr]ofile\n"
				+ prefix + "[t]ime [host|ANY]\n"
				+ prefix + "[st]atus");
	}

	@Override
	public void processCommand(String commandSet[], BufferedReader in, PrintStream writer) {
		// An empty command line prints the command list.
		if (commandSet.length < 1) {
			help("  ", writer);
		} else if (commandSet[0].startsWith("h")) {
			help("  ", writer);
		} else if (commandSet[0].startsWith("pe")) {
			peers(commandSet, writer);
		} else if (commandSet[0].startsWith("pr")) {
			synchronized (environment_) {
				writer.println("  " + environment_.getLocalProfile());
			}
		} else if (commandSet[0].startsWith("st")) {
			writer.println(gossipingService_);
		} else if (commandSet[0].startsWith("t")) {
			// With no host word after the command, the time goes to "ANY"; for example "t" sends
			// to "ANY" and "t n2" sends to "n2".
			gossipingService_.sendTime(commandSet.length > 1 ? commandSet[1] : "ANY");
		} else {
			writer.println("Unknown command");
			help("  ", writer);
		}
	}
}
