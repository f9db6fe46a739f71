package casa.dodwan.android.easyfish;

import casa.dodwan.util.ServiceEnvironment;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwanapp.fishwan.FishwanEnvironment;

import java.io.File;

/**
 * Environment of an EasyFish application.
 * An EasyFishEnvironment is a ServiceEnvironment.
 * This class holds the information about EasyFish.
 */
public class EasyFishEnvironment extends ServiceEnvironment {
	
	private static EasyFishEnvironment easyFishInstance = null;
	
	/**
	 * Default location; the property easyfish.entries_file can override it.
	 */
	private static final String ENTRIES_FILE = SystemEnvironment.getBaseHostPath() + File.separator + 
											    "easyfish" + File.separator + 
											   "entries";
	
	private static final String CRYPTO_POLICY = "NEVER";
	/**
	 * Read as dd:hh:mm, so this means ten minutes.
	 */
	private static final String DEFAULT_LIFETIME = "00:00:10";
	private static final int MAX_FILE_SIZE = 3000;
	
	/**
	 * Returns the EasyFishEnvironment instance. Returns a new EasyFish Environment if
	 * none were created. Every call to this method returns the same instance. 
	 * This guarantees the <code>EasyFishEnvironment</code> to be unique.
	 * @return the corresponding <code>EasyFishEnvironment</code>
	 */
	public static EasyFishEnvironment getInstance(){
		if (easyFishInstance == null){
			easyFishInstance = new EasyFishEnvironment();
		}
		return easyFishInstance;
	}
	
	/**
	 * Constructor.
	 */
	private EasyFishEnvironment() {
		// Defaults below are written only when a property is absent, so user settings survive.
		super("easyfish");
		
		// Required defaults
		if (properties.getString("easyfish.default_lifetime", null) == null)
			properties.setString("easyfish.default_lifetime", DEFAULT_LIFETIME);
		// -1 serves as the absent marker, so a stored value of -1 is overwritten with 3000.
		if (properties.getInteger("easyfish.max_publication_file_size", -1) == -1)
			properties.setInteger("easyfish.max_publication_file_size", MAX_FILE_SIZE);
		if (properties.getString("easyfish.entries_file", null) == null)
			properties.setString("easyfish.entries_file",ENTRIES_FILE);
		
		// Must run after the entries_file default is set, so the path is never null here.
		File entries_file = getEntriesFile();
		// The parent directory is created so saving the entries file can open it.
		if (!entries_file.getParentFile().exists())
			entries_file.getParentFile().mkdirs();
		if (properties.getString("easyfish.crypto_policy", null)==null)
			properties.setString("easyfish.crypto_policy", CRYPTO_POLICY);
	}
	
	/**
	 * Obtains the default lifetime from the Dodwan properties.
	 * <p>
	 * The default lifeteme of a EasyFish is presented human form as:
	 * <code>dd:hh:mm</code>, where dd is the day-part, hh the hour-part
	 * and mm the minute-part of EasyFish's default lifetime. 
	 * <p>
	 * If the default lifetime is not set, it returns "00:00:10".
	 * @return lifetime in format dd:hh:mm
	 */
	public String getDefaultLifetime(){
		return properties.getString("easyfish.default_lifetime", DEFAULT_LIFETIME);
	}
	
	/**
	 * Obtains the maximum publication file size from the Dodwan properties.
	 * If the content of the file size is not set it return 3000. 
	 * @return maximum file size
	 */
	public int getMaxFileSize(){
		return properties.getInteger("easyfish.max_publication_file_size", MAX_FILE_SIZE);
	}
	
	/**
	 * Obtains the Reception Directory from the Dodwan properties.
	 * The Reception Directory is where files from other hosts are stored.
	 * @return <code>File</code> of the Reception Directory
	 */
	public File getReceptionDirectory(){
		return FishwanEnvironment.getInstance().getReceptionDirectory();
	}
	
	/**
	 * Builds a new File on each call, so property changes take effect at once.
	 */
	public File getEntriesFile(){
		return new File(properties.getString("easyfish.entries_file", ENTRIES_FILE));
	}
	
	public String getCryptoPolicy(){
		return properties.getString("easyfish.crypto_policy", CRYPTO_POLICY);
	}
	
}
