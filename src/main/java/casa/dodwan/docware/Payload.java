package casa.dodwan.docware;

/**
 * The bytes of a document, or of one of its fragments.
 */
public class Payload {

	private byte[] bytes_;

	public Payload(byte[] bytes) {
		// The array is kept as given, so later changes by the caller show through getBytes.
		bytes_ = bytes;
	}

	public byte[] getBytes() {
		return bytes_;
	}
}
