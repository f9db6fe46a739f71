/*
 * Sends messages to a multicast group or a unicast address and receives on the same datagram
 * socket. Its own thread, run, reads datagrams: data goes to the manager, hellos refresh peers_,
 * and a bye drops the peer. A BeaconSender sends the hellos every period, and a timer task drops
 * peers that have been silent too long. peers_ and links_ are shared between the receiving thread,
 * the timer and close, so both are concurrent maps. open creates the TCP server before the beacons
 * resume, so hellos can carry its address; close says bye before it closes the socket.
 */
package casa.dodwan.net;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Timer;
import casa.dodwan.util.TimerTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Datagram channel towards a multicast group (direct mode) or a hub (unicast). Peers are found
 * by their hellos and forgotten on bye or after three silent periods. With useTcp, the hello
 * carries the address of a local TCP server ("_tcp"), and the peer with the lower id connects,
 * so that data to a peer goes over TCP once the handshake is done.
 */
public class UDP_Channel extends Thread implements Channel {

	private InetSocket<Message> socket_;
	private InetSocketAddress remoteSocketAddr_;
	private long period_;
	private boolean useTcp_;
	private TCP_Server server_ = null;
	private BeaconSender sender_;
	private TimerTask task_ = null;
	private boolean isOpen_ = false;
	private String localHost_ = SystemEnvironment.host;
	/**
	 * Peer id mapped to the time, in milliseconds, that its last hello was heard.
	 */
	private Map<String,Long> peers_ = new ConcurrentHashMap<String,Long>();
	/**
	 * TCP channels this side opened, keyed by peer id.
	 */
	private Map<String,TCP_Channel> links_ = new ConcurrentHashMap<String,TCP_Channel>();
	private ChannelManager manager_;

	public UDP_Channel(InetSocketAddress local, InetSocketAddress remote, InetAddress iface,
			long period, boolean useTcp, ChannelManager manager) throws Exception {
		init(local, remote, iface, period, useTcp, manager);
	}

	public UDP_Channel(String[] args, ChannelManager manager) throws Exception {
		// -ra and -rp are required: if either is missing, the ArgumentNotFoundException leaves the
		// constructor.
		String raddr = ArgumentParsing.searchString("-ra", args);
		int rport = ArgumentParsing.searchInt("-rp", args);
		String laddr = null;
		int lport = 0;
		InetAddress iface = null;
		// Defaults: a 15-second period, with TCP links on.
		long period = 15;
		boolean useTcp = true;

		try {
			laddr = ArgumentParsing.searchString("-la", args);
		} catch (ArgumentNotFoundException exc) {
		}
		try {
			lport = ArgumentParsing.searchInt("-lp", args);
		} catch (ArgumentNotFoundException exc) {
		}
		try {
			iface = InetAddress.getByName(ArgumentParsing.searchString("-if", args));
		} catch (ArgumentNotFoundException exc) {
		}
		try {
			period = ArgumentParsing.searchLong("-p", args);
		} catch (ArgumentNotFoundException exc) {
		}
		try {
			useTcp = ArgumentParsing.searchBoolean("-tcp", args);
		} catch (ArgumentNotFoundException exc) {
		}

		// Without -la, the socket binds the wildcard address at lport, and an lport of 0 takes any
		// free port.
		InetSocketAddress lSockAddr = (laddr != null ? new InetSocketAddress(laddr, lport)
				: new InetSocketAddress(lport));
		init(lSockAddr, new InetSocketAddress(raddr, rport), iface, period, useTcp, manager);
	}

	static public String getSyntax() {
		return "<-ra remoteAddr> <-rp remotePort> [-la localAddr] [-lp localPort] [-if ifaceAddr] [-p period] [-tcp true|false]";
	}

	private void init(InetSocketAddress local, InetSocketAddress remote, InetAddress iface,
			long period, boolean useTcp, ChannelManager manager) throws Exception {
		remoteSocketAddr_ = remote;
		// The period is given in seconds and stored in milliseconds.
		period_ = period * 1000;
		useTcp_ = useTcp;
		manager_ = manager;
		if (remote.getAddress().isMulticastAddress()) {
			// Bound to the group port whatever the local port: the group's datagrams go there
			socket_ = new MulticastInetSocket<Message>(new InetSocketAddress(remote.getPort()),
					remote.getAddress(), iface, new MessageBufferizer());
			if (iface != null)
				socket_.echoAddress = new InetSocketAddress(iface, remote.getPort());
		} else {
			socket_ = new InetSocket<Message>(local, new MessageBufferizer());
		}
		// The sender is created here, but beacons start only when open resumes it.
		sender_ = new BeaconSender(this, period_);
		Logger.log("udp_chan", "init " + this);
	}

	public Set<String> getPeers() {
		return peers_.keySet();
	}

