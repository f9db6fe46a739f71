package casa.dodwan.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Generates SecretKeys and KeyPairs.
 *
 */
public class KeyGenerator {

	/**
	 * Generates a SecretKey with a secure random seed.
	 * 
	 * @param size
	 * @param algorithm
	 * @return SecretKey
	 * @throws NoSuchAlgorithmException
	 */
	public SecretKey makeSecretKey(final int size, final String algorithm) throws NoSuchAlgorithmException {
    	// A seed of 0 selects the provider's own randomness, so this overload never gives a
    	// reproducible key.
    	return makeSecretKey(size, algorithm, 0L);
    }

	/**
	 * Generates a SecretKey with a specified random seed.
	 * 
	 * @param size
	 * @param algorithm
	 * @param seed
	 * @return SecretKey
	 * @throws NoSuchAlgorithmException
	 */
	public SecretKey makeSecretKey(final int size, final String algorithm, final long seed) throws NoSuchAlgorithmException {
    	final javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator.getInstance(algorithm);
    	// Only a non-zero seed gives a reproducible key: the same seed, size and algorithm give
    	// the same key again, so such seeds must be kept as secret as the key itself.
    	if (seed == 0L) {
    		kg.init(size);
    	} else {
    		kg.init(size, new NotSoSecureRandom(seed));
    	}
		return kg.generateKey();
    }
    
	/**
	 * Generates a KeyPair (a key generated using an asymmetric cipher algorithm) with a secure random seed.
	 * 
	 * @param size
	 * @param algorithm
	 * @return KeyPair
	 * @throws NoSuchAlgorithmException
	 */
    public KeyPair makeKeyPair(final int size, final String algorithm) throws NoSuchAlgorithmException {
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
        // Key pairs always use the provider's default randomness; there is no seeded variant.
        kpg.initialize(size);
        return kpg.generateKeyPair();
    }

    /**
     * Returns the list of supported cipher algorithms.
     * 
     * @return List<String> algorithms
     */
	public List<String> algorithms() {
		// Lists every "Cipher" service of every installed provider as "name (provider)", so one
		// algorithm appears once per provider that offers it.
		final List<String> algs = new ArrayList<String>();
		final Provider[] providers = Security.getProviders();
		for (final Provider provider : providers) {
			for (final Provider.Service service : provider.getServices()) {
				if (service.getType().equals("Cipher")) {
					algs.add(service.getAlgorithm() + " (" + provider.getName() + ")");
				}
			}
		}
		return algs;
	}
}
