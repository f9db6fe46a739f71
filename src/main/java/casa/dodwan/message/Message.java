/*
 * Pairs a descriptor with a raw payload; both are held by reference and can be replaced through
 * the setters.
 */
package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;

/**
 * A descriptor and its payload: the unit carried by channels and forwarders.
 */
public class Message {

	private Descriptor descriptor_;
	private byte[] payload_;

	public Message() {
		// The default has a fresh descriptor and a zero-length payload, so toString can read its
		// length.
		this(new Descriptor(), new byte[0]);
	}

	public Message(Descriptor descriptor, byte[] payload) {
		descriptor_ = descriptor;
		payload_ = payload;
	}

	public Descriptor getDescriptor() {
		return descriptor_;
	}

	public void setDescriptor(Descriptor descriptor) {
		descriptor_ = descriptor;
	}

	public byte[] getPayload() {
		return payload_;
	}

	public void setPayload(byte[] payload) {
		payload_ = payload;
	}

	public String toString() {
		// Only the payload's size is printed, never its bytes.
		return "Message(" + descriptor_ + ", " + payload_.length + " bytes)";
	}
}
