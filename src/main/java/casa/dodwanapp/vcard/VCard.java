package casa.dodwanapp.vcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * VCard represents a vCard as described in RFC 6350.
 * 
 * A VCard stores a collection of {@link VCardElement VCardElement}s. It is able to save itself to a
 * {@link Writer Writer} or {@link OutputStream OutputStream} respectively and to load itself from a {@link Reader Reader}
 * or {@link InputStream InputStream}. Additionally it is possible to reassemble a VCard from a
 * {@link VCardReader VCardReader}.
 * 
 * @see VCardReader
 * @see VCardWriter
 */
public class VCard implements Serializable {
    /**
     * The serialVersionUID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A parsed VERSION is accepted only when it is not greater than this value under string
     * comparison.
     */
    private static String maximalVersion = "4.0";

    private String version = "4.0";

    /**
     * The individual variable is mapping from Names to sets, containing corresponding {@link VCardElement VCardElement}s.
     */
    private Hashtable<String, Set<VCardElement<?>>> elements;

    /**
     * Instantiates a new empty VCard.
     */
    public VCard() {
	this.elements = new Hashtable<String, Set<VCardElement<?>>>();
    }

    /**
     * Instantiates a new VCard with the given elements. This is used by {@link VCard#export(Collection) export()}.
     * 
     * @param elements
     *            a {@link Hashtable Hashtable} from Names to {@link Set Set}s
     */
    public VCard(Hashtable<String, Set<VCardElement<?>>> elements) {
	// The table is used as given, not copied, so the caller and this card share it.
	this.elements = elements;
    }

    /**
     * Creates VCard with a subset of the information of this instance.
     * 
     * @param fields
     *            Names of {@link VCardElement VCardElement}s
     * @return a simplified VCard
     */
    public VCard export(Collection<String> fields) {
	// make a new elements collection
	Hashtable<String, Set<VCardElement<?>>> exported = new Hashtable<String, Set<VCardElement<?>>>();
	// copy the fields
	for (String field : fields) {
	    // Sets are shared with this card, not copied, so changes inside a set show up in both
	    // cards.
	    Set<VCardElement<?>> eles = elements.get(field);
	    if (eles != null)
		exported.put(field, eles);
	}
	// make and return a new VCard
	return new VCard(exported);
    }

    /**
     * Sets a {@link VCardElement VCardElement} independent of the cardinality.
     * 
     * No check of any kind is done, so the finished VCard could be invalid. To verify the correctness, call
     * {@link VCard#checkCardinalities() checkCardinalities()}.
     * 
     * @param e
     *            the {@link VCardElement VCardElement}
     * 
     * @see VCardElement
     */
    public void setElement(VCardElement<?> e) {
	String name = e.getName();
	Set<VCardElement<?>> es = new TreeSet<VCardElement<?>>();
	es.add(e);
	// Replaces any existing set for the name with a set holding only this element, under the
	// upper-case key that getElements looks up.
	elements.put(name.toUpperCase(), es);
    }

    /**
     * Adds a {@link VCardElement VCardElement} independent of the cardinality.
     * 
     * No check of any kind is done, so the finished VCard could be invalid. To verify the correctness, call
     * {@link VCard#checkCardinalities() checkCardinalities()}.
     * 
     * @param e
     *            the {@link VCardElement VCardElement}
     * 
     * @see VCardElement
     */
    public void addElement(VCardElement<?> e) {
	String name = e.getName();
	// Lookup upper-cases the name, so new sets are also stored under the upper-case key.
	Set<VCardElement<?>> es = getElements(name);
	if (es == null) {
	    es = new TreeSet<VCardElement<?>>();
	    elements.put(name.toUpperCase(), es);
	}
	// TreeSet drops an element that compares equal to one already present, meaning same name and
	// same value text.
	es.add(e);
    }

    /**
     * Removes the whole {@link Set set} of {@link VCardElement VCardElement}s for a Name.
     * 
     * @param name
     *            determines which {@link Set set} to remove
     * @return true, if the set could be removed (if it existed)
     */
    public boolean removeElement(String name) {
	// Upper-cased like the stored keys.
	return elements.remove(name.toUpperCase()) != null;
    }

