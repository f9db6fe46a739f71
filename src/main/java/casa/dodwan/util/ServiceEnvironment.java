package casa.dodwan.util;

import java.io.File;
import java.util.HashMap;

/**
 * The configuration of one service: the defaults in <homePath>/conf/NAME.defaults, the user's
 * values in <baseHostPath>/conf/NAME.properties, and -DNAME.key=value overrides. Every
 * environment of the same name and host shares one set of properties.
 */
public class ServiceEnvironment
{
	/**
	 * Keyed by the user file path, which holds the host folder, so another host gets its own
	 * properties.
	 */
	private static HashMap<String, ServiceEnvironment> instances_ = new HashMap<String, ServiceEnvironment>();

	protected ConfigurationProperties properties;

	public ServiceEnvironment(String name)
	{
		String userFile = SystemEnvironment.baseHostPath + File.separator + "conf" + File.separator + name + ".properties";
		synchronized (instances_) {
			ServiceEnvironment known = instances_.get(userFile);
			// Later environments share the first one's properties; the registry keeps the first.
			if (known != null)
				properties = known.properties;
			else {
				properties = new ConfigurationProperties(name,
						SystemEnvironment.homePath + File.separator + "conf" + File.separator + name + ".defaults", userFile);
				instances_.put(userFile, this);
			}
		}
	}

	public ConfigurationProperties getProperties()
	{
		return properties;
	}

	public static ServiceEnvironment getInstance(String serviceName)
	{
		// Always a new object, but with the shared properties.
		return new ServiceEnvironment(serviceName);
	}
}
