/*
 * Frames byte arrays on a stream: a bundle is a 4-byte count written by DataBufferizer.writeInt,
 * followed by that many bytes. receiveBundle reads that count and then exactly that many bytes,
 * and every send is flushed at once.
 */
package casa.dodwan.net;

import casa.dodwan.util.DataBufferizer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Stream_IO {

	/**
	 * Sums len bytes starting at start into a byte, so the sum wraps: 100 + 100 gives -56.
	 */
	static private byte chksum(byte buf[], int start, int len) {
		byte sum = 0;

		for (int i = 0; i < len; i++)
			sum += buf[i + start];

		return sum;
	}

	/**
	 * Blocks until exactly count bytes arrive. A negative count throws, and zero returns an empty
	 * array without reading.
	 */
	static public byte[] receiveBytes(InputStream in, int count) throws Exception {
		if (count < 0)
			throw new Exception();

		// Storage grows with the bytes actually received, not with the announced count
		int chunkSize = Math.min(count, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte chunk[] = new byte[chunkSize];

		while (count > 0) {
			int len = in.read(chunk, 0, Math.min(count, chunk.length));

			// A read of -1 (end of stream) or 0 throws, so a truncated stream fails instead of
			// returning short data.
			if (len <= 0)
				throw new Exception();

			buffer.write(chunk, 0, len);
			count -= len;
		}
		return buffer.toByteArray();
	}

	static public byte[] receiveBundle(InputStream in) throws Exception {
		byte countStr[] = receiveBytes(in, 4);
		int count = DataBufferizer.readInt(countStr, 0);

		return receiveBytes(in, count);
	}

	static public void sendBytes(OutputStream out, byte bytes[], int start, int len)
			throws Exception {
		out.write(bytes, start, len);
		out.flush();
	}

	static public void sendBytes(OutputStream out, byte bytes[]) throws Exception {
		sendBytes(out, bytes, 0, bytes.length);
	}

	static public void sendBundle(OutputStream out, byte bytes[], int start, int len)
			throws Exception {
		byte countStr[] = new byte[4];
		DataBufferizer.writeInt(len, countStr, 0);

		out.write(countStr);
		sendBytes(out, bytes, start, len);
	}

	static public void sendBundle(OutputStream out, byte bytes[]) throws Exception {
		sendBundle(out, bytes, 0, bytes.length);
	}

}
