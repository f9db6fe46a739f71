package casa.dodwanapp.vcard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * VCardParam represents VCard fieldparameters as described in RFC 6350.
 * 
 * This element has a name plus a list of values.
 * 
 * @see TextListParser
 * @see VCardElement
 */
public class VCardParam implements Serializable {
    /**
     * The serialVersionUID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Param values are split and joined on commas.
     */
    private static TextListParser parser = TextListParser.getInstance(',');

    private String name;
    private List<String> values = new ArrayList<String>();

    /**
     * Instantiates a new VCardParam.
     * 
     * @param name
     *            name of the Param and with no value
     */
    public VCardParam(String name) {
	this.name = name;
    }

    /**
     * Instantiates a new VCardParam.
     * 
     * @param name
     *            name of the Param
     * @param value
     *            the first value of the Param
     */
    public VCardParam(String name, String value) {
	this(name);
	values.add(value);
    }

    /**
     * Instantiates a new VCardParam.
     * 
     * @param name
     *            name of the Param
     * @param values
     *            the values of the Param
     */
    public VCardParam(String name, List<String> values) {
	this(name);
	// The list given is used as the value list itself, not copied, so later changes on either side
	// show up in both.
	this.values = values;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
	return name;
    }

    /**
     * Gets the values.
     * 
     * @return the values
     */
    public List<String> getValues() {
	return values;
    }

    /**
     * Gets the first value.
     * 
     * @return the first value or null if there arent any
     */
    public String getValue() {
	// Returns null for a param that has no value.
	return values.size() > 0 ? values.get(0) : null;
    }

    /**
     * Sets the only value.
     * 
     * All existing values are removed before the new value is added.
     * 
     * @param value
     *            the new value
     */
    public void setValue(String value) {
	values.clear();
	addValue(value);
    }

    /**
     * Adds a value at a specific position.
     * 
     * @param i
     *            the position
     * @param value
     *            the value
     * 
     * @see List#add(int, Object)
     */
    public void addValue(int i, String value) {
	values.add(i, value);
    }

    /**
     * Adds a value at the end of the list.
     * 
     * @param value
     *            the value
     * 
     * @return true
     * 
     * @see List#add(Object)
     */
    public boolean addValue(String value) {
	return values.add(value);
    }

    /**
     * Removes the value at position.
     * 
     * @param index
     *            the position
     * @return the removed value
     * 
     * @see List#remove(int)
     */
    public String removeValue(int index) {
	return values.remove(index);
    }

    /**
     * Removes the first value matching.
     * 
     * @param value
     *            the value
     * @return true if this List changed as a result of the call
     * 
     * @see List#remove(Object)
     */
    public boolean removeValue(String value) {
	return values.remove(value);
    }

    /**
     * Gets this VCardParam as a string.
     * 
     * @return the string
     * 
     * @see #getName() getName()
     * @see #getValues() getValues()
     */
    public String toString() {
	StringBuffer buf = new StringBuffer(name);

	// A param with no values is written as its bare name, with no '='.
	if (values.size() > 0) {
	    buf.append('=');
	    buf.append(parser.toString(values));
	}

	return buf.toString();
    }

    /**
     * Gets a {@link VCardParam VCardParam} from a {@link String String}.
     * 
     * @param vCardString
     *            the {@link String String}
     * @return the {@link VCardParam VCardParam}
     * 
     */
    public static VCardParam parse(String vCardString) {
	VCardParam param;
	VCardString vcStr = VCardString.getInstance();
	// Only the first unescaped '=' splits name from values, and the name is not unescaped.
	int si = vcStr.nextSeparator(vCardString, '=');
	if (si < 0) {
	    // A param written without '=' becomes a name-only param with no values.
	    param = new VCardParam(vcStr.unescape(vCardString));
	} else {
	    String name = vCardString.substring(0, si);
	    List<String> values = parser.parse(vCardString.substring(si + 1));
	    param = new VCardParam(name, values);
	}
	return param;
    }
}
