/*
 * Static helpers that pack numbers and short strings into byte arrays at a given offset and read
 * them back, most significant byte first. Every write returns the offset just past what it wrote,
 * so calls can be chained along one buffer.
 */
package casa.dodwan.util;

/**
 * Writes values into byte arrays and reads them back, in network (big-endian) order.
 * A string is a 2-byte length followed by one byte per character (ISO-8859-1).
 */
public class DataBufferizer
{
	private static void check(byte[] b, int off, int len) throws BufferAccessException
	{
		// Throws when the range from off to off+len falls outside the array.
		if (off < 0 || off + len > b.length)
			throw new BufferAccessException("no room for " + len + " bytes at " + off + " in " + b.length);
	}

	public static long read(byte[] b, int off, int len) throws BufferAccessException
	{
		check(b, off, len);
		long v = 0;
		// Bytes are shifted in from the right: 0x01 0x02 with len 2 gives 258; with len above 8,
		// only the last 8 bytes survive.
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	public static int write(long v, byte[] b, int off, int len) throws BufferAccessException
	{
		check(b, off, len);
		// Fills from the last byte back, so 258 with len 2 writes 0x01 0x02; bits above len bytes
		// are dropped.
		for (int i = len - 1; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>= 8;
		}
		return off + len;
	}

	public static short readShort(byte[] b, int off) throws BufferAccessException
	{
		return (short) read(b, off, 2);
	}

	public static int writeShort(short v, byte[] b, int off) throws BufferAccessException
	{
		return write(v, b, off, 2);
	}

	public static int readInt(byte[] b, int off) throws BufferAccessException
	{
		return (int) read(b, off, 4);
	}

	public static int writeInt(int v, byte[] b, int off) throws BufferAccessException
	{
		return write(v, b, off, 4);
	}

	public static long readLong(byte[] b, int off) throws BufferAccessException
	{
		return read(b, off, 8);
	}

	public static int writeLong(long v, byte[] b, int off) throws BufferAccessException
	{
		return write(v, b, off, 8);
	}

	public static String readString(byte[] b, int off) throws BufferAccessException
	{
		// The mask undoes the sign of the short, so lengths run from 0 to 65535.
		int len = readShort(b, off) & 0xFFFF;
		check(b, off + 2, len);
		return new String(b, off + 2, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static int writeString(String s, byte[] b, int off) throws BufferAccessException
	{
		byte[] chars = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		// The length is written before the room check, so when the characters do not fit, the two
		// length bytes are already in the buffer.
		writeShort((short) chars.length, b, off);
		check(b, off + 2, chars.length);
		System.arraycopy(chars, 0, b, off + 2, chars.length);
		return off + 2 + chars.length;
	}

	public static void copyBuffer(byte[] src, int srcOff, byte[] dst, int dstOff, int len)
	{
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/** Two lower-case hex digits per byte. */
	public static String bufferToString(byte[] b, int off, int len) throws BufferAccessException
	{
		check(b, off, len);
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++)
			sb.append(String.format("%02x", b[i] & 0xFF));
		return sb.toString();
	}
}
