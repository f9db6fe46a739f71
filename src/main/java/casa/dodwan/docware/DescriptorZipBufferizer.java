package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Compressor;

import java.io.ByteArrayInputStream;
import java.util.zip.InflaterInputStream;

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
		return DescriptorBufferizer.copy(toBuffer(desc), buffer, index);
	}

	public Descriptor fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		byte[] plain;
		try {
			// An InflaterInputStream fails on an empty or truncated file, where
			// Compressor.uncompress would loop for ever.
			plain = new InflaterInputStream(new ByteArrayInputStream(buffer, offset, length)).readAllBytes();
		} catch (Exception e) {
			throw new BufferAccessException(e.toString());
		}
		return plain_.fromBuffer(plain);
	}
}
