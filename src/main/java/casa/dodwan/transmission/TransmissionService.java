package casa.dodwan.transmission;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.net.Channel;
import casa.dodwan.net.ChannelManager;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;
import casa.dodwan.util.SystemEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Carries messages between this node and its neighbours over the channels of its channel
 * manager, which reports peers to the environment. Created suspended: received messages reach
 * the dispatcher only while resumed. A message sent carries its sender ("_sdr") and, when sent to
 * one neighbour, its receiver ("_rcv").
 */
public class TransmissionService extends Service implements Processor<Message> {

	public Dispatcher<Message> dispatcher = new Dispatcher<Message>();
	public ChannelManager channelManager;

	private Environment environment_;
	private Console console_ = null;

	public TransmissionService(Environment environment) {
		environment_ = environment;
		channelManager = new ChannelManager(environment, this);
	}

	@Override
	public Console console() {
		if (console_ == null)
			console_ = new TransmissionServiceConsole(this);
		return console_;
	}

	/**
	 * The peers the channel manager still knows come back into the environment, which the
	 * caller may have cleared after suspend().
	 */
	@Override
	public void resume() {
		super.resume();
		Set<String> peers;
		synchronized (channelManager) {
			// The peers are copied under the manager's lock, so addPeer() runs without holding it.
			peers = new HashSet<String>(channelManager.getPeers());
		}
		for (String id : peers)
			environment_.addPeer(id);
	}

	/**
	 * Called by the channel manager for each message a channel receives. Beacons (of TCP
	 * channels) keep the channel manager's peers current.
	 */
	public void process(Message m) throws Exception {
		// While suspended every message is dropped, beacons too, so the manager's peers are not
		// updated then.
		if (isSuspended())
			return;
		Descriptor d = m.getDescriptor();
		// No "_btype" means a data message for the dispatcher; a "bye" beacon drops its sender,
		// any other beacon confirms it.
		String btype = d.getAttribute("_btype");
		if (btype == null)
			dispatcher.write(m);
		else if (btype.equals("bye"))
			channelManager.peerLost(d.getAttribute("_sdr"));
		else
			channelManager.peerConfirmed(d.getAttribute("_sdr"));
	}

	/**
	 * Sends a message to all neighbours, once on each channel they are reached through.
	 */
	public void send(Message m) {
		// A set, so a channel that reaches several peers writes the message once.
		Set<Channel> channels = new HashSet<Channel>();
		synchronized (channelManager) {
			for (String id : channelManager.getPeers())
				channels.add(channelManager.getChannelForPeer(id));
		}
		m.getDescriptor().setAttribute("_sdr", SystemEnvironment.host);
		// A message last sent to one peer would still name it as receiver.
		m.getDescriptor().removeAttribute("_rcv");
		for (Channel c : channels)
			c.write(m);
	}

	/**
	 * Sends a message to one neighbour, on the channel it is reached through.
	 */
	public void send(Message m, String peer) {
		Channel c = channelManager.getChannelForPeer(peer);
		// An unknown peer is logged and the message dropped; nothing is thrown.
		if (c == null) {
			Logger.log("transmission", "warning: unknown peer " + peer);
			return;
		}
		m.getDescriptor().setAttribute("_sdr", SystemEnvironment.host);
		m.getDescriptor().setAttribute("_rcv", peer);
		c.write(m);
	}

	public String toString() {
		return "TransmissionService\n isEnabled: " + isEnabled() + "\n isSuspended: " + isSuspended();
	}
}
