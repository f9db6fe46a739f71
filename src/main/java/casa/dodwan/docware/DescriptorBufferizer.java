package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The plain form of a descriptor: UTF-8 text in the java.util.Properties format, one
 * "name=value" line per attribute, escaped so that every value comes back unchanged.
 */
public class DescriptorBufferizer extends Bufferizer<Descriptor> {

	public byte[] toBuffer(Descriptor desc) throws BufferAccessException {
		Properties properties = new Properties();
		for (String name : desc.getNames()) {
			// Values are never null, as setAttribute removes on null, so setProperty gets no null.
			properties.setProperty(name, desc.getAttribute(name));
		}
		StringWriter writer = new StringWriter();
		try {
			// Even with a null comment, store writes a timestamp comment line, which load skips.
			properties.store(writer, null);
		} catch (IOException e) {
			throw new BufferAccessException(e.toString());
		}
		// Written to a Writer, characters are kept as they are, hence UTF-8 on both sides.
		return writer.toString().getBytes(StandardCharsets.UTF_8);
	}

	public int toBuffer(Descriptor desc, byte[] buffer, int index) throws BufferAccessException {
		return copy(toBuffer(desc), buffer, index);
	}

	public Descriptor fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(new String(buffer, offset, length, StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new BufferAccessException(e.toString());
		}
		Descriptor desc = new Descriptor();
		// Properties keeps no order; the Descriptor's TreeMap sorts the names again.
		for (String name : properties.stringPropertyNames()) {
			desc.setAttribute(name, properties.getProperty(name));
		}
		return desc;
	}

	/**
	 * Copies bytes into the buffer at index and returns the index after them.
	 */
	public static int copy(byte[] bytes, byte[] buffer, int index) throws BufferAccessException {
		// 10 bytes at index 90 of a 100-byte buffer fit and return 100; at index 91 they throw.
		if (index + bytes.length > buffer.length) {
			throw new BufferAccessException("no room for " + bytes.length + " bytes at " + index);
		}
		System.arraycopy(bytes, 0, buffer, index, bytes.length);
		return index + bytes.length;
	}
}
