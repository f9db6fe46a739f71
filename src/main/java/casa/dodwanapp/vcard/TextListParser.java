package casa.dodwanapp.vcard;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * TextListParser is the Parser for TextList-valued VCard entries.
 * 
 * @see Parser
 * @see VCardElement
 */
public class TextListParser implements Parser<List<String>> {
    /**
     * The serialVersionUID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One parser per separator character, shared by every caller asking for that character.
     */
    private static Hashtable<Character, TextListParser> instances = new Hashtable<Character, TextListParser>();

    /**
     * This is a singleton class. Call this function to get an instance.
     * 
     * @param sep
     *            the separator
     * @return never null
     * @see VCardString
     */
    public static TextListParser getInstance(char sep) {
	TextListParser parser = instances.get(sep);
	if (parser == null) {
	    parser = new TextListParser(sep);
	    instances.put(sep, parser);
	}
	return parser;
    }

    private char separator;

    // this is a singleton class
    private TextListParser(char sep) {
	this.separator = sep;
    }

    @Override
    public List<String> parse(String str) {
	VCardString vcStr = VCardString.getInstance();
	List<String> list = new ArrayList<String>();
	int i1 = 0;
	// Splits on unescaped separators only; an empty input yields a list with one empty string.
	int i2 = vcStr.nextSeparator(str, separator);
	while (i2 >= 0) {
	    // Every item, the final one at the tail included, is unescaped.
	    list.add(vcStr.unescape(str.substring(i1, i2)));
	    i1 = i2 + 1;
	    i2 = vcStr.nextSeparator(str, separator, i1);
	}
	list.add(vcStr.unescape(str.substring(i1)));

	return list;
    }

    @Override
    public String toString(List<String> list) {
	if (list == null || list.size() == 0)
	    return "";

	VCardString vcStr = VCardString.getInstance();
	// Every item is escaped before being appended.
	StringBuffer buf = new StringBuffer(vcStr.escape(list.get(0)));
	for (int i = 1; i < list.size(); i++) {
	    buf.append(separator);
	    buf.append(vcStr.escape(list.get(i)));
	}
	return buf.toString();
    }
}
