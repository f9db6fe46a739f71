package casa.dodwanapp.vcard;

/**
 * VCardString contains special functions concerning VCard strings.
 * 
 * This class is used to generilize the handling vcard strings, e.g.
 * finding escaped string sequences and escaping delimiters.
 */
public class VCardString {
    private static VCardString instance;

    /**
     * This is a singleton class. Call this function to get the instance.
     * 
     * @return instance, never null
     * @see VCardString
     */
    public static VCardString getInstance() {
	if (instance == null)
	    instance = new VCardString();
	return instance;
    }

    // this is a singleton class
    private VCardString() {
    }

    /**
     * Returns the next index of character.
     * 
     * By calling the function {@link String#indexOf(int) str.indexOf}(character) this function searches for a character. the
     * difference is, it omits searched characters inside escaped sequences (sequences starting with odd numbers of
     * backslashes and ending with a backslash next to a character which needs to be escaped.). This is necessary for
     * recognition of fieldparameters, componentvalues or multiplevalues.
     * 
     * @param str
     *            the String to search in
     * @param character
     *            the character to search
     * @return the index of the found character or -1
     * @see String#indexOf(int)
     */
    public int nextSeparator(String str, char character) {
	return nextSeparator(str, character, 0);
    }

    /**
     * Returns the next index of character.
     * 
     * Like {@link #nextSeparator(String, char) nextSeparator} but with an offset.
     * 
     * @param str
     *            the String to search in
     * @param character
     *            the character to search
     * @param offset
     *            the offset
     * @return the index of the found character or -1
     * @see String#indexOf(int, int)
     * @see #nextSeparator(String, char) nextSeparator
     */
    public int nextSeparator(String str, char character, int offset) {
	// Searches from offset. Each escaped match is skipped, and the search resumes one character
	// after it.
	int result = str.indexOf(character, offset);
	boolean valid = isSeparator(str, result);
	while (result >= 0 && !valid) {
	    result = str.indexOf(character, result + 1);
	    valid = isSeparator(str, result);
	}
	return result;
    }

    /**
     * A character is a real separator only when an even number of backslashes come before it. For
     * example, in "a\\;" the ';' counts, while in "a\;" it does not.
     */
    private boolean isSeparator(String str, int i) {
	boolean result = true;
	if (i < 0) {
	    result = false;
	} else if (i != 0) {
	    // str[i-1]='\\'
	    boolean backslash = str.charAt(i - 1) == '\\';
	    // count backslashes in sequence
	    int backslashes = backslash ? 1 : 0;
	    // Walks left until a character that is not a backslash, counting the run.
	    for (int j = i - 1; backslash && j > 0; j--) {
		backslash = str.charAt(j - 1) == '\\';
		if (backslash)
		    backslashes += 1;
	    }
	    if (backslashes % 2 != 0)
		result = false;
	}
	return result;
    }

    /**
     * Escapes delimiters.
     * 
     * on each of the delimiters THE COMMA, THE SEMICOLON, and THE LINE SEPARATOR, a backslash is prepended to escape the
     * delimiter.
     * 
     * @param str
     *            the input string
     * @return the escaped string
     */
    public String escape(String str) {
	String result = str;
	// Backslashes are not escaped themselves, so unescape cannot tell an original "\," from an
	// escaped comma.
	result = replaceAll(result, ",", "\\,");
	result = replaceAll(result, ";", "\\;");
	// A newline is written as backslash plus capital N; unescape also reads the lower-case form.
	result = replaceAll(result, "\n", "\\N");
	return result;
    }

    /**
     * Unescapes escaped delimiters.
     * 
     * This is the opposite operation of {@link #escape(String) escape}.
     * 
     * @param str
     *            the input string
     * @return the unescaped string
     */
    public String unescape(String str) {
	String result = str;
	// The steps run in the reverse order of escape, and only for these sequences.
	result = replaceAll(result, "\\,", ",");
	result = replaceAll(result, "\\;", ";");
	result = replaceAll(result, "\\N", "\n");
	result = replaceAll(result, "\\n", "\n");
	return result;
    }

    /**
     * Replaces all occurrence of a substring in a string.
     * 
     * It is similar to {@link String#replaceAll(String, String) str.replaceAll}, but the substring is matched literally
     * instead of as a regular expression.
     * 
     * @param str
     *            the String to search in
     * @param from
     *            the substring to replace
     * @param to
     *            the replacement
     * @return the String with replaced substrings
     * @see String#replaceAll
     */
    public String replaceAll(String str, String from, String to) {
	StringBuffer buf = new StringBuffer();
	// Matches do not overlap, and replaced text is not searched again. An empty 'from' would loop
	// forever.
	int idx = str.indexOf(from);
	while (idx >= 0) {
	    buf.append(str.substring(0, idx) + to);
	    str = str.substring(idx + from.length());
	    idx = str.indexOf(from);
	}
	buf.append(str);
	return buf.toString();
    }
}
