package casa.dodwan.util;

import java.util.Random;

/**
 * Generates random strings of letters and digits (safe in file names). Each host seeds it
 * with its own name, mixed with the process's random seed.
 */
public class StringGenerator
{
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static Random random_ = new Random(RandomSeed.getSeed());

	public static synchronized void setSeed(String seed)
	{
		// Replaces the generator for the whole process; the name's hash is mixed with the process
		// seed, so hosts and runs differ.
		random_ = new Random(seed.hashCode() ^ RandomSeed.getSeed());
	}

	public static synchronized String generate(int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(CHARS.charAt(random_.nextInt(CHARS.length())));
		return sb.toString();
	}
}
