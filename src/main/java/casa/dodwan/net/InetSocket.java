/*
 * Sends and receives documents as UDP datagrams, using a Bufferizer to encode and decode them.
 * Every outgoing datagram starts with a one-byte cookie, and received datagrams without it are
 * rejected. Receiving skips datagrams whose source equals echoAddress and records the time of each
 * skipped one in lastEcho. The socket binds either to a given local address or to an ephemeral
 * one, and the last send and receive addresses are kept for callers.
 */
package casa.dodwan.net;

import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Verbosity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class InetSocket<DOCTYPE> {

	/**
	 * 65535 minus the 8-byte UDP header and the 20-byte IPv4 header.
	 */
	public static final int MAX_BUFFER_SIZE = 65507; // max IP datagram payload

	/**
	 * Static, so every instance in the process uses and expects the same cookie byte.
	 */
	protected static byte cookie_ = 0x1f;

	protected Bufferizer<DOCTYPE> bufferizer_;
	protected InetSocketAddress localSocketAddress_;
	protected DatagramSocket socket_;
	protected DatagramPacket outPacket_;

	/**
	 * While null no datagram matches, so nothing is skipped as an echo.
	 */
	public InetSocketAddress echoAddress = null;
	public long lastEcho = 0;

	/**
	 * Sizes both the receive packet and each send packet, so payloads must fit in bufSize_ - 1
	 * bytes.
	 */
	protected int bufSize_ = MAX_BUFFER_SIZE;

	protected InetAddress lastSndAddress_ = null;
	protected InetSocketAddress lastRcvAddress_ = null;

	public Verbosity verbosity = new Verbosity();

	protected InetSocket() {}
	
	public InetSocket(Bufferizer<DOCTYPE> bufferizer) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("InetSocket(" + bufferizer + ")");
		init(bufferizer);
	}

	public InetSocket (InetSocketAddress local, Bufferizer<DOCTYPE> bufferizer) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("InetSocket(" + local + ", " + bufferizer + ")");
		init(local, bufferizer);
		// Only this constructor starts the echo clock; the ephemeral-port constructor leaves
		// lastEcho at 0.
		lastEcho = System.currentTimeMillis();
	}

	public void close() throws Exception {
		socket_.close();
	}

	private void init (InetSocketAddress local, Bufferizer<DOCTYPE> bufferizer) throws Exception {
		localSocketAddress_ = local;
		bufferizer_ = bufferizer;
		socket_ = new DatagramSocket(localSocketAddress_);
		Logger.log("socket", "local=" + localSocketAddress_);
		Logger.log("socket", "cookie=" + cookie_);
		Logger.log("socket", "rcvBufferSize=" + socket_.getReceiveBufferSize());
	}

	private void init(Bufferizer<DOCTYPE> bufferizer) throws Exception {
		bufferizer_ = bufferizer;
		socket_ = new DatagramSocket();
		// The OS-chosen port is read back so localSocketAddress() reports the real binding.
		localSocketAddress_ = (InetSocketAddress) socket_.getLocalSocketAddress();
		Logger.log("socket", "local=" + localSocketAddress_);
		Logger.log("socket", "cookie=" + cookie_ + ",rcvBufferSize=" + socket_.getReceiveBufferSize());
	}

	public InetSocketAddress localSocketAddress() {
		return localSocketAddress_;
	}

	public DOCTYPE read() throws Exception {
		byte[] bytes = receiveBytes();
		DOCTYPE doc = null;
		try {
			// Decoding failures are printed and rethrown to the caller.
			doc = bufferizer_.fromBuffer(bytes, 0, bytes.length);
		} catch (Exception e) {
			System.out.println("InetSocket.read(): extraction from buffer failed");
			throw e;
		}
		if ( verbosity.isEnabled() ) System.out.println("InetSocket.read('" + doc + "')");
		return doc;
	}

	protected byte[] receiveBytes() throws IOException {
		// Create receive packet
		DatagramPacket rcvPacket = new DatagramPacket(new byte[bufSize_], bufSize_);
		boolean echo = false;
		// Wait for packet, skipping our own echoes
		do {
			socket_.receive(rcvPacket);
			lastRcvAddress_ = (InetSocketAddress) rcvPacket.getSocketAddress();
			// The loop blocks until a datagram from any other source arrives; a steady stream of
			// echoes keeps refreshing lastEcho without returning.
			echo = lastRcvAddress_.equals(echoAddress);
			if ( echo ) lastEcho = System.currentTimeMillis();
		} while ( echo );
		// Read from receive packet
		int datagramSize = rcvPacket.getLength();
		int pos = rcvPacket.getOffset();

		// Retrieve datagram data
		byte[] datagram = rcvPacket.getData();

		// Check 1st byte
		if ( datagram[0] != cookie_ ) {
			// A datagram with a wrong first byte aborts this read with an IOException; it is not
			// skipped like an echo.
			System.out.println("InetSocket.receiveBytes(): invalid cookie rcvd from " + rcvPacket.getSocketAddress());
			throw new IOException("Invalid cookie");
		}
		// For example, a 101-byte datagram yields the 100 bytes that follow the cookie, copied
		// from offset pos+1.
		byte[] bytes = new byte[datagramSize-1];
		DataBufferizer.copyBuffer(datagram, pos+1, bytes, 0, datagramSize-1);
		if ( verbosity.isEnabled() ) System.out.println("InetSocket.receiveBytes() from " + lastRcvAddress_);
		return bytes;
	}

	public InetSocketAddress lastRcvAddress() {
		return lastRcvAddress_;
	}

	public InetAddress lastSndAddress() {
		return lastSndAddress_;
	}

	protected void sendBytes(InetAddress address, int port, byte[] bytes, int pos, int len) throws IOException {
		if ( verbosity.isEnabled() ) System.out.println("InetSocket.sendBytes(" + address + ":" + port + ", " + bytes + ", " + pos + ", " + len + ")");
		try {
			// Create send packet
			outPacket_ = new DatagramPacket(new byte[bufSize_], bufSize_);
			outPacket_.setAddress(address);
			outPacket_.setPort(port);

			// Copy bytes to outPacket
			byte[] outBytes = outPacket_.getData();
			// The cookie fills byte 0 and the payload is shifted by one, so 200 payload bytes
			// become a 201-byte datagram.
			outBytes[0] = cookie_;
			DataBufferizer.copyBuffer(bytes, pos, outBytes, 1, len);
			outPacket_.setLength(len+1);
	
			// Send it
			socket_.send(outPacket_);
			// Recorded only after a successful send.
			lastSndAddress_ = outPacket_.getAddress();
		} catch (IOException exc) {
			if ( verbosity.isEnabled() ) System.out.println("InetSocket: could not send packet");
			throw exc;
		}
		if ( verbosity.isEnabled() ) System.out.println("InetSocket... packet= " + outPacket_ );
	}

	public int getTTL() {
		// Provided for compatibilty with MulticastInetSocket
		return 0;
	}

	public void setTTL(int ttl) {
		// Provided for compatibilty with MulticastInetSocket
	}	

	public String toString() {
		return "InetSocket(" + localSocketAddress_ + ")";
	}

	// Write

	public void write(InetAddress address, int port, DOCTYPE doc) throws Exception {
		if ( verbosity.isEnabled() ) System.out.println("InetSocket.write(" + address + "," + port + "," + doc + ")");
		// Send failures are swallowed here and printed only when verbose; encoding failures from
		// toBuffer still propagate.
		// One byte of the datagram goes to the cookie
		byte[] bytes = new byte[MAX_BUFFER_SIZE-1];
		// toBuffer returns the encoded length, which becomes the send length; the buffer is one
		// byte short of the maximum to leave room for the cookie.
		int len = bufferizer_.toBuffer(doc, bytes, 0);
		try {
			sendBytes(address, port, bytes, 0, len);
		} catch (Exception e) {
			if ( verbosity.isEnabled() ) System.out.println("  Failed\n" + e );
		}
	}

	public void write(InetSocketAddress dest, DOCTYPE doc) throws Exception {
		// Splits the socket address into host and port for the main overload.
		write(dest.getAddress(), dest.getPort(), doc);
	}

}
