/*
 * A multicast version of InetSocket. It binds a MulticastSocket to the local address, enlarges its
 * receive buffer, and joins the group either on a given interface or on the default one. Each join
 * records the group and interface, so joinAgain can repeat the last join. When echoAddress is set,
 * every send first checks whether this host's own datagrams have stopped coming back. If no echo
 * has arrived for echoThreshold_ seconds and no join for joinThreshold_ seconds, it rejoins the
 * group. TTL accessors reach the socket's multicast time-to-live.
 */
package casa.dodwan.net;

import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public class MulticastInetSocket<DOCTYPE> extends InetSocket<DOCTYPE> {

    private int IPTOS_RELIABILITY = 0x04;
    private int IPTOS_THROUGHPUT = 0x08;
    private int IPTOS_LOWDELAY = 0x10;

	InetAddress mcastAddress_ = null;
	InetAddress ifAddress_ = null;

	private long lastJoin_ = 0;
	/**
	 * Both thresholds are in seconds and are multiplied by 1000 in checkLastEcho.
	 */
	private long joinThreshold_ = 60; // seconds
	private long echoThreshold_ = 90; // seconds

	public MulticastInetSocket(InetSocketAddress local,
			                   InetAddress mcast,
			                   InetAddress iface,
			                   Bufferizer<DOCTYPE> bufferizer) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("MulticastInetSocket(" + local + ", " + mcast + ", " + iface + ", " + bufferizer + ")");
		// Both clocks start at construction, so no rejoin can happen during the first 90 seconds.
		lastJoin_ = lastEcho = System.currentTimeMillis();
		init(local, mcast, iface, bufferizer);
	}

	public InetAddress getInterface() throws Exception {
		return ((MulticastSocket) socket_).getInterface();
	}

	public NetworkInterface getNetworkInterface() throws Exception {
		return ((MulticastSocket) socket_).getNetworkInterface();
	}

	public void init(InetSocketAddress local, InetAddress mcast, InetAddress iface, Bufferizer<DOCTYPE> bufferizer) throws Exception {
		// Set up multicast socket
		bufferizer_ = bufferizer;
		localSocketAddress_ = local;
		mcastAddress_ = mcast;
		ifAddress_ = iface;

		// A missing interface is only logged here; the two-argument join later logs again and
		// skips joining.
		if ( ifAddress_ != null )
			if ( NetworkInterface.getByInetAddress(ifAddress_) == null ) {
				Logger.log("socket", "warning: interface " + ifAddress_ + " does not exist");
			}

		socket_ = new MulticastSocket(localSocketAddress_);

        // Adjust buffer size
        ((MulticastSocket) socket_).setReceiveBufferSize(5242880);

        Logger.log("socket", "local=" + localSocketAddress_);
		Logger.log("socket", "mcast=" + mcastAddress_);
		if ( ifAddress_ != null )
			Logger.log("socket", "iface=" + ifAddress_);

		Logger.log("socket", "cookie=" + cookie_ + ",rcvBufferSize=" + socket_.getReceiveBufferSize());
		Logger.log("socket", "loopbackMode=" + ((MulticastSocket)socket_).getLoopbackMode() + ",echoThreshold=" + echoThreshold_ + " s,joinThreshold=" + joinThreshold_ +" s");
		// Join multicast group
		if ( ifAddress_ == null )
			joinGroup(mcastAddress_);
		else
			joinGroup(mcastAddress_, ifAddress_);
	}

	@Override
	protected void sendBytes(InetAddress address, int port, byte[] bytes, int pos, int len) throws IOException {
		// Echo tracking, and with it rejoining, is active only once echoAddress has been set.
		if ( echoAddress != null )
			checkLastEcho();
		super.sendBytes(address, port, bytes, pos, len);
	}

	private void checkLastEcho() {
		long now = System.currentTimeMillis();
		// For example, a last echo 100 s ago and a last join 70 s ago trigger a rejoin, while a
		// join 30 s ago defers it.
		if ( (( now - lastEcho ) >= echoThreshold_*1000) &&
			 (( now - lastJoin_ ) >= joinThreshold_*1000 )) {
			Logger.log("socket", "Last echo was " + ( now - lastEcho )/1000 + " seconds ago...");
			Logger.log("socket", "Attempting to join multicast group again");
			try {
				// A failed rejoin is printed and the send still goes ahead.
				joinAgain();
			} catch (Exception e) {
				System.out.println("mcast_socket: " + e);
			}
		}
	}

	// Multicast
	public void joinGroup (InetAddress address) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("MulticastInetSocket.joinGroup(" + address + ")");
		mcastAddress_ = address;
		// Clearing the interface makes joinAgain use the default interface next time.
		ifAddress_ = null;
		Logger.log("socket", "join " + mcastAddress_);
		// The join time is stamped before the join call, so even a failing join holds off the next
		// attempt for joinThreshold_.
		lastJoin_ = System.currentTimeMillis();
		((MulticastSocket)socket_).joinGroup(address);
	}

	public void joinGroup (InetAddress address, InetAddress l_address ) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("MulticastInetSocket.joinGroup(" + address + ", " + l_address + ")");
		mcastAddress_ = address;
		ifAddress_ = l_address;
		Logger.log("socket", "join " + mcastAddress_ + " on interface " + ifAddress_);

		NetworkInterface mcastIF = NetworkInterface.getByInetAddress(l_address);

		// With no matching interface, nothing is joined and lastJoin_ stays unchanged, so a stale
		// echo can trigger another attempt on the very next send.
		if ( mcastIF == null ) {
			Logger.log("socket", "interface " + l_address + " does not exist");
		} else {
			lastJoin_ = System.currentTimeMillis();
			((MulticastSocket)socket_).joinGroup(new InetSocketAddress(address,0),mcastIF);
		}
	}

	public void joinAgain() throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("MulticastInetSocket.joinAgain()");
		// Repeats whichever form of join was used last, based on whether an interface address is
		// recorded.
		if ( ifAddress_ == null ) {
			joinGroup(mcastAddress_);
		} else {
			joinGroup(mcastAddress_, ifAddress_);
		}
	}

	public void leaveGroup(InetAddress address) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("MulticastInetSocket.leaveGroup(" + address + ")");
		((MulticastSocket)socket_).leaveGroup(address);
	}

	public void leaveGroup(SocketAddress address, NetworkInterface l_address) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("MulticastInetSocket.leaveGroup(" + address + ", " + l_address + ")");
		((MulticastSocket)socket_).leaveGroup(address, l_address);
	}

	public void setNetworkInterface(NetworkInterface iface) throws Exception {
		((MulticastSocket)socket_).setNetworkInterface(iface);
	}

	/**
	 * Unlike setNetworkInterface, this records the address, so later rejoins use it.
	 */
	public void setInterface(InetAddress iface) throws Exception {
		ifAddress_ = iface;
		Logger.log("socket", "set interface " + ifAddress_);
		((MulticastSocket)socket_).setInterface(iface);
	}

	public void setTTL(int ttl) {
		// A failure to set the TTL is printed, not thrown.
		try {
			((MulticastSocket) socket_).setTimeToLive(ttl);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getTTL() {
		int ttl = 0;
		try {
			// Returns 0 when the TTL cannot be read.
			ttl = ((MulticastSocket) socket_).getTimeToLive();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ttl;
	}	

	public String toString() {
		return "MulticastInetSocket(" + localSocketAddress_ + ")";
	}

}
