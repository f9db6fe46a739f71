package casa.dodwanapp.vcard;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * VCardReader parses single lines of a VCard file into {@link VCardElement VCardElement}s .
 * 
 * @see Closeable
 * @see VCardElement
 */
public class VCardReader implements Closeable {
    private BufferedReader reader;
    private String nextLine;
    /**
     * Counts logical lines, so continuation lines are not counted separately.
     */
    private int offset;

    /**
     * Instantiates a new VCardReader using an {@link InputStream InputStream}.
     * 
     * @param in
     *            the {@link InputStream InputStream}
     * @throws IOException
     */
    public VCardReader(InputStream in) throws IOException {
	this(new InputStreamReader(in));
    }

    /**
     * Instantiates a new VCardReader using an {@link Reader Reader}.
     * 
     * @param in
     *            the {@link Reader Reader}
     * @throws IOException
     */
    public VCardReader(Reader in) throws IOException {
	this.reader = new BufferedReader(in);
	// Reads one line ahead so that readLine can tell whether the following physical lines continue
	// the current one.
	this.nextLine = reader.readLine();
    }

    /**
     * Gets the offset, the number of lines read.
     * 
     * @return the number of lines read.
     */
    public int getOffset() {
	return offset;
    }

    /**
     * Gets the next {@link VCardElement VCardElement}.
     * 
     * @return the next {@link VCardElement VCardElement} or null at EOF
     * @throws IOException
     */
    public VCardElement<?> readElement() throws IOException {
	String line = readLine();
	return line != null ? VCardElement.parse(line) : null;
    }

    /**
     * Gets the next line of the VCard file.
     * 
     * @return the next line or null at EOF
     * @throws IOException
     * 
     * @see #readElement() readElement()
     */
    private String readLine() throws IOException {
	String result;
	if (nextLine == null)
	    result = nextLine;
	else {
	    StringBuffer buf = new StringBuffer();
	    buf.append(nextLine);
	    nextLine = reader.readLine();
	    // A line that starts with a space or tab continues the previous line. The first character
	    // is dropped and the rest appended.
	    while (nextLine != null
		    && (nextLine.startsWith(" ")
		    || nextLine.startsWith("\t"))) {
		// A continuation line that is only one whitespace character adds nothing.
		if (nextLine.length() > 1)
		    buf.append(nextLine.substring(1));
		nextLine = reader.readLine();
	    }
	    offset += 1;
	    result = buf.toString();
	}
	return result;
    }

    /**
     * Closes.
     * 
     * @throws IOException
     * 
     * @see Closeable
     */
    public void close() throws IOException {
	reader.close();
    }
}
