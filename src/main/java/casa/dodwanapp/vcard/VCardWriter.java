package casa.dodwanapp.vcard;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * VCardWriter writes {@link VCardElement VCardElement}s as lines of a VCard file, the way
 * {@link VCardReader VCardReader} reads them back: CRLF line ends, and lines longer than 75
 * characters folded with CRLF and one space.
 * 
 * @see Closeable
 * @see VCardElement
 */
public class VCardWriter implements Closeable {
    private static final int MAX_LINE = 75;
    private BufferedWriter writer;

    /**
     * Instantiates a new VCardWriter using an {@link OutputStream OutputStream} (UTF-8).
     * 
     * @param out
     *            the {@link OutputStream OutputStream}
     * @throws IOException
     */
    public VCardWriter(OutputStream out) throws IOException {
	this(new OutputStreamWriter(out, "UTF-8"));
    }

    /**
     * Instantiates a new VCardWriter using a {@link Writer Writer}.
     * 
     * @param out
     *            the {@link Writer Writer}
     * @throws IOException
     */
    public VCardWriter(Writer out) throws IOException {
	this.writer = new BufferedWriter(out);
    }

    /**
     * Writes a {@link VCardElement VCardElement} as one folded line.
     * 
     * @param element
     *            the {@link VCardElement VCardElement}
     * @throws IOException
     */
    public void writeElement(VCardElement<?> element) throws IOException {
	String line = element.toString();
	int start = 0;
	// the first line holds 75 characters, the following ones a space and 74 characters
	int max = MAX_LINE;
	// Counts chars, not bytes: 200 characters give lines of 75, then a space and 74, then a space
	// and 51.
	while (line.length() - start > max) {
	    int end = start + max;
	    // do not split a surrogate pair
	    if (Character.isHighSurrogate(line.charAt(end - 1)))
		end--;
	    writer.write(line, start, end - start);
	    writer.write("\r\n ");
	    start = end;
	    // The leading space counts in the 75.
	    max = MAX_LINE - 1;
	}
	writer.write(line.substring(start));
	writer.write("\r\n");
    }

    /**
     * Flushes and closes the underlying {@link Writer Writer}.
     * 
     * @throws IOException
     * 
     * @see Closeable
     */
    public void close() throws IOException {
	// Closes the writer or stream given to the constructor too.
	writer.close();
    }
}
