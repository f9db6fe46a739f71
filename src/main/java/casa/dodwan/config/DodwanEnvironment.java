package casa.dodwan.config;

import casa.dodwan.util.ServiceEnvironment;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;

/**
 * Interface to the properties for the DoDWAN architecture. Developers can extend
 * {@link casa.dodwan.util.ServiceEnvironment} to provide an interface to 
 * properties for their own network services.
 * 
 */
public class DodwanEnvironment
	extends ServiceEnvironment
{
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static DodwanEnvironment instance_ = null;

	/**
	 * TCP port for administrative console or -1 to disable.
	 */
	public int console_port = -1;

	/**
	 * Default store directory for Dodwan, Wanduz or transient files.
	 */
	public File directory = null;

	/**
	 * Maximum transfer unit in bytes for unfragmented services.
	 */
	public int fragmentation_threshold = -1;

	/**
	 * Maximum payload in bytes for all services (MTU minus iptables header).
	 */
	public int max_payload_size = -1;

	/**
	 * Command for launching peer Dodwan or Wanduz from the current one.
	 */
	public String peer_command = null;

	/**
	 * Capacity in bytes of the reception cache.
	 */
	public int cache_capacity = -1;

	/**
	 * Capacity of the offer set.
	 */
	public int offer_capacity = 10;

	/**
	 * Time between activity checks.
	 */
	public long activity_period = 0;

	/**
	 * Singleton method.
	 * 
	 * @return instance of the environment
	 */
	public static DodwanEnvironment getInstance()
	{
		if (instance_ == null)
		{
			instance_ = new DodwanEnvironment();
		}
		return instance_;
	}

	public DodwanEnvironment()
	{
		super("dodwan");
		// Field initializers run after super returns and before this call, so every value loaded
		// here replaces its field default. A missing offer_capacity ends up 5, not the field's 10.
		loadProperties();
	}

	private void loadProperties()
	{
		console_port = properties.getInteger("dodwan.console_port", -1);
		activity_period = properties.getLong("dodwan.activity_period", 0);
		// With no dodwan.directory property, the store directory is SystemEnvironment.varHostPath.
		directory = new File(properties.getString("dodwan.directory", SystemEnvironment.varHostPath));
		offer_capacity = properties.getInteger("dodwan.offer_capacity", 5);
		// A result of 0 means the property was absent.
		cache_capacity = properties.getQuantifiedInteger("dodwan.cache_capacity", 0);
		max_payload_size = properties.getQuantifiedInteger("dodwan.max_payload_size", 0);
		// Default is 1024 * 1024 = 1,048,576 bytes.
		fragmentation_threshold =
			properties.getQuantifiedInteger("dodwan.fragmentation_threshold", 1024 * 1024);
		peer_command = properties.getString("dodwan.peer_command", "xterm -e ssh");
	}

	public void displayProperties()
	{
		System.out.println("==================================================");
		System.out.println("DoDWAN " + SystemEnvironment.version + " properties");
		System.out.println("==================================================");
		System.out.println("Gossiping");
		System.out.println("  offer_capacity=" + offer_capacity);
		System.out.println("Cache, segmentation and reassembly");
		System.out.println("  cache_capacity=" + cache_capacity);
		System.out.println("  fragmentation_threshold=" + fragmentation_threshold);
		System.out.println("  max_payload_size=" + max_payload_size);
		System.out.println("Administration");
		System.out.println("  console_port=" + console_port);
		System.out.println("  activity_period=" + activity_period);
		System.out.println("  directory=" + directory);
		System.out.println("Miscellaneous");
		System.out.println("  peer_command=" + peer_command);
		System.out.println("==================================================");
	}
}
