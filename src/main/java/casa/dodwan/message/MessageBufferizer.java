/*
 * Turns messages into byte arrays and back, giving the descriptor to DescriptorBufferizer and
 * framing each part with a 4-byte length. Both toBuffer methods write through put, and fromBuffer
 * reads the same fields back in the same order.
 */
package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;
import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;

import java.util.Arrays;

/**
 * The wire form of a message: [int length][descriptor, plain form][int length][payload], with
 * big-endian lengths.
 */
public class MessageBufferizer extends Bufferizer<Message> {

	private DescriptorBufferizer descriptorBufferizer_ = new DescriptorBufferizer();

	public byte[] toBuffer(Message msg) throws BufferAccessException {
		byte[] desc = descriptorBufferizer_.toBuffer(msg.getDescriptor());
		// The 8 extra bytes hold the two length ints; a 20-byte descriptor with a 100-byte payload
		// gives 4+20+4+100 = 128 bytes.
		byte[] buffer = new byte[8 + desc.length + msg.getPayload().length];
		// The inner put writes the descriptor at 0 and returns 24 in that example; the outer put
		// writes the payload from there.
		put(msg.getPayload(), buffer, put(desc, buffer, 0));
		return buffer;
	}

	/**
	 * Returns the index after the message: its length when index is 0.
	 */
	public int toBuffer(Message msg, byte[] buffer, int index) throws BufferAccessException {
		byte[] desc = descriptorBufferizer_.toBuffer(msg.getDescriptor());
		// The caller's buffer must have room for 8 bytes plus both parts, starting at index.
		return put(msg.getPayload(), buffer, put(desc, buffer, index));
	}

	private static int put(byte[] bytes, byte[] buffer, int index) throws BufferAccessException {
		// Writes the length int at index, copies the bytes right after it, and returns the index
		// where the next field starts.
		return DescriptorBufferizer.copy(bytes, buffer, DataBufferizer.writeInt(bytes.length, buffer, index));
	}

	public Message fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		int descLength = DataBufferizer.readInt(buffer, offset);
		offset += 4;
		Descriptor desc = descriptorBufferizer_.fromBuffer(buffer, offset, descLength);
		offset += descLength;
		int payloadLength = DataBufferizer.readInt(buffer, offset);
		offset += 4;
		// Checks the payload length against the array's end before copying. With offset 30, a
		// length of 100 and a 120-byte buffer, 130 > 120, so it throws BufferAccessException
		// instead of failing inside the copy.
		if (payloadLength < 0 || offset + payloadLength > buffer.length) {
			throw new BufferAccessException("invalid payload length " + payloadLength);
		}
		// The copy gives the message its own payload array, apart from the buffer.
		return new Message(desc, Arrays.copyOfRange(buffer, offset, offset + payloadLength));
	}
}
