/*
 * Converts values to and from text: socket addresses, fixed-width strings, GMT dates, hh:mm:ss
 * durations, bit strings, joined and split string collections, and Catalog entries written as
 * key[bits]. Several pairs undo each other, such as toString(BitSet) with toBitSet and
 * toString(Catalog) with splitToCatalog, and main exercises both. The only shared state is a date
 * formatter that is built on first use and reached only through the two synchronized date methods.
 */
package casa.dodwan.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * This class represents a set of useful conversion functions.
 */
public class DataFormatting
{
	/**
	 * Built on first use by dateFormat() and read only inside the synchronized from_date and
	 * to_date, so one thread at a time uses the single instance.
	 */
	private static SimpleDateFormat dateFormat_ = null;

	public static String toString(InetAddress address)
	{
		return (address == null ? "null" : address.getHostAddress());
	}

	public static String toString(InetSocketAddress address)
	{
		return (address == null ? "null" : toString(address.getAddress()) + ":" + address.getPort());
	}

	public static InetSocketAddress toInetSocketAddress(String s)
	{
		int slashIndex = s.indexOf("/"); // may not be present
		int colonIndex = s.lastIndexOf(":");

		String address = s.substring(slashIndex+1, colonIndex);
		int port = Integer.parseInt(s.substring(colonIndex+1));

		return new InetSocketAddress(address, port);
	}

	/**
	 * Pads with trailing spaces or truncates so the result is exactly n characters, for example
	 * "Id" with n = 10 gives "Id" followed by eight spaces.
	 */
	public static String toString(String s, int n)
	{
		String result;

		if (s.length() > n)
		{
			result = s.substring(0, n);
		}
		else
		{
			result = s;

			for (int i=0; i<n-s.length(); i++)
				result = result + " ";
		}

		return result;
	}

	private static DateFormat dateFormat()
	{
		if (dateFormat_ == null)
		{
			// Uses the same layout as Date.toString(), fixed to English names and GMT so the text
			// does not depend on the local locale or zone.
			dateFormat_ = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
			dateFormat_.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		return dateFormat_;
	}

	public static synchronized Date from_date(String s)
		throws Exception
	{
		return dateFormat().parse(s);
	}

	public static synchronized String to_date(Date date)
	{
		return dateFormat().format(date);
	}

	/**
	 * Converts a time value of the form <code>hh:mm:ss</code> in milliseconds.
	 *
	 * @param s the string to be converted.
	 * @return the number of milliseconds that <code>s</code> represents.
	 */
	public static long from_hh_mm_ss(String s)
		throws Exception
	{
		long hours, minutes, seconds;

		// Every failure, including a wrong number of parts, is rethrown below with the same
		// message.
		try
		{
			String[] numbers = s.split(":", 0);

			if (numbers.length != 3)
				throw new Exception("Failed to parse hh:mm:ss pattern");

			hours   = Long.parseLong(numbers[0]);
			minutes = Long.parseLong(numbers[1]);
			seconds = Long.parseLong(numbers[2]);
		}
		catch (Exception e)
		{
			throw new Exception("Failed to parse hh:mm:ss pattern");
		}

		// Hours have no upper bound; only minutes and seconds are capped at 59.
		if (minutes > 59 || seconds > 59)
			throw new Exception("Failed to parse hh:mm:ss pattern");

		// Example: "01:02:03" gives 1000 * (3 + 60 * (2 + 60 * 1)) = 3723000 ms.
		return 1000 * (seconds + 60 * (minutes + 60 * hours));
	}

	/**
	 * Renders a time value as a string of the form <code>hh:mm:ss</code>.
	 *
	 * @param millis the time value in milliseconds.
	 * @return the corresponding <code>hh:mm:ss</code> string.
	 */

	public static String to_hh_mm_ss(long millis)
	{
		// Leftover milliseconds are dropped: 3723999 ms gives 3723 s, which is 1 h, 2 min and 3 s,
		// so "01:02:03". Hours of 100 or more print with more than two digits.
		long seconds = millis / 1000;

		long hours = seconds / 3600;

		seconds -= 3600 * hours;

		long minutes = seconds / 60;

		seconds -= 60 * minutes;

		return (hours < 10 ? "0" : "") + hours +
				":" + (minutes < 10 ? "0" : "") + minutes +
				":" + (seconds < 10 ? "0" : "") + seconds;
	}

	public static String to_hh_mm_ss_sss(long millis)
	{
		// Splits the value the same way but keeps the milliseconds, so 3723045 ms gives
		// "01:02:03.045", with milliseconds padded to three digits.
		long hours = millis / 3600000;

		millis -= 3600000 * hours;

		long minutes = millis / 60000;

		millis -= 60000 * minutes;

		long seconds = millis / 1000;

		millis -= 1000 * seconds;

		return (hours < 10 ? "0" : "") + hours +
				":" + (minutes < 10 ? "0" : "") + minutes +
				":" + (seconds < 10 ? "0" : "") + seconds +
				"." + (millis < 10 ? "00" : millis < 100 ? "0" : "") + millis;
	}

	public static Set<String> toSet(String[] strings)
	{
		Set<String> set = new HashSet<String>();

		for (int i=0; i<strings.length; i++)
			set.add(strings[i]);

		return set;
	}

	/**
	 * Creates a string representation of a bit set.
	 *
	 * @param bitSet the bit set.
	 * @return the string representation
	 */
	public static String toString(BitSet bitSet)
	{
		String result;

		if (bitSet == null)
		{
			result = "";
		}
		else
		{
			result = "";

			// BitSet.length() is one past the highest set bit, so trailing zeros are not written.
			// Bits {1, 3} give "0101", and an empty set gives the same "" as null.
			for (int i=0; i<bitSet.length(); i++)
				result += (bitSet.get(i) ? "1" : "0");
		}

		return result;
	}

	/**
	 * Inverse operation: builds a bit set from a string.
	 *
	 * @param s the string.
	 * @return the corresponding bit set.
	 */
	public static BitSet toBitSet(String s)
	{
		BitSet result;

		if (s == null)
		{
			result = null;
		}
		else
		{
			result = new BitSet(s.length());

			// Any character other than '1' leaves its bit clear, so "0101" gives {1, 3}.
			for (int i=0; i<s.length(); i++)
				if (s.charAt(i) == '1')
					result.set(i);
		}

		return result;
	}

	public static String toString(Collection<String> collection, String separator)
	{
		String result;

		if (collection == null)
		{
			result = "";
		}
		else
		{
			boolean first = true;

			result = "";

			for (String s : collection)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					s = result + separator + s;
				}

				result = s;
			}
		}

