/*
 * Stand-in for the DoDWAN hub, a server outside this project. It is a UDP relay: each datagram
 * that a node sends to its port goes on, unchanged, to the other nodes it has heard from in the
 * last 45 seconds (three beacon periods), and it does nothing more.
 *
 * Runs without the build:  java stubs/DodwanHub.java [PORT]   (PORT defaults to 8500)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class DodwanHub {

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0 ? Integer.parseInt(args[0]) : 8500);
		DatagramSocket socket = new DatagramSocket(port);
		Map<SocketAddress,Long> nodes = new HashMap<SocketAddress,Long>();
		byte[] buf = new byte[65536];
		System.out.println("hub on port " + port);
		while (true) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			socket.receive(in);
			long now = System.currentTimeMillis();
			nodes.values().removeIf(heard -> heard < now - 45000);
			nodes.put(in.getSocketAddress(), now);
			for (SocketAddress node : nodes.keySet())
				if (!node.equals(in.getSocketAddress()))
					socket.send(new DatagramPacket(buf, in.getLength(), node));
		}
	}
}
