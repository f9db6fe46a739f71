package casa.dodwan.util;

/**
 * Base64 with the calls of android.util.Base64, for the desktop: the standard alphabet with
 * padding, on one line; the decoder skips line breaks and spaces.
 */
public class Base64
{
	/**
	 * The flags are ignored: always padded, standard alphabet, no line breaks.
	 */
	public static String encodeToString(byte[] input, int flags)
	{
		return java.util.Base64.getEncoder().encodeToString(input);
	}

	public static byte[] decode(String s, int flags)
	{
		// The MIME decoder skips characters outside the alphabet.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
