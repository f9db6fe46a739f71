/*
 * Runs the transmission console's commands, each picked by a prefix of its first word, on the
 * service's channel manager: add builds and opens a channel, channels and peers list the manager's
 * state, remove drops channels by id, and suspend, resume and status act on the service itself.
 * Any exception a command throws is printed to the writer instead of being passed up.
 */
package casa.dodwan.transmission;

import casa.dodwan.net.Channel;
import casa.dodwan.net.ChannelManager;
import casa.dodwan.net.TCP_Channel;
import casa.dodwan.net.TCP_Server;
import casa.dodwan.net.UDP_Channel;
import casa.dodwan.util.Console;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Transmission Service Console application
 */
public class TransmissionServiceConsole extends Console {

	public TransmissionService transmissionService_;

	public TransmissionServiceConsole(TransmissionService transmissionService) {
		transmissionService_ = transmissionService;
		prompt_ = "transmission% ";
	}

	public void add(String commandSet[], PrintStream writer) throws Exception {
		if (commandSet.length < 2) {
			help("  ", writer);
			return;
		}
		ChannelManager manager = transmissionService_.channelManager;
		// The words after the channel kind are its arguments: for "add tcp h 9000" the constructor
		// gets ["h", "9000"], and for "add tcp" an empty array.
		String args[] = Arrays.copyOfRange(commandSet, 2, commandSet.length);
		Channel channel;
		if (commandSet[1].equals("server")) {
			channel = new TCP_Server(args, manager);
		} else if (commandSet[1].equals("tcp")) {
			channel = new TCP_Channel(args, manager);
		} else if (commandSet[1].equals("udp")) {
			channel = new UDP_Channel(args, manager);
		} else {
			help("  ", writer);
			return;
		}
		// The channel is registered with the manager before it is opened, and its id is asked of
		// the manager only after registration.
		manager.addChannel(channel);
		channel.open();
		writer.println(manager.getChannelId(channel) + "=" + channel);
	}

	public void channels(String commandSet[], PrintStream writer) {
		Map<String,Channel> channels;
		// The map is copied under the manager's lock so that printing runs without holding it.
		synchronized (transmissionService_.channelManager) {
			channels = new HashMap<String,Channel>(transmissionService_.channelManager.getChannels());
		}
		for (String name : channels.keySet())
			writer.println("  " + name + "=" + channels.get(name));
	}

	public void peers(String commandSet[], PrintStream writer) {
		ChannelManager manager = transmissionService_.channelManager;
		// The lock is held across the whole listing, so each peer's channel is looked up against
		// the same set being iterated.
		synchronized (manager) {
			for (String id : manager.getPeers())
				writer.println("  " + id + " via " + manager.getChannelForPeer(id));
		}
	}

	public void remove(String commandSet[], PrintStream writer) {
		if (commandSet.length < 2) {
			help("  ", writer);
		} else {
			// Each word after the command is a channel id, removed in order, as in "rem c1 c2".
			for (int i = 1; i < commandSet.length; i++)
				transmissionService_.channelManager.removeChannel(commandSet[i]);
		}
	}

	@Override
	public void help(String prefix, PrintStream writer) {
		writer.println(prefix + "[a]dd server " + TCP_Server.getSyntax() + "\n"
				+ prefix + "[a]dd tcp " + TCP_Channel.getSyntax() + "\n"
				+ prefix + "[a]dd udp " + UDP_Channel.getSyntax() + "\n"
				+ prefix + "[rem]ove <channel>+\n"
				+ prefix + "[c]hannels\n"
				+ prefix + "[p]eers\n"
				+ prefix + "[su]spend / [res]ume\n"
				+ prefix + "[st]atus");
	}

	@Override
	public void processCommand(String commandSet[], BufferedReader in, PrintStream writer) {
		// "rem" is tested before "res"
		try {
			if (commandSet.length < 1) {
				help("  ", writer);
			} else if (commandSet[0].startsWith("a")) {
				add(commandSet, writer);
			} else if (commandSet[0].startsWith("c")) {
				channels(commandSet, writer);
			} else if (commandSet[0].startsWith("h")) {
				help("  ", writer);
			} else if (commandSet[0].startsWith("p")) {
				peers(commandSet, writer);
			} else if (commandSet[0].startsWith("rem")) {
				remove(commandSet, writer);
			} else if (commandSet[0].startsWith("res")) {
				transmissionService_.resume();
			} else if (commandSet[0].startsWith("st")) {
				writer.println(transmissionService_);
			} else if (commandSet[0].startsWith("su")) {
				transmissionService_.suspend();
			} else {
				writer.println("Unknown command");
				help("  ", writer);
			}
		} catch (Exception e) {
			writer.println(e);
		}
	}
}
