/*
 * Listens on a local port and turns each accepted connection into a TCP_Channel. Each one is
 * registered with the manager and started on its own thread. The server carries no messages
 * itself, so write does nothing and getPeers returns null. The accept loop runs on the server's
 * thread from open() until close() closes the ServerSocket, which makes accept throw and ends the
 * loop.
 */
package casa.dodwan.net;

import casa.dodwan.message.Message;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

public class TCP_Server extends Thread implements Channel {

	private ChannelManager manager_;
	private int port_;
	private ServerSocket socket_;
	private boolean isOpen_ = false;

	public TCP_Server(int lport, ChannelManager manager) throws Exception {
		init(lport, manager);
	}

	/**
	 * Without -lp the port stays 0, so ServerSocket picks a free port, which getPort then reports.
	 */
	public TCP_Server(String[] args, ChannelManager manager) throws Exception {
		int lport = 0;
		try {
			lport = ArgumentParsing.searchInt("-lp", args);
		} catch (ArgumentNotFoundException exc) {
		}
		init(lport, manager);
	}

	static public String getSyntax() {
		return "[-lp localPort]";
	}

	/**
	 * Binds at construction, so a port already in use throws from the constructor.
	 */
	public void init(int port, ChannelManager manager) throws Exception {
		port_ = port;
		manager_ = manager;
		socket_ = new ServerSocket(port_);
		Logger.log("tcp_server", "init " + this);
	}

	public int getPort() {
		return socket_.getLocalPort();
	}

	public void open() {
		// The check avoids a second Thread.start, which would throw.
		if (!isOpen_)
			start();
		isOpen_ = true;
	}

	public void close() {
		Logger.log("tcp_server", "close " + this);

		try {
			socket_.close();
		} catch (Exception cex) {
		}
		isOpen_ = false;
	}

	public boolean isOpen() {
		return isOpen_;
	}

	@Override
	public Set<String> getPeers() {
		return null;
	}

	public void write(final Message msg) {
	}

	/**
	 * Any exception in an iteration, not only a closed socket, ends the loop and stops accepting.
	 */
	public void run() {
		TCP_Channel channel;
		while (!socket_.isClosed()) {
			try {
				Socket socket = socket_.accept();
				Logger.log("tcp_server", "cx_accept (channel=" + socket + ")");
				channel = new TCP_Channel(socket, manager_);
				if (manager_ != null)
					manager_.addChannel(channel);
				// Started directly, so the channel's run performs the handshake before it carries
				// messages.
				channel.start();
			} catch (Exception ex) {
				Logger.log("tcp_server", "socket closed");
				break;
			}
		}
	}

	public String toString() {
		String str;
		if (socket_ != null && !socket_.isClosed()) {
			str = "TCP_Server(" + "local=" + DataFormatting.toString(socket_.getInetAddress())
					+ ":" + socket_.getLocalPort() + ")";
		} else {
			str = "TCP_Server()";
		}
		return str;
	}

}