    /**
     * Removes a {@link VCardElement element} of the {@link Set set} of {@link VCardElement VCardElement}s for a Name.
     * 
     * @param e
     *            determines which {@link VCardElement element} to remove
     * @return true, if the element could be removed (if it existed)
     */
    public boolean removeElement(VCardElement<?> e) {
	boolean result = false;
	String name = e.getName();
	Set<VCardElement<?>> elements = getElements(name);
	if (elements != null) {
	    // Removal uses compareTo, so any element with the same name and value text is removed.
	    result = elements.remove(e);
	    // remove empty sets
	    if (elements.size() == 0)
		this.elements.remove(name.toUpperCase());
	}
	return result;
    }

    /**
     * Gets the {@link Set Set} of keys in the {@link Hashtable Hashtable} {@link VCard#elements VCard.elements}.
     * 
     * @return the {@link Set Set} of keys in the {@link Hashtable Hashtable} {@link VCard#elements VCard.elements}
     * 
     * @see Set
     */
    public Set<String> getFields() {
	// This is the live key view, so removing a key from it removes it from the card.
	return elements.keySet();
    }

    /**
     * Gets the {@link Set set} of {@link VCardElement VCardElement}s associated with a Name.
     * 
     * @param field
     *            the Name of Element
     * @return the {@link Set set} of {@link VCardElement VCardElement}s
     * 
     * @see Set
     * @see VCardElement
     */
    public Set<VCardElement<?>> getElements(String field) {
	// Returns null when the name is absent; the name must not be null.
	return elements.get(field.toUpperCase());
    }

    /**
     * Gets one {@link VCardElement VCardElement} associated with a Name.
     * 
     * @param field
     *            the Name of the Element
     * @return the found {@link VCardElement VCardElement} or null
     * 
     * @see VCardElement
     */
    public VCardElement<?> getElement(String field) {
	VCardElement<?> result = null;
	Set<VCardElement<?>> es = elements.get(field.toUpperCase());
	if (es != null && es.size() > 0)
	    result = es.iterator().next();
	return result;
    }

    /**
     * Gets the FN value of the VCard.
     * 
     * @return the FN value. never null
     */
    public String getFN() {
	String result = "";
	VCardElement<?> e = getElement("FN");
	if (e != null)
	    result = e.getValue().toString();
	return result;
    }

    // the line separator is '\n'
    @Override
    public String toString() {
	StringBuffer buf = new StringBuffer();
	// Lines are joined with a bare "\n" and no line folding; use save() for output through
	// VCardWriter.
	String ls = "\n";
	// create and append the VCard header
	buf.append("BEGIN:VCARD" + ls).append("VERSION:" + version + ls);
	// append all elements
	for (Set<VCardElement<?>> vs : elements.values()) {
	    for (VCardElement<?> vce : vs) {
		buf.append(vce.toString() + ls);
	    }
	}
	buf.append("END:VCARD");

	return buf.toString();
    }

    /**
     * Parses a VCard from a {@link Reader Reader} using a new instance of {@link VCardReader VCardReader}.
     * 
     * @param in
     *            the {@link Reader Reader}
     * @return the parsed VCard
     * @throws IOException
     * @throws ParseException
     * 
     * @see Reader
     * @see VCardReader
     */
    public static VCard load(Reader in) throws IOException, ParseException {
	return load(new VCardReader(in));
    }

    /**
     * Parses a VCard from a {@link InputStream InputStream} using a new instance of {@link VCardReader VCardReader}.
     * 
     * @param in
     *            the {@link InputStream InputStream}
     * @return the {@link VCard VCard}
     * @throws IOException
     * @throws ParseException
     * 
     * @see InputStream
     * @see VCard
     * @see VCardReader
     */
    public static VCard load(InputStream in) throws IOException, ParseException {
	return load(new VCardReader(in));
    }

