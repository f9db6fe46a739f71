package casa.dodwan.crypto;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * PGPPacket describes an encrypted message which has been encrypted with a public key (asymmetric encryption)
 * or with a secret key (symmetric encryption).
 * 
 * Alias & Public key packets do not store a digital certificate.
 * 
 */
public class PGPPacket {

	private static final short ENCSK_TAG = 193;
	private static final short SIG_TAG = 194;
	private static final short ENCDATA_TAG = 201;
	private static final short DATA_TAG = 203;
	private static final short SK_TAG = 197;
	private static final short PK_TAG = 198;
	private static final short ID_TAG = 205;

	private InputStream encdata;
	private InputStream data;
	private byte[] encmessage;
	private byte[] message;
	private byte[] alias;
	private byte[] pubk;
	private byte[] sk;
	private byte[] signature;
	private List<byte[]> encsks = new ArrayList<byte[]>();

	/**
	 * Parses a PGPPacket from an input stream (has the form: tag/length/value triplet).
	 * 
	 * @param in
	 * @throws IOException
	 */
	public void parsePacket(final InputStream in) throws IOException {
		short tag = 0;
		int next;
		// reads up to the end of the stream, not of the bytes already arrived
		while ((tag != ENCDATA_TAG && tag != DATA_TAG) && (next = in.read()) != -1) {
			// The tag is read as an unsigned value from 0 to 255, so it can match the constants
			// above 127.
			tag = (short) next;
			// Reading stops once a data tag is reached: the rest of the stream becomes that
			// field's value, and its declared length is not used.
			initField(tag, in, readInt(in));
		}
	}

	/**
	 * Parses a PGPPacket from a byte array.
	 * 
	 * @param packet 
	 */
	public void parsePacket(final byte[] packet) {
		// Each field is 1 tag byte, a 4-byte big-endian length and then the value; tag 193 with
		// length 3 takes 8 bytes.
		int len, offset = 0;
		short tag;
		while (offset < packet.length) {
			tag = readUnsignedByte(packet, offset);
			len = readInt(packet, offset + 1);
			offset += 1 + 4;
			// A negative length, or one longer than the bytes left, is rejected before any copy.
			if (len < 0 || len > packet.length - offset) {
				throw new IllegalArgumentException("Invalid field length: " + len);
			}
			// Unknown tags are skipped; a repeated tag replaces the earlier value, except
			// encrypted secret keys, which are appended in order.
			initField(tag, packet, offset, len);
			offset += len;
		}
	}

	/**
	 * Initializes a field (ie: encmessage, message, signature, encsk, sk, pk, alias) having a given TAG.
	 * 
	 * @param tag
	 * @param packet
	 * @param offset
	 * @param len
	 */
	private void initField(final short tag, final byte[] packet, final int offset, final int len) {
		if (tag == ENCDATA_TAG) {
			this.encmessage = readField(packet, offset, len);
		} else if (tag == DATA_TAG) {
			this.message = readField(packet, offset, len);
		} else if (tag == SIG_TAG) {
			this.signature = readField(packet, offset, len);
		} else if (tag == SK_TAG) {
			this.sk = readField(packet, offset, len);
		} else if (tag == PK_TAG) {
			this.pubk = readField(packet, offset, len);
		} else if (tag == ID_TAG) {
			this.alias = readField(packet, offset, len);
		} else if (tag == ENCSK_TAG) {
			this.encsks.add(readField(packet, offset, len));
		}
	}

	/**
	 * Initializes a field (ie: encmessage, message, signature, encsk, sk, pk, alias) having a given TAG.
	 * 
	 * @param tag
	 * @param in
	 * @param len
	 * @throws IOException
	 */
	private void initField(final short tag, final InputStream in, final int len) throws IOException {
		if (tag == ENCDATA_TAG) {
			this.encdata = in;
		} else if (tag == DATA_TAG) {
			this.data = in;
		} else if (tag == SIG_TAG) {
			this.signature = readField(in, len);
		} else if (tag == SK_TAG) {
			this.sk = readField(in, len);
		} else if (tag == PK_TAG) {
			this.pubk = readField(in, len);
		} else if (tag == ID_TAG) {
			this.alias = readField(in, len);
		} else if (tag == ENCSK_TAG) {
			this.encsks.add(readField(in, len));
		}
	}

