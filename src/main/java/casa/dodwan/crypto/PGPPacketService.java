package casa.dodwan.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * PGPPacketService builds and parses packets describing a message which has been encrypted with a public key
 * (asymmetric encryption) or with a secret key (symmetric encryption).
 * 
 * Public key and Alias packets do not store a digital certificate.
 * 
 */
public class PGPPacketService {

	/**
	 * These tag values must stay equal to those in PGPPacket, which parses what this class writes.
	 */
	private static final short ENCSK_TAG = 193;
	private static final short SIG_TAG = 194;
	private static final short ENCDATA_TAG = 201;
	private static final short DATA_TAG = 203;
	private static final short SK_TAG = 197;
	private static final short PK_TAG = 198;
	private static final short ID_TAG = 205;

	/**
	 * Gets a packet from a byte buffer.
	 * 
	 * @param packet
	 * @return PGPPacket
	 */
	public PGPPacket parsePacket(final byte[] packet) {
		final PGPPacket pgpPacket = new PGPPacket();
		pgpPacket.parsePacket(packet);
		return pgpPacket;
	}

	/**
	 * Gets a packet from an input stream.
	 * 
	 * @param in
	 * @return PGPPacket
	 * @throws IOException
	 */
	public PGPPacket parsePacket(final InputStream in) throws IOException {
		final PGPPacket pgpPacket = new PGPPacket();
		pgpPacket.parsePacket(in);
		return pgpPacket;
	}

	/**
	 * Makes an encrypted packet with just one encrypted secret key.
	 * 
	 * @param encsk
	 * @param encdata
	 * @return byte[]
	 */
	public byte[] makeDataPacket(final byte[] encsk, final byte[] encdata) {
		return makeDataPacket(null, new byte[][]{encsk}, encdata);
	}
	
	/**
	 * Writes the packet header (signature, encrypted secret keys and data header) at the start of a channel.
	 * 
	 * @param signature
	 * @param encsks
	 * @param length
	 * @param channel
	 * @throws IOException
	 */
	public void makeDataPacket(final byte[] signature, final byte[][] encsks, final int length, final FileChannel channel) throws IOException {
		// The header is written from the start of the channel, so the data that follows must
		// already sit after it or be written there later.
		channel.position(0);
		int tag = DATA_TAG;
		if (signature != null) {
			makePacket(SIG_TAG, signature, channel);
		}
		if (encsks != null) {
			for (final byte[] encsk : encsks) {
				makePacket(ENCSK_TAG, encsk, channel);
			}
			// Any non-null encsks array, even an empty one, marks the data as encrypted.
			tag = ENCDATA_TAG;
		}			
		// Only the tag and length are written here; length must equal the number of data bytes
		// that follow.
		makeHeader((short)tag, length, channel);
	}
	
	/**
	 * Makes an encrypted packet with the possibility to add several encrypted secret keys.
	 * 
	 * @param signature
	 * @param encsks
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public void makeDataPacket(final byte[] signature, final byte[][] encsks, final InputStream in, final OutputStream out) throws IOException {
		int tag = DATA_TAG;
		if (signature != null) {
			makePacket(SIG_TAG, signature, out);
		}
		if (encsks != null) {
			for (final byte[] encsk : encsks) {
				makePacket(ENCSK_TAG, encsk, out);
			}
			tag = ENCDATA_TAG;
		}			
		// The data field must come last, because stream parsing stops at the data tag.
		makePacket((short)tag, in, out);
	}

	/**
	 * Makes an encrypted packet with the possibility to add several encrypted secret keys.
	 * 
	 * @param signature
	 * @param encsks
	 * @param encdata
	 * @return byte[]
	 */
	public byte[] makeDataPacket(final byte[] signature, final byte[][] encsks, final byte[] encdata) {
		int tag = DATA_TAG;
		int len = 0;
		if (signature != null) {
			// Each field adds 5 bytes (tag and length): a 128-byte signature, one 256-byte key and
			// 1000 data bytes give 133 + 261 + 1005 = 1399.
			len += signature.length + 5;
		}
		if (encsks != null) {
			for (final byte[] encsk : encsks) {
				len += encsk.length + 5;
			}
		}
		len += encdata.length + 5;
		final byte[] packet = new byte[len];
		len = 0;
		if (signature != null) {
			len += makePacket(SIG_TAG, signature, packet, 0);
		}
		if (encsks != null) {
			for (final byte[] encsk : encsks) {
				len += makePacket(ENCSK_TAG, encsk, packet, len);
			}
			tag = ENCDATA_TAG;
		}			
		// The data field is written last, after the signature and key fields, matching the order
		// the parsers expect.
		makePacket((short)tag, encdata, packet, len);
		return packet;
	}

