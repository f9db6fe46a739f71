package casa.dodwan.util;

/**
 * The seed of this process's random choices, picked once at start.
 */
public class RandomSeed
{
	/**
	 * Clock time mixed with nanoTime, so processes started in the same millisecond are likely to
	 * differ.
	 */
	private static final long seed_ = System.currentTimeMillis() ^ System.nanoTime();

	public static long getSeed()
	{
		return seed_;
	}
}