	public void open() {
		Logger.log("udp_chan", "open " + this);
		if (useTcp_) {
			try {
				// Port 0 lets the system choose; the actual port is what goes into the hello. If
				// this fails, server_ stays null and receive never opens TCP links.
				server_ = new TCP_Server(0, manager_);
				server_.open();
				InetSocketAddress tcp = new InetSocketAddress(
						socket_.localSocketAddress().getAddress(), server_.getPort());
				sender_.setAttribute("_tcp", DataFormatting.toString(tcp));
			} catch (Exception ex) {
				Logger.log("udp_chan", "warning: no tcp server (" + ex + ")");
			}
		}
		isOpen_ = true;
		// A Thread can be started only once, so each instance can be opened only once.
		start();
		sender_.resume();
		task_ = new TimerTask() {
			public void run() {
				// With the default 15 s period, a peer silent for more than 45000 ms is lost. The
				// check runs once per period, after a first delay of one period.
				long limit = System.currentTimeMillis() - 3 * period_;
				for (Map.Entry<String,Long> e : peers_.entrySet())
					if (e.getValue() < limit)
						lose(e.getKey());
			}
		};
		Timer.getInstance().schedule(task_, period_, period_);
	}

	public void run() {
		while (isOpen_) {
			try {
				// read blocks; close sets isOpen_ false first, so a read that fails because the
				// socket closed is neither logged nor retried.
				receive(socket_.read());
			} catch (Exception ex) {
				if (isOpen_)
					Logger.log("udp_chan", "warning: rcv failure on " + this + " (" + ex + ")");
			}
		}
	}

	private void receive(Message msg) {
		Descriptor d = msg.getDescriptor();
		String sdr = d.getAttribute("_sdr");
		String btype = d.getAttribute("_btype");
		// Datagrams this host sent, for example group echoes, are ignored.
		if (localHost_.equals(sdr))
			return;
		// A message with no beacon type is data and goes to the manager.
		if (btype == null) {
			manager_.process(msg);
		} else if (btype.equals("bye")) {
			Logger.log("udp_chan", "< bye sdr=" + sdr);
			lose(sdr);
		} else {
			// put returns null only for a new peer, which then gets an announce. For a known peer,
			// it just refreshes the time the expiry task checks.
			if (peers_.put(sdr, System.currentTimeMillis()) == null)
				sender_.sendAnnounce(sdr);
			// A peer reached through another open channel (TCP) stays there, even one whose
			// handshake ends while this hello is handled
			synchronized (manager_) {
				Channel c = manager_.getChannelForPeer(sdr);
				if (c != null && c != this && c.isOpen()) {
					manager_.peerConfirmed(sdr);
					return;
				}
				manager_.peerDiscovered(sdr, this);
			}
			String tcp = d.getAttribute("_tcp");
			// One TCP link to a peer at a time: a hello heard while it connects opens no other
			TCP_Channel link = links_.get(sdr);
			// Only the side with the lower id connects. Between "a" and "b", "a" opens the link
			// and "b" waits to accept it, so a pair never gets two links.
			if (server_ != null && tcp != null && localHost_.compareTo(sdr) < 0 && (link == null || !link.isAlive())) {
				InetSocketAddress addr = DataFormatting.toInetSocketAddress(tcp);
				// A wildcard address in the hello is replaced by the address the hello came from.
				if (addr.getAddress().isAnyLocalAddress())
					addr = new InetSocketAddress(socket_.lastRcvAddress().getAddress(), addr.getPort());
				try {
					TCP_Channel channel = new TCP_Channel(addr, 2000, manager_);
					// The channel is registered with the manager before it is opened.
					manager_.addChannel(channel);
					channel.open();
					links_.put(sdr, channel);
				} catch (Exception ex) {
					Logger.log("udp_chan", "warning: no tcp channel to " + sdr);
				}
			}
		}
	}

	/**
	 * Forgets a peer, with the TCP channel it may be reached through.
	 */
	private void lose(String id) {
		peers_.remove(id);
		// Closes the peer's other channel, such as its TCP link, but never this one.
		Channel c = manager_.getChannelForPeer(id);
		if (c != null && c != this)
			c.close();
		manager_.peerLost(id);
	}

	public void close() {
		if (!isOpen_)
			return;
		Logger.log("udp_chan", "close " + this);
		// Cleared first so that run stops and the coming socket failure goes unlogged.
		isOpen_ = false;
		// Says bye while the socket is still open
		sender_.suspend();
		// The expiry task is cancelled before peers are dropped, so the two do not drop the same
		// peers.
		task_.cancel();
		if (server_ != null)
			server_.close();
		// lose removes entries while this loop runs, which the concurrent map allows.
		for (String id : peers_.keySet())
			lose(id);
		try {
			socket_.close();
		} catch (Exception cex) {
		}
		// The manager is told only after every peer is dropped and the socket is closed.
		manager_.channelClosed(this);
	}

	public boolean isOpen() {
		return isOpen_;
	}

	/**
	 * Synchronized so that sends from several threads go through the socket one at a time.
	 */
	synchronized public void write(Message msg) {
		try {
			socket_.write(remoteSocketAddr_, msg);
		} catch (Exception ex) {
			Logger.log("udp_chan", "warning: tx failed (" + this + ", " + ex + ")");
		}
	}

	public String toString() {
		// Prints "null" for the local address if there is no socket yet.
		return "UDP_Channel(" + "local=" + (socket_ == null ? "null" : DataFormatting.toString(socket_.localSocketAddress()))
				+ "," + "remote=" + DataFormatting.toString(remoteSocketAddr_) + ")";
	}
}
