package casa.dodwan.util;

import java.io.File;
import java.net.InetAddress;

/**
 * The identity of this host and the folders of the node.
 * The host id comes from the system property casa.host (else the machine's name), the root
 * folder from casa.root (else ~/dodwan). Under the root, home/ holds the defaults shared by
 * every host (home/conf/NAME.defaults) and hosts/HOST/ the files of one host, so that several
 * nodes can run side by side on one machine.
 */
public class SystemEnvironment
{
	public static String version = "0.1";

	public static String host;

	public static String homePath;

	public static String baseHostPath;

	public static String varHostPath;

	static {
		String h = System.getProperty("casa.host");
		if (h == null) {
			try {
				// Only the first label of the name: "pc1.lan" gives "pc1".
				h = InetAddress.getLocalHost().getHostName().split("\\.")[0];
			} catch (Exception e) {
				h = "localhost";
			}
		}
		setHostAsJvmEnv(h);
		setPathsAsJvmEnv(System.getProperty("casa.root",
				System.getProperty("user.home") + File.separator + "dodwan"));
	}

	/**
	 * Must stay without an initializer: one here would run after the static block and erase the
	 * root it set.
	 */
	private static String root_;

	public static String getBaseHostPath()
	{
		return baseHostPath;
	}

	public static void setHostAsJvmEnv(String host)
	{
		SystemEnvironment.host = host;
		System.setProperty("casa.host", host);
		// A new host recomputes the host paths under the same root; root_ is null only on the
		// first call, from the static block.
		if (root_ != null)
			setPathsAsJvmEnv(root_);
	}

	public static void setPathsAsJvmEnv(String rootDir)
	{
		root_ = rootDir;
		homePath = rootDir + File.separator + "home";
		// With root /r and host h: /r/hosts/h, and /r/hosts/h/var for var.
		baseHostPath = rootDir + File.separator + "hosts" + File.separator + host;
		varHostPath = baseHostPath + File.separator + "var";
		System.setProperty("casa.root", rootDir);
		System.setProperty("casa.homePath", homePath);
		System.setProperty("casa.baseHostPath", baseHostPath);
		System.setProperty("casa.varHostPath", varHostPath);
	}
}
