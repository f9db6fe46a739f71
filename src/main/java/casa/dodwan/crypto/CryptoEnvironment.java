package casa.dodwan.crypto;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.util.ServiceEnvironment;

import java.io.File;

/**
 * This class provides a static access to properties of a DoDWAN cipher
 * 
 */
public class CryptoEnvironment
	extends ServiceEnvironment
{
	/**
	 * singleton
	 */
	private static CryptoEnvironment instance = null;

	/**
	 * the path where all the needed keys are stored
	 */
	private File path = new File(DodwanEnvironment.getInstance().directory, "keys");

	/**
	 * the password
	 */
	private String password;

	/**
	 * the name of the key store
	 */
	private String ksname;

	/**
	 * the distinguished name (DN)
	 */
	private String dn;

	/**
	 * Singleton method
	 * 
	 * @return the CryptoEnvironment instance
	 */
	public static CryptoEnvironment getInstance()
	{
		// Lazy singleton. Later calls return the instance made on the first call.
		if (instance == null) instance = new CryptoEnvironment();
		return instance;
	}

	/**
	 * create a CryptoEnvironment and load the 'cryptowan' properties
	 */
	protected CryptoEnvironment()
	{
		// The path initializer runs after super returns. Creating this instance also creates the
		// DodwanEnvironment singleton if it does not exist yet.
		super("cryptowan");

		// Creates the keys directory and any missing parents on first construction.
		if (!path.exists()) path.mkdirs();

		// Each cryptowan property falls back to a built-in default when absent.
		password = properties.getString("cryptowan.password", "password");
		ksname = properties.getString("cryptowan.ksname", "casaKS.keystore");
		dn = properties.getString("cryptowan.dn", "CN=CASA, L=Vannes, C=FR");
	}

	/**
	 * set the password to the Store
	 * 
	 * @param password the password
	 */
	public void setPassword(String password)
	{
		// Replaces the loaded password for everyone holding the shared instance.
		this.password = password;
	}

	/**
	 * @return the default secret algorithm
	 */
	public String getDefaultSecretAlgorithm()
	{
		return "DES";
	}

	/**
	 * @return the default public algorithm
	 */
	public String getDefaultPublicAlgorithm()
	{
		return "RSA";
	}

	/**
	 * @return the default key size for an algorithm
	 */
	public int getDefaultKeySize(String alg)
	{
		// Matching is case-sensitive, and a null name throws NullPointerException. Unknown
		// algorithms return -1, and 40 applies only to RC2, ARC4 and ARCFOUR.
		int size = 40;
		if (alg.equals("RSA")) size = 2048;
		else
		{
			if (alg.equals("DES")) size = 56;
			else
			{
				if (alg.equals("DESede")) size = 112;
				else
				{
					if (alg.equals("Blowfish")) size = 128;
					else
					{
						if (alg.equals("AES")) size = 128;
						else
						{
							if (alg.equals("RC2") || alg.equals("ARC4") || alg.equals("ARCFOUR")) size = 40;
							else
							{
								size = -1;
							}
						}
					}
				}
			}
		}
		return size;
	}

	/**
	 * @return the path to the keys
	 */
	public File getPath()
	{
		return this.path;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @return the keystore name
	 */
	public String getKsname()
	{
		return ksname;
	}

	/**
	 * @return the distinguished name
	 */
	public String getDn()
	{
		return dn;
	}

}
