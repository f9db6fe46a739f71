package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;

import java.util.Arrays;

/**
 * A payload as its raw bytes, with no header: a fragment file is as long as the fragment.
 */
public class PayloadBufferizer extends Bufferizer<Payload> {

	public byte[] toBuffer(Payload payload) {
		// The payload's own array, not a copy.
		return payload.getBytes();
	}

	public int toBuffer(Payload payload, byte[] buffer, int index) throws BufferAccessException {
		return DescriptorBufferizer.copy(payload.getBytes(), buffer, index);
	}

	public Payload fromBuffer(byte[] buffer, int offset, int length) {
		// Copies the range, so the payload does not share the caller's buffer.
		return new Payload(Arrays.copyOfRange(buffer, offset, offset + length));
	}
}