    /**
     * Expects BEGIN, then VERSION, then any elements, then END. The reader is closed only on
     * success.
     */
    private static VCard load(VCardReader in) throws IOException, ParseException {
	VCard card = new VCard();
	// get first
	VCardElement<?> ve = in.readElement();

	// begin
	if (ve == null || !ve.getName().equals("BEGIN") || !ve.getValue().toString().equalsIgnoreCase("VCARD"))
	    throw new ParseException("VCard prefix missing", in.getOffset());

	// version
	ve = in.readElement();
	// VERSION has to be the second line; anywhere else, loading fails.
	if (ve == null || !ve.getName().equals("VERSION"))
	    throw new ParseException("VCard version missing", in.getOffset());
	// Versions that compare greater than maximalVersion as strings are rejected.
	card.version = ve.getValue().toString();
	if (!card.checkVersion())
	    throw new ParseException("VERSION " + card.version + " not supported", in.getOffset());

	// add elements
	VCardElement<?> old = null;
	ve = in.readElement();
	// END lines are not stored as elements; everything before END goes through addElement.
	while (ve != null && !ve.getName().equals("END")) {
	    card.addElement(ve);
	    old = ve;
	    ve = in.readElement();
	}

	// end
	if (ve == null)
	    // no END line was read, check the last element instead
	    ve = old;

	// If the input ends right after VERSION, both ve and old are null.
	String name = ve != null ? ve.getName() : null;
	Object value = ve != null ? ve.getValue() : null;
	if (name == null || value == null || !name.equals("END") || !value.toString().equalsIgnoreCase("VCARD"))
	    throw new ParseException("VCard suffix missing", in.getOffset());

	// the FN has to exist
	if (card.getElement("FN") == null)
	    throw new ParseException("VCard FN missing", in.getOffset());

        // verify cardinalities
        if (!card.checkCardinalities()) {
            throw new ParseException("VCard cardinalities error", in.getOffset());
        }

	// The reader is closed only on success; when a ParseException is thrown it stays open.
	in.close();

	return card;
    }

    /**
     * Saves the VCard to a {@link Writer Writer} using a new instance of {@link VCardWriter VCardWriter}.
     * 
     * @param out
     *            the {@link Writer Writer}
     * @throws IOException
     * 
     * @see Writer
     * @see VCardWriter
     */
    public void save(Writer out) throws IOException {
	save(new VCardWriter(out));
    }

    /**
     * Saves the VCard to a {@link OutputStream OutputStream} using a new instance of {@link VCardWriter VCardWriter}.
     * 
     * @param out
     *            the {@link OutputStream OutputStream}
     * @throws IOException
     * 
     * @see OutputStream
     * @see VCardWriter
     */
    public void save(OutputStream out) throws IOException {
	save(new VCardWriter(out));
    }

    /**
     * BEGIN, VERSION and END come from fields of this object, not from stored elements, and the
     * writer is closed when done.
     */
    private void save(VCardWriter out) throws IOException {
	// begin
	out.writeElement(VCardElement.makeElement("BEGIN", "VCARD"));

	// version
	out.writeElement(VCardElement.makeElement("VERSION", version));

	// elements
	for (Set<VCardElement<?>> vs : elements.values()) {
	    for (VCardElement<?> vce : vs) {
		out.writeElement(vce);
	    }
	}

	// end
	out.writeElement(VCardElement.makeElement("END", "VCARD"));

	out.close();
    }

    /**
     * Verifies that all VCard fields have the correct cardinalities.
     * 
     * @return {@code true} if all VCard fields have correct cardinalities
     */
    public boolean checkCardinalities() {
        boolean result = true;
        // The loop stops at the first field that fails.
        for (Enumeration<String> keys = elements.keys(); result && keys.hasMoreElements();) {
            String field = keys.nextElement();
            String cardinality = VCardElementDescription.getInstance(field).getCardinality();
            int cardinalityInt = cardinality(getElements(field));
            // has to have some
            if (cardinality.startsWith("1")) {
                // In a cardinality such as "1*" the leading "1" means at least one. The trailing
                // check below may overwrite this result.
                result = cardinalityInt > 0 ? true : false;
            }
            // has to be singular
            if (cardinality.endsWith("1")) {
                // A cardinality ending in "1" allows at most one. For "1" alone, both checks run
                // and the second decides the result.
                result = cardinalityInt <= 1 ? true : false;
            }
            if (!result) {
                // The failing field and its count are written to standard error.
                System.err.println(field + "=" + cardinalityInt);
            }
        }
        return result;
    }

    private boolean checkVersion() {
	// String comparison, so "3.0" passes and "4.1" fails against "4.0".
	return version != null && maximalVersion.compareTo(version) >= 0;
    }

    /**
     * Elements that share an ALTID count once. For example, two with ALTID=1 plus one with none
     * give a count of 2.
     */
    private int cardinality(Set<VCardElement<?>> elements) {
	List<String> altIds = new ArrayList<String>();
	int cardinality = 0;

        for (VCardElement<?> vce : elements) {
            String altId = vce.getParamValue("ALTID");
            if (altId == null)
                cardinality++;
            else if (!altIds.contains(altId)) {
                altIds.add(altId);
                cardinality++;
            }
        }
	return cardinality;
    }
}
