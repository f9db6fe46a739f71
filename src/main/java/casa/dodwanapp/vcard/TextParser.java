package casa.dodwanapp.vcard;

/**
 * TextParser is the Parser for Text-valued VCard entries.
 * 
 * @see Parser
 * @see VCardElement
 */
public class TextParser implements Parser<String> {
    /**
     * The serialVersionUID for serialization.
     */
    private static final long serialVersionUID = 1L;
    
    private static TextParser instance;

    /**
     * This is a singleton class. Call this function to get the instance.
     * 
     * @return the instance
     */
    public static TextParser getInstance() {
	if (instance == null)
	    instance = new TextParser();
	return instance;
    }

    // this is a singleton class
    private TextParser() {
    }

    @Override
    public String parse(String str) {
	// Turns escaped delimiters in the raw value back into plain characters.
	return VCardString.getInstance().unescape(str);
    }

    @Override
    public String toString(String value) {
	// Adds a backslash before commas and semicolons and writes newlines as "\N", so the text can
	// be stored on one line.
	return VCardString.getInstance().escape(value);
    }

}
