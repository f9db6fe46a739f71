package casa.dodwan.crypto;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates not so secure random bytes backed by a java.util.Random,
 * which gives reproducible output for a given seed.
 *  
 */
public class NotSoSecureRandom extends SecureRandom {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Output follows java.util.Random, so one seed always yields the same bytes.
	 */
	private Random random;

	public NotSoSecureRandom() {
		this.random = new Random();
	}
	
	public NotSoSecureRandom(final long seed) {
		this.random = new Random(seed);
	}
	
	/**
	 * Only nextBytes is redirected to the seeded generator.
	 */
	@Override
	public synchronized void nextBytes(final byte[] bytes) {
		this.random.nextBytes(bytes);
	}

}
