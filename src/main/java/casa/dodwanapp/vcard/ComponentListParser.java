package casa.dodwanapp.vcard;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * ComponentListParser is the Parser for ComponentList-valued VCard entries.
 * 
 * @see Parser
 * @see VCardElement
 */
public class ComponentListParser implements Parser<List<List<String>>> {
    /**
     * The serialVersionUID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cache keyed by the two separators, so each separator pair maps to exactly one parser
     * instance.
     */
    private static Hashtable<String, ComponentListParser> instances = new Hashtable<String, ComponentListParser>();

    /**
     * This is a singleton class. Call this function to get an instance.
     * 
     * @param sep1
     *            the component separator
     * @param sep2
     *            the component value separator
     * @return alwayas an instance
     * @see VCardString
     */
    public static ComponentListParser getInstance(char sep1, char sep2) {
	// The key concatenates both characters, so (';', ',') gives ";," and differs from (',', ';').
	String key = new StringBuffer().append(sep1).append(sep2).toString();
	ComponentListParser parser = instances.get(key);
	if (parser == null) {
	    parser = new ComponentListParser(sep1, sep2);
	    instances.put(key, parser);
	}
	return parser;
    }

    private TextListParser parser;
    private char sep1;
    private char sep2;

    // this is a singleton class
    private ComponentListParser(char sep1, char sep2) {
	// Each component is itself split on sep2 by a shared TextListParser.
	parser = TextListParser.getInstance(sep2);
	this.sep1 = sep1;
	this.sep2 = sep2;
    }

    @Override
    public List<List<String>> parse(String str) {
	VCardString vcStr = VCardString.getInstance();
	List<List<String>> list = new ArrayList<List<String>>();
	int i1 = 0;
	// Escaped separators are skipped, so "a\;b;c" splits into "a\;b" and "c".
	int i2 = vcStr.nextSeparator(str, sep1);
	while (i2 >= 0) {
	    list.add(parser.parse(str.substring(i1, i2)));
	    i1 = i2 + 1;
	    i2 = vcStr.nextSeparator(str, sep1, i1);
	}
	// The tail after the last separator is always added, so an empty string yields one empty
	// component and "a;" yields two.
	list.add(parser.parse(str.substring(i1)));

	return list;
    }

    @Override
    public String toString(List<List<String>> list) {
	if (list == null || list.size() == 0)
	    return "";

	// Components are joined with sep1 and no trailing separator, the reverse of the split in
	// parse.
	StringBuffer buf = new StringBuffer(parser.toString(list.get(0)));
	for (int i = 1; i < list.size(); i++) {
	    buf.append(sep1);
	    buf.append(parser.toString(list.get(i)));
	}
	return buf.toString();
    }

}
