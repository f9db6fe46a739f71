package casa.dodwanapp.vcard;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * VCardElement represents a VCard element as described in RFC 6350.
 * 
 * This element has a {@link Hashtable Hashtable} of {@link VCardParam VCardParam}s, a group and a name plus a value. The
 * VCardElement parses itself from a VCard string or writes itself back to a string. The {@link #value value} can be converted
 * using a {@link #valueParser parser} created with {@link TextParser#getInstance() TextParser.getInstance()},
 * {@link TextListParser#getInstance(char) TextListParser.getInstance(char)} or
 * {@link ComponentListParser#getInstance(char, char) ComponentListParser.getInstance(char, char)}.
 * 
 * 
 * @see VCardParam
 * @see Parser
 * @see TextParser
 * @see TextListParser
 * @see ComponentListParser
 */
public class VCardElement<T> implements Serializable, Comparable<VCardElement<T>> {
    /**
     * The serialVersionUID for serialization.
     */
    private static final long serialVersionUID = 1L;

    private String group;
    private String name;
    /**
     * Params are keyed by name, so adding a second param with the same name replaces the first.
     */
    private Hashtable<String, VCardParam> params = new Hashtable<String, VCardParam>();

    private Parser<T> valueParser;
    private T value;

    /**
     * The parser is fixed at creation, chosen from the element's type in VCardElementDescription.
     */
    private VCardElement(String name, Parser<T> valueParser) {
	this.name = name;
	this.valueParser = valueParser;
    }

    /**
     * Creates a {@link VCardElement VCardElement} and sets its Name.
     * 
     * @param name
     *            the Name
     * @return a {@link VCardElement VCardElement} with the parser chosen according to its Name
     * 
     * @see VCardElementDescription
     * @see TextParser
     * @see TextListParser
     * @see ComponentListParser
     */
    public static VCardElement<?> makeElement(String name) {
	return makeElement(name, null);
    }

    /**
     * Creates a {@link VCardElement VCardElement}, sets its Name and value.
     * 
     * @param name
     *            the Name
     * @param vCardString
     *            the vCardString
     * @return a {@link VCardElement VCardElement} with the parser chosen according to its Name
     * 
     * @see VCardElementDescription
     * @see TextParser
     * @see TextListParser
     * @see ComponentListParser
     */
    public static VCardElement<?> makeElement(String name, String vCardString) {
	VCardElement<?> result;
	// The name is upper-cased so that lookups and stored names use the same case.
	String nameUpper = name.toUpperCase();
	ValueType valType = VCardElementDescription.getInstance(nameUpper).getType();
	switch (valType) {
	case TEXTLIST:
	    result = new VCardElement<List<String>>(nameUpper, TextListParser.getInstance(','));
	    break;
	case COMPONENTLIST:
	    result = new VCardElement<List<List<String>>>(nameUpper, ComponentListParser.getInstance(';', ','));
	    break;
	// Types other than TEXTLIST and COMPONENTLIST, such as TEXT, URI and names not in the table,
	// are handled as plain text.
	default:
	    result = new VCardElement<String>(nameUpper, TextParser.getInstance());
	    break;
	}

	// With no string, the value stays null until it is set or parsed.
	if (vCardString != null)
	    result.parseValue(vCardString);

	return result;
    }

    /**
     * Sets the group
     * 
     * @param group
     *            the new group
     * 
     * @see #getGroup() getGroup()
     */
    public void setGroup(String group) {
	this.group = group;
    }

    /**
     * Sets the Value
     * 
     * @param t
     *            the new Value
     * 
     * @see #getValue() getValue()
     */
    public void setValue(T t) {
	this.value = t;
    }

    /**
     * Adds a {@link VCardParam VCardParam}.
     * 
     * @param param
     *            the {@link VCardParam VCardParam}
     */
    public void addParam(VCardParam param) {
	params.put(param.getName(), param);
    }

    /**
     * Gets the group.
     * 
     * @return the group
     * 
     * @see #setGroup(String) setGroup()
     */
    public String getGroup() {
	return group;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     * 
     * @see #makeElement(String) makeElement()
     * @see #makeElement(String, String) makeElement()
     */
    public String getName() {
	return name;
    }

    /**
     * Gets the {@link VCardParam VCardParam}s.
     * 
     * @return the {@link VCardParam VCardParam}s
     * 
     * @see VCardParam
     */
    public Collection<VCardParam> getParams() {
	return params.values();
    }

    /**
     * Gets a {@link VCardParam VCardParam}, which is associated with a Name.
     * 
     * @param key
     *            the Name
     * @return the {@link VCardParam VCardParam}
     * 
     * @see VCardParam
     */
    public VCardParam getParam(String key) {
	return params.get(key);
    }

    /**
     * Gets the first value of the {@link VCardParam VCardParam} associated with a Name.
     * 
     * @param key
     *            the Name
     * @return the first value of the {@link VCardParam VCardParam} found or null
     * 
     * @see VCardParam
     */
    public String getParamValue(String key) {
	String result = null;
	VCardParam param = getParam(key);
	if (param != null) {
	    result = param.getValue();
	}
	return result;
    }

    /**
     * Gets the Value.
     * 
     * @return the Value
     * 
     * @see #setValue(Object) setValue()
     */
    public T getValue() {
	return value;
    }

    /**
     * Converts the {@link #value value} into a string parsable by {@link #parseValue(String) parse()}.
     * 
     * @return the string
     * 
     * @see #getValue() getValue()
     * @see #parseValue(String) parseValue()
     */
    public String valueToString() {
	VCardString vCardString = VCardString.getInstance();
	// The value is converted by its parser and then unescaped. compareTo uses this result for
	// ordering.
	return vCardString.unescape(valueParser.toString(value));
    }

    /**
     * Gets this VCardElement as a string.
     * 
     * @return the string
     * 
     * @see #getGroup() getGroup()
     * @see #getName() getName()
     * @see #getParams() getParams()
     * @see #valueToString() valueToString()
     */
    public String toString() {
	VCardString vCardString = VCardString.getInstance();
	StringBuffer buf = new StringBuffer();
	if (group != null)
	    buf.append(group + ".");
	// Param values are escaped one by one by VCardParam, so commas between them stay separators.
	buf.append(vCardString.escape(name));
	for (VCardParam param : params.values()) {
	    buf.append(";" + param.toString());
	}
	// The value is written as the parser produces it, with no further escaping.
	buf.append(":").append(valueParser.toString(value));
	return buf.toString();
    }

    /**
     * Extracts the Name from a VCard String.
     * 
     * @param vCardString
     *            the VCard String
     * @return the Name
     */
    public static String parseName(String vCardString) {
	VCardString vcStr = VCardString.getInstance();
	// find the start of the name
	// (group or name or params or value)
	int i1 = vcStr.nextSeparator(vCardString, '.');
	// find the end of the name
	// (params or value)
	int i2 = vcStr.nextSeparator(vCardString, ';');
	int i3 = vcStr.nextSeparator(vCardString, ':');

	// only if there are no params,
	// the name ends before the value
	if (i2 < 0 || i2 >= i3)
	    i2 = i3;

	// if there is a group,
	// the name startes after it
	int name_start = 0;
	// A dot after the end of the name belongs to a param or the value, not to a group.
	if (i1 >= 0 && i1 < i2) {
	    name_start = i1 + 1;
	}
	// some failure here?
	if (name_start < 0 || i2 < 0) {
	    System.out.println(vCardString + ": " + name_start + "," + i2);
	}

	// The name keeps its original case; makeElement upper-cases it afterwards.
	return vCardString.substring(name_start, i2);
    }

    /**
     * Gets a {@link VCardElement VCardElement} from a {@link String String}.
     * 
     * @param vCardString
     *            the {@link String String}
     * @return the {@link VCardElement VCardElement}
     * @see #parseName(String) parseName()
     * @see #parseElement(String) parseElement()
     * @see #makeElement(String) makeElement()
     */
    public static VCardElement<?> parse(String vCardString) {
	// The element is created from the name first so that the right value parser is chosen. Parsing
	// the full line then sets the group, name and params.
	VCardElement<?> e = makeElement(parseName(vCardString));
	e.parseElement(vCardString);
	return e;
    }

    /**
     * Sets the {@link #value value} by parsing a string.
     * 
     * @param vCardString
     *            the string
     * @see #setValue(Object) setValue()
     */
    public void parseValue(String vCardString) {
	value = valueParser.parse(vCardString);
    }

    /**
     * Sets the Group and the {@link #value value} by parsing a string.
     * 
     * @param vCardString
     *            the string
     * @see #setValue(Object) setValue()
     */
    public void parseElement(String vCardString) {
	VCardString vcStr = VCardString.getInstance();
	// find the value.
	// if there is non, then this is not a valid VCard line
	int vs = vcStr.nextSeparator(vCardString, ':');
	if (vs >= 0) {
	    value = valueParser.parse(vCardString.substring(vs + 1));

	    String left = vCardString.substring(0, vs);
	    int gn = vcStr.nextSeparator(left, '.');
	    // A dot after a ';' is in a param, not after a group.
	    if (gn >= 0 && left.lastIndexOf(';', gn) < 0) {
		group = left.substring(0, gn);
		// continue to parse the Elements name
		left = left.substring(gn + 1);
	    }
	    int ns = vcStr.nextSeparator(left, ';');
	    String params = null;
	    if (ns < 0)
		name = left;
	    else {
		// This replaces the upper-cased name from makeElement with the name as it appears in the
		// line.
		name = left.substring(0, ns);
		params = left.substring(ns + 1);
	    }
	    if (params != null) {
		int ps = vcStr.nextSeparator(params, ';');
		while (ps >= 0) {
		    // Params are split on each unescaped ';', and the last piece is parsed after the loop.
		    VCardParam p = VCardParam.parse(params.substring(0, ps));
		    if (p != null)
			addParam(p);
		    params = params.substring(ps + 1);
		    ps = vcStr.nextSeparator(params, ';');
		}
		VCardParam p = VCardParam.parse(params);
		if (p != null)
		    addParam(p);
	    }
	}
    }

    /**
     * Compares this object with the specified object for order.
     * 
     * @param that
     *            the the object to be compared.
     * @return a negative {@link Integer Integer}, zero, or a positive {@link Integer Integer} as this object is less than,
     *         equal to, or greater than the specified object.
     */
    public int compareTo(VCardElement<T> that) {
	// Ordering uses name, then value text, so the TreeSet treats two elements as duplicates when
	// both match, even with different params.
	int result = this.name.compareTo(that.name);
	if (result == 0)
	    result = this.valueToString().compareTo(that.valueToString());
	return result;
    }
}