		return result;
	}

	public static String toString(Catalog catalog, String separator)
	{
		String result;

		if (catalog == null)
		{
			result = "";
		}
		else
		{
			boolean first = true;

			result = "";

			for (String s : catalog.keySet())
			{
				BitSet bs = catalog.getFragments(s);

				if (first)
				{
					first = false;
				}
				else
				{
					result = result + separator;
				}

				// Writes each entry as key[bits], joined by the separator in the order of the
				// catalog's keys, for example "bs1[0101],bs2[001]".
				result = result + s + "[" + toString(bs) + "]";
			}
		}

		return result;
	}

	public static String toString(String[] strings, String separator)
	{
		String result;

		if (strings == null)
		{
			result = "";
		}
		else
		{
			result = "";
			boolean first = true;

			for (int i=0; i<strings.length; i++)
			{
				if (first)
				{
					first = false;

					result = strings[i];
				}
				else
				{
					result = result + separator + strings[i];
				}
			}
		}

		return result;
	}

	/**
	 * separators is a regular expression for String.split. An empty string gives an empty set
	 * instead of a set holding "".
	 */
	public static Set<String> splitToSet(String s, String separators)
	{
		// in: "a+b+c"

		return s == null ? null : toSet(s.equals("") ? new String[] {} : s.split(separators));	// out: { "a", "b", "c" }
	}

	public static Catalog splitToCatalog(String catalog, String separators)
	{
		Catalog result = new Catalog();

		if (catalog == null)
		{
			result = null;
		}
		else if (! catalog.equals(""))
		{
			String[] pairs = catalog.split(separators);

			for (int i=0; i<pairs.length; i++)
			{
				String pair = pairs[i];

				// The last '[' marks where the bits start, so a key may itself contain '['. For
				// example "bs1[0101]" maps "bs1" to {1, 3}.
				int openBracketIndex  = pair.lastIndexOf("[");
				int closeBracketIndex = pair.lastIndexOf("]");

				String key = pair.substring(0, openBracketIndex);
				String fragments = pair.substring(openBracketIndex+1, closeBracketIndex);

				result.put(key, toBitSet(fragments));
			}
		}

		return result;
	}

	public static List<String> splitToList(String s, String separators)
	{
		// Unlike splitToSet, "" is not a special case here: it splits into a one-element list
		// holding the empty string.
		return s == null ? null : toList(s.split(separators));
	}

	public static Set<String> toSet(Collection<String> c)
	{
		return c == null ? null : new HashSet<String>(c);
	}

	public static List<String> toList(Collection<String> c)
	{
		return c == null ? null : new LinkedList<String>(c);
	}

	public static List<String> toList(String[] a)
	{
		List<String> result;

		if (a == null)
		{
			result = null;
		}
		else
		{
			result = new LinkedList<String>();

			for (String elt : a)
				result.add(elt);
		}

		return result;
	}

	/**
	 * Keeps only the characters that isValidForIdentifier accepts, then trims outer spaces, so "
	 * a/b c! " gives "ab c".
	 */
	public static String cleanIdentifier(String identifier)
	{
		String result;

		if (identifier == null)
		{
			result = null;
		}
		else
		{
			char[] chars = new char[identifier.length()];

			int count = 0;

			for (int i=0; i<identifier.length(); i++)
			{
				int c = identifier.codePointAt(i);

				if (isValidForIdentifier(c))
				{
					chars[count] = (char) c;
					count++;
				}
			}

			result = String.copyValueOf(chars, 0, count).trim();
		}

		return result;
	}

	/**
	 * Returns the rejected characters in order, or null when every character is accepted, so
	 * "a/b!" gives "/!".
	 */
	public static String checkIdentifier(String identifier)
	{
		String result;

		if (identifier == null)
		{
			result = null;
		}
		else
		{
			char[] chars = new char[identifier.length()];

			int count = 0;

			for (int i=0; i<identifier.length(); i++)
			{
				int c = identifier.codePointAt(i);

				if (! isValidForIdentifier(c))
				{
					chars[count] = (char) c;
					count++;
				}
			}

			result = count == 0 ? null : String.copyValueOf(chars, 0, count);
		}

		return result;
	}

	/**
	 * Accepts ASCII letters, digits, '@', '-', '.', '_' and space, plus U+00C0 to U+00FF except
	 * U+00D7 and U+00F7. The '@' to 'Z' range is '@' followed by the uppercase letters.
	 */
	public static boolean isValidForIdentifier(int c)
	{
		return (c >= 'a' && c <= 'z') ||
				(c >= '@' && c <= 'Z') ||
				(c >= '0' && c <= '9') ||
				(c == '-') ||
				(c == '.') ||
				(c == '_') ||
				(c == ' ') ||
				(c >= '\u00C0' && c <= '\u00D6') ||
				(c >= '\u00D8' && c <= '\u00F6') ||
				(c >= '\u00F8' && c <= '\u00FF');
	}

	public static long unsignedHexToLong(String hex)
	{
		// A first character above '7', letters included, may mean the top bit is set, which
		// Long.valueOf rejects as out of range. BigInteger parses it, and longValue keeps the low
		// 64 bits, so "ffffffffffffffff" gives -1.
		return (hex.charAt(0) > '7') ? (new BigInteger(hex, 16)).longValue() : Long.valueOf(hex, 16);
	}

	/**
	 * Turns two bit sets into strings and back, then writes a two-entry catalog with toString and
	 * parses it again with splitToCatalog.
	 */
	public static void main(String[] args)
	{
		BitSet s1 = new BitSet(30);

		s1.set(1);
		s1.set(3);
		s1.set(5);
		s1.set(7);
		s1.set(9);

		BitSet s2 = new BitSet(30);

		s2.set(11);
		s2.set(13);
		s2.set(17);
		s2.set(19);
		s2.set(23);

		String s = toString(s1);
		String t = toString(s2);

		System.out.println(s + " / " + t);

		BitSet u1 = toBitSet(s);
		BitSet u2 = toBitSet(t);

		System.out.println(u1 + " / " + u2);

		Catalog catalog = new Catalog();

		catalog.put("bs1", s1);
		catalog.put("bs2", s2);

		String u = toString(catalog, ",");

		System.out.println(u);

		Catalog catalog2 = splitToCatalog(u, ",");

		System.out.println(catalog2);

		System.exit(0);
	}
}
