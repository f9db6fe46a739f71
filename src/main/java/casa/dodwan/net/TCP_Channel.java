/*
 * Runs one TCP link to a peer on its own thread. Most constructors connect at once, while one
 * wraps an already accepted socket, and each starts a beacon sender. run() opens the streams and
 * swaps a cookie and host name in handshake(). It then registers the peer with the ChannelManager
 * and loops, turning each received bundle into a Message for manager.process. Any receive error
 * calls close(), which suspends the beacon, closes the socket and reports peerLost and
 * channelClosed. write() is refused until the handshake has set isOpen_.
 */
package casa.dodwan.net;

import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SystemEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class TCP_Channel extends Thread implements Channel {

	/**
	 * Both ends send this value first, and each one checks that the peer sent the same value.
	 */
	public static short COOKIE = 13579;

	private Socket socket_ = null;
	private InetSocketAddress localSocketAddr_;
	private InetSocketAddress remoteSocketAddr_;
	private int timeout_;
	private MessageBufferizer out_bufferizer_ = new MessageBufferizer();
	private MessageBufferizer in_bufferizer_ = new MessageBufferizer();
	private OutputStream out_ = null;
	private InputStream in_ = null;
	private long period_ = 0;
	private BeaconSender sender_ = null;
	private boolean isOpen_ = false;
	private String peerId_ = null;
	private Set<String> peers_ = new HashSet<String>();
	private ChannelManager manager_;

	public TCP_Channel(String raddr, int rport, int timeout, ChannelManager manager) throws Exception {
		manager_ = manager;
		init(null, new InetSocketAddress(raddr, rport), timeout);
	}

	public TCP_Channel(InetSocketAddress rSocketAddr, int timeout, ChannelManager manager)
			throws Exception {
		manager_ = manager;
		init(null, rSocketAddr, timeout);
	}

	public TCP_Channel(InetSocketAddress lSocketAddr, InetSocketAddress rSocketAddr,
			int timeout, ChannelManager manager) throws Exception {
		manager_ = manager;
		init(lSocketAddr, rSocketAddr, timeout);
	}

	/**
	 * For a socket returned by accept; timeout_ stays 0, so toString shows timeout=0.
	 */
	public TCP_Channel(Socket socket, ChannelManager manager) {
		localSocketAddr_ = (InetSocketAddress)socket.getLocalSocketAddress();
		remoteSocketAddr_ = (InetSocketAddress)socket.getRemoteSocketAddress();
		Logger.log("tcp_chan", "accept " + this);
		socket_ = socket;
		manager_ = manager;
		// The period 15 is multiplied by 1000, so BeaconSender receives 15000.
		period_ = 15;
		sender_ = new BeaconSender(this, period_ * 1000);
		sender_.enable();
	}

	/**
	 * -ra and -rp are outside any try, so if either is missing the failure leaves the constructor.
	 * The optional ones keep null, port 0 and a 2000 timeout.
	 */
	public TCP_Channel(String[] args, ChannelManager manager) throws Exception {
		manager_ = manager;
		int timeout = 2000;
		String raddr = ArgumentParsing.searchString("-ra", args);
		int rport = ArgumentParsing.searchInt("-rp", args);
		String laddr = null;
		int lport = 0;

		try {
			laddr = ArgumentParsing.searchString("-la", args);
		} catch (ArgumentNotFoundException exc) {
		}
		try {
			lport = ArgumentParsing.searchInt("-lp", args);
		} catch (ArgumentNotFoundException exc) {
		}
		try {
			timeout = ArgumentParsing.searchInt("-to", args);
		} catch (ArgumentNotFoundException exc) {
		}

		// With "-lp 5000" and no -la, the socket binds port 5000 on the wildcard address. With
		// neither, it is not bound before connect, and the system picks the local end.
		InetSocketAddress lSockAddr = null;

		// Without a local address, bind the local port on the wildcard address
		if (laddr != null)
			lSockAddr = new InetSocketAddress(laddr, lport);
		else if (lport > 0)
			lSockAddr = new InetSocketAddress(lport);

		init(lSockAddr, new InetSocketAddress(raddr, rport), timeout);
	}

	static public String getSyntax() {
		return "<-ra remoteAddr> <-rp remotePort> [-la localAddr] |-lp localPort] [-to timeout]";
	}

	private void init(InetSocketAddress lSocketAddr, InetSocketAddress rSocketAddr,
			int timeout) throws Exception {
		this.localSocketAddr_ = lSocketAddr;
		this.remoteSocketAddr_ = rSocketAddr;
		this.timeout_ = timeout;
		period_ = 15;
		Logger.log("tcp_chan", "connect " + this);
		openConnection();
		sender_ = new BeaconSender(this, period_ * 1000);
		sender_.enable();
	}

	/**
	 * Needs socket_ to be set, which init and the accepting constructor do.
	 */
	public InetSocketAddress localAddress() {
		return (InetSocketAddress)socket_.getLocalSocketAddress();
	}

	public InetSocketAddress remoteAddress() {
		return (InetSocketAddress)socket_.getRemoteSocketAddress();
	}

	public Set<String> getPeers() {
		return peers_;
	}

	public void run() {
		byte buf[];
		Message msg;

		// Fallback when no socket exists: one connection attempt is made, and a failure ends the
		// thread without reporting to the manager.
		if (socket_ == null) {
			try {
				openConnection();
			} catch (Exception oex) {
				return;
			}
			if (socket_ == null)
				return;
		}
		try {
			out_ = socket_.getOutputStream();
			in_ = socket_.getInputStream();
			handshake();
			// peerId_ is only set when the peer's cookie matched, so a failed handshake closes
			// here.
			if (peerId_ != null) {
				peers_.add(peerId_);
				isOpen_ = true;
				if (manager_ != null)
					manager_.peerDiscovered(peerId_, this);
			} else {
				close();
				return;
			}

			// Ends only by an exception, such as end of stream in receiveBytes or a closed socket.
			while (true) {
				buf = Stream_IO.receiveBundle(in_);
				Logger.log("tcp_chan", "< [" + buf.length + "] via " + this);
				msg = in_bufferizer_.fromBuffer(buf);
				if (manager_ != null)
					manager_.process(msg);
			}
		} catch (Exception ex) {
			// Only logged if the handshake had succeeded, so failed handshakes close quietly.
			if (isOpen_)
				Logger.log("tcp_chan", "rcv_failure on " + this);
			close();
		}
	}

	/**
	 * Thread.start throws if called a second time.
	 */
	public void open() {
		Logger.log("tcp_chan", "open " + this);
		start();
	}

	private void openConnection() throws Exception {
		try {
			socket_ = new Socket();
			if (localSocketAddr_ != null)
				socket_.bind(localSocketAddr_);
			socket_.connect(remoteSocketAddr_, timeout_);
			// After connect, the real bound address replaces a null or wildcard local address, so
			// toString shows the actual local port.
			InetSocketAddress localSocketAddr = (InetSocketAddress)socket_.getLocalSocketAddress();
			localSocketAddr_ = new InetSocketAddress(localSocketAddr.getAddress(), localSocketAddr.getPort());
			Logger.log("tcp_chan", "open " + this);
		} catch (Exception ex) {
			Logger.log("tcp_chan", "open failed (" + ex + ")");
			throw ex;
		}
	}

	/**
	 * Sends the cookie raw, then the host name as a bundle. It then expects the same from the
	 * peer: a 2-byte cookie, and if it matches, the peer's host name bundle. If the cookie
	 * differs, peerId_ stays null.
	 */
	private void handshake() throws Exception {
		byte buf[] = new byte[2];
		DataBufferizer.writeShort(COOKIE, buf, 0);
		Stream_IO.sendBytes(out_, buf);
		String str = SystemEnvironment.host;
		buf = new byte[str.length() + 2];
		DataBufferizer.writeString(str, buf, 0);
		Stream_IO.sendBundle(out_, buf);
		buf = Stream_IO.receiveBytes(in_, 2);
		short ok = DataBufferizer.readShort(buf, 0);
		if (ok == COOKIE) {
			buf = Stream_IO.receiveBundle(in_);
			peerId_ = DataBufferizer.readString(buf, 0);
			Logger.log("tcp_chan", "handshake ok (peer=" + peerId_ + ")");
		} else {
			Logger.log("tcp_chan", "warning: handshake failed");
		}
	}

	/**
	 * Marks an open channel closed. A channel that was never open and whose socket is already
	 * closed returns at once, so a second call does nothing. peerLost receives peerId_, which is
	 * null when the handshake failed.
	 */
	public void close() {
		if (isOpen_) {
			Logger.log("tcp_chan", "close " + this);
			isOpen_ = false;
		} else if (socket_.isClosed()) {
			// Already closed; a channel whose handshake failed was never open, but still holds
			// its socket and beacon sender
			return;
		}
		if (sender_ != null)
			sender_.suspend();
		try {
			if (!socket_.isClosed())
				socket_.close();
		} catch (Exception cex) {
		}
		if (manager_ != null) {
			manager_.peerLost(peerId_);
			manager_.channelClosed(this);
		}
	}

	public boolean isOpen() {
		return isOpen_;
	}

	public void write(final Message msg) {
		if (!isOpen_) {
			Logger.log("tcp_chan", "warning: channel closed");
			return;
		}
		try {
			// The lock stops concurrent callers from using out_bufferizer_ at the same time. The
			// bytes themselves are written on the StreamSender thread started here.
			synchronized (this) {
				final byte buf[] = out_bufferizer_.toBuffer(msg);
				Logger.log("tcp_chan", "> [" + buf.length + "] rcv=" + peerId_ + " via " + this);
				StreamSender sender = new StreamSender(out_, buf);
				sender.start();
			}
		} catch (Exception ex) {
			Logger.log("tcp_chan", "warning: tx failed (" + this + ")");
		}
	}

	public String toString() {
		return "TCP_Channel(" + "local=" + DataFormatting.toString(localSocketAddr_)
				+ "," + "remote=" + DataFormatting.toString(remoteSocketAddr_) + ","
				+ "timeout=" + timeout_ + ")";
	}
}
