package casa.dodwan.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Finds the IPv4 address of this machine, and lists the interfaces with their addresses.
 */
public class browseInterfaces {

	/**
	 * An IPv4 address of an interface that is up and not the loopback, else 127.0.0.1.
	 */
	public static InetAddress getInet4Address() {
		try {
			// Returns the first IPv4 address, in enumeration order, of an interface that is up and
			// not the loopback; IPv6 addresses are skipped.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (nif.isUp() && !nif.isLoopback())
					for (InetAddress addr : Collections.list(nif.getInetAddresses()))
						if (addr instanceof Inet4Address)
							return addr;
			return InetAddress.getByName("127.0.0.1");
		} catch (Exception e) {
			// Any failure while enumerating also falls back to the loopback address.
			return InetAddress.getLoopbackAddress();
		}
	}

	public static void main(String[] args) throws Exception {
		// The interfaces are listed whether up or down.
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			System.out.println(nif.getName() + (nif.isUp() ? " up" : " down")
					+ (nif.isLoopback() ? " loopback" : "") + " " + Collections.list(nif.getInetAddresses()));
		System.out.println("IPv4 address: " + getInet4Address().getHostAddress());
	}
}
