/*
 * Compressed descriptor codec built on DescriptorBufferizer. Encoding builds the Properties text
 * bytes and compresses them. Decoding uncompresses the given slice and hands the whole result to
 * the plain codec. Any compressor exception becomes a BufferAccessException carrying its text.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Compressor;

/**
 * A descriptor as one zlib stream of its plain form (the cache and queue files, which
 * util.uncompress prints).
 */
public class DescriptorZipBufferizer extends Bufferizer<Descriptor> {

	private DescriptorBufferizer plain_ = new DescriptorBufferizer();

	public byte[] toBuffer(Descriptor desc) throws BufferAccessException {
		try {
			return Compressor.compress(plain_.toBuffer(desc));
		} catch (Exception e) {
			throw new BufferAccessException(e.toString());
		}
	}

	public int toBuffer(Descriptor desc, byte[] buffer, int index) throws BufferAccessException {
		// Throws when the compressed form does not fit in the buffer after index.
		return DescriptorBufferizer.copy(toBuffer(desc), buffer, index);
	}

	public Descriptor fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		byte[] plain;
		try {
			plain = Compressor.uncompress(buffer, offset, length);
		} catch (Exception e) {
			throw new BufferAccessException(e.toString());
		}
		return plain_.fromBuffer(plain);
	}
}