	/**
	 * Gets a not decrypted data stream or a decrypted data stream.
	 * 
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getMessageInputStream() throws IOException {
		return this.data;
	}

	/**
	 * Gets an encrypted data stream.
	 * 
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getEncMessageInputStream() throws IOException {
		return this.encdata;
	}

	/**
	 * Gets a not decrypted data stream or a decrypted data stream.
	 * 
	 * @param out : OutputStream
	 * @throws IOException
	 */
	public void getMessage(final OutputStream out) throws IOException {
		copy(this.data, out);
	}

	/**
	 * Gets an encrypted data stream.
	 * 
	 * @param out : OutputStream
	 * @throws IOException
	 */
	public void getEncMessage(final OutputStream out) throws IOException {
		copy(this.encdata, out);
	}

	/**
	 * Gets the not decrypted or decrypted data byte buffer.
	 * 
	 * @return byte[]
	 */
	public byte[] getMessage() {
		return this.message;
	}

	/**
	 * Gets the encrypted data byte buffer.
	 * 
	 * @return byte[]
	 */
	public byte[] getEncMessage() {
		return this.encmessage;
	}

	/**
	 * Gets the signature of the data bytes.
	 * 
	 * @return byte[]
	 */
	public byte[] getSignature() {
		return this.signature;
	}

	/**
	 * Gets the ith encrypted secret key byte buffer in the packet.
	 * 
	 * @param i
	 * @return byte[] or null if the ith encrypted secret key does not exist.
	 */
	public byte[] getEncSK(final int i) {
		// Returns null for a negative or out-of-range index instead of throwing.
		return i >= 0 && i < this.encsks.size() ? this.encsks.get(i) : null;
	}

	/**
	 * Gets the secret key byte buffer stored in the packet.
	 * 
	 * @return byte[]
	 */
	public byte[] getSK() {
		return this.sk;
	}

	/**
	 * Gets the alias byte buffer stored in the packet.
	 * 
	 * @return byte[]
	 */
	public byte[] getAlias() {
		return this.alias;
	}

	/**
	 * Gets the public key byte buffer stored in the packet.
	 * 
	 * @return byte[]
	 */
	public byte[] getPK() {
		return this.pubk;
	}

	/**
	 * Reads from an input stream and write the stream contents into an output stream.
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copy(final InputStream in, final OutputStream out) throws IOException {
		// Copies until end of stream and closes neither stream.
		final byte[] buffer = new byte[Cipher.BLOCK_SIZE];
		int bread = in.read(buffer);
		while (bread != -1) {
			out.write(buffer, 0, bread);
			bread = in.read(buffer);
		}
	}

	/**
	 * @param packet
	 * @param offset
	 * @param length
	 * @return byte[]
	 */
	private byte[] readField(final byte[] packet, final int offset, final int length) {
		// Written as a subtraction so that a large offset plus length cannot overflow.
		if (length < 0 || offset < 0 || length > packet.length - offset) {
			throw new IllegalArgumentException("Invalid field length: " + length);
		}
		final byte[] buffer = new byte[length];
		System.arraycopy(packet, offset, buffer, 0, length);
		return buffer;
	}

	/**
	 * @param in
	 * @param length
	 * @return byte[]
	 * @throws IOException
	 */
	private byte[] readField(final InputStream in, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid field length: " + length);
		}
		// The initial capacity is capped so that a large declared length does not reserve memory
		// before any bytes arrive.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, Cipher.BLOCK_SIZE));
		final byte[] chunk = new byte[Cipher.BLOCK_SIZE];
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so the loop continues until the whole length
			// has been read.
			final int bread = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (bread == -1) {
				throw new EOFException("Unexpected end of stream while reading a field of length " + length);
			}
			out.write(chunk, 0, bread);
			remaining -= bread;
		}
		return out.toByteArray();
	}

	/**
	 * @param buffer
	 * @param offset
	 * @return int
	 */
	private int readInt(final byte[] buffer, final int offset) {
		// Big-endian: bytes 00 00 01 00 give 256; a top byte of 0x80 or more gives a negative
		// length, which the callers reject.
		return ( buffer[offset] & 0xFF ) << 24 | (buffer[offset+1] & 0xFF) << 16 | (buffer[offset+2] & 0xFF) << 8 | buffer[offset+3] & 0xFF;
	}

	/**
	 * @param in
	 * @return int
	 * @throws IOException
	 */
	private int readInt(final InputStream in) throws IOException {
		return ( in.read() & 0xFF ) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | in.read() & 0xFF;
	}

	/**
	 * @param buffer
	 * @param offset
	 * @return short
	 */
	private short readUnsignedByte(final byte[] buffer, final int offset) {
		// Masking keeps tag bytes of 0x80 and above positive: 0xC1 gives 193 rather than -63.
		return (short)(buffer[offset] & 0xFF);
	}
}