	/**
	 * Makes a packet storing an encrypted secret key.
	 * 
	 * @param alias
	 * @param encsk
	 * @return byte[]
	 */
	public byte[] makeSKPacket(final byte[] alias, final byte[] encsk) {
		return makeKeyPacket(alias, encsk, SK_TAG);
	}

	/**
	 * Makes an unencrypted packet storing a public key.
	 * 
	 * @param alias
	 * @param pubk
	 * @return byte[]
	 */
	public byte[] makePKPacket(final byte[] alias, final byte[] pubk) {
		return makeKeyPacket(alias, pubk, PK_TAG);
	}
	
	/**
	 * Makes an encrypted or unencrypted packet storing a key.
	 * 
	 * @param alias
	 * @param key
	 * @param keyType
	 * @return byte[]
	 */
	private byte[] makeKeyPacket(final byte[] alias, final byte[] key, final short keyType) {
		// The key field comes first, followed by the optional alias field.
		int len = key.length + 5;
		if (alias != null) {
			len += alias.length + 5;
		}
		final byte[] packet = new byte[len];
		len = makePacket(keyType, key, packet, 0);
		if (alias != null) {
			makePacket(ID_TAG, alias, packet, len);
		}
		return packet;
	}

	/**
	 * Makes a TLV (tag-length-value) structure for a value contained by a stream
	 * and writes the TLV in an OutputStream.
	 * 
	 * @param type
	 * @param in
	 * @param out
	 */
	private void makePacket(final short type, final InputStream in, final OutputStream out) throws IOException {
		out.write(type & 0xFF);
		// The length written is whatever in.available() reports before copying.
		writeInt(in.available(), out);
		PGPPacket.copy(in, out);
	}

	/**
	 * Writes a TLV (tag-length) header without its value in a FileChannel.
	 * 
	 * @param type
	 * @param length
	 * @param channel
	 */
	private void makeHeader(final short type, final int length, final FileChannel channel) throws IOException {
		// 5 bytes: one tag byte and a 4-byte big-endian length.
		final ByteBuffer buffer = ByteBuffer.allocate(5);
		buffer.put((byte) (type & 0xFF));
		buffer.putInt(length);
		((Buffer) buffer).flip();
		// flip() is called through Buffer so the call links on runtimes where ByteBuffer has no
		// flip() override of its own.
		channel.write(buffer);
	}
	
	/**
	 * Makes a TLV (tag-length-value) structure for a byte[] and writes
	 * the TLV content in a FileChannel.
	 * 
	 * @param type
	 * @param value
	 * @param channel
	 */
	private void makePacket(final short type, final byte[] value, final FileChannel channel) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocate(5 + value.length);
		buffer.put((byte) (type & 0xFF));
		buffer.putInt(value.length);
		buffer.put(value);
		((Buffer) buffer).flip();
		channel.write(buffer);
	}
	
	/**
	 * Makes a TLV (tag-length-value) structure for a byte[] and writes
	 * the TLV structure in an OutputStream.
	 * 
	 * @param type
	 * @param value
	 * @param out
	 */
	private void makePacket(final short type, final byte[] value, final OutputStream out) throws IOException {
		out.write(type & 0xFF);
		writeInt(value.length, out);
		out.write(value);
	}

	/**
	 * Makes a TLV (tag-length-value) structure for a byte[] and writes
	 * the TLV structure in a packet.
	 * 
	 * @param type
	 * @param value
	 * @param packet
	 * @param offset
	 * @return number of bytes written
	 */
	private int makePacket(final short type, final byte[] value, final byte[] packet, final int offset) {
		// Only the low byte of the tag is written, so tags are limited to 0 to 255.
		packet[offset] = (byte) (type & 0xFF);
		writeInt(value.length, packet, offset + 1);
		System.arraycopy(value, 0, packet, offset + 5, value.length);
		return 5 + value.length;
	}

	/**
	 * Writes an integer in a buffer at a given offset.
	 * 
	 * @param value
	 * @param buffer
	 * @param offset
	 */
	private void writeInt(final int value, final byte[] buffer, final int offset) {
		// Big-endian, the order PGPPacket.readInt expects: 1399 is written as 00 00 05 77.
		buffer[offset] = (byte) (value >> 24 & 0xFF);
		buffer[offset+1] = (byte) (value >> 16 & 0xFF);
		buffer[offset+2] = (byte) (value >> 8 & 0xFF);
		buffer[offset+3] = (byte) (value & 0xFF);
	}

	/**
	 * Writes an integer in an output stream.
	 * 
	 * @param value
	 * @param out
	 */
	private void writeInt(final int value, final OutputStream out) throws IOException {
		out.write( value >> 24 & 0xFF );
		out.write( value >> 16 & 0xFF );
		out.write( value >> 8 & 0xFF );
		out.write( value & 0xFF );
	}
}
