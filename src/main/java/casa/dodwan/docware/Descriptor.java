package casa.dodwan.docware;

import casa.dodwan.util.Keyable;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The attributes (name to value) that describe a document. The same class serves as a pattern,
 * whose values are regular expressions matched against whole values. The system fields (id,
 * dates, number of fragments, source) are reserved attributes, so the map holds everything.
 * Equality is identity: two subscriptions may carry equal patterns.
 */
public class Descriptor implements Keyable<String> {

	/**
	 * The TreeMap keeps names sorted, so toString and getNames list attributes in name order.
	 */
	private Map<String, String> attributes_ = new TreeMap<String, String>();

	public Descriptor() {
	}

	public Descriptor(Descriptor desc) {
		// A map of its own: later changes to either descriptor do not reach the other.
		attributes_.putAll(desc.attributes_);
	}

	/**
	 * Parses the one-word form of the consoles, "name=value;name2=value2", which toString() prints.
	 */
	public static Descriptor fromAttributes(String attributes) {
		if (attributes == null || attributes.isEmpty()) {
			throw new IllegalArgumentException("empty descriptor");
		}
		Descriptor desc = new Descriptor();
		// Only the first '=' splits, so values may hold '=' but not ';': "a=1;b=x=y" gives a=1 and
		// b=x=y. i <= 0 rejects an empty name.
		for (String item : attributes.split(";")) {
			int i = item.indexOf('=');
			if (i <= 0) {
				throw new IllegalArgumentException("not a name=value pair: " + item);
			}
			desc.setAttribute(item.substring(0, i), item.substring(i + 1));
		}
		return desc;
	}

	public String getAttribute(String name) {
		return attributes_.get(name);
	}

	public void setAttribute(String name, String value) {
		// A null value removes the attribute, so the map never holds a null value.
		if (value == null) {
			attributes_.remove(name);
		} else {
			attributes_.put(name, value);
		}
	}

	public void removeAttribute(String name) {
		attributes_.remove(name);
	}

	public Iterable<String> getNames() {
		// A copy of the names, so callers may change attributes while iterating.
		return new ArrayList<String>(attributes_.keySet());
	}

	public String getDocumentId() {
		return getAttribute("_docid");
	}

	public void setDocumentId(String docId) {
		setAttribute("_docid", docId);
	}

	/**
	 * Host, time and a host-seeded random string: unique across nodes and safe as a file name.
	 */
	public void setUniqueDocumentId() {
		// The time is in base 36: 1000000 ms gives "lfls".
		setDocumentId(SystemEnvironment.host + "_" + Long.toString(System.currentTimeMillis(), 36) + "_"
				+ StringGenerator.generate(8));
	}

	public String getKey() {
		return getDocumentId();
	}

	public Date getDeadline() {
		return getDate("_deadline");
	}

	public void setDeadline(Date deadline) {
		setAttribute("_deadline", deadline == null ? null : Long.toString(deadline.getTime()));
	}

	public long getLifetime() {
		String value = getAttribute("_ltime");
		// -1 when no lifetime is set.
		return value == null ? -1 : Long.parseLong(value);
	}

	public void setLifetime(long lifetime) {
		setAttribute("_ltime", Long.toString(lifetime));
	}

	public int getNbFragments() {
		String value = getAttribute("_nbfrag");
		// 0 when the count is not set.
		return value == null ? 0 : Integer.parseInt(value);
	}

	public void setNbFragments(int nbFragments) {
		setAttribute("_nbfrag", Integer.toString(nbFragments));
	}

	/** The emission date. */
	public Date getDate() {
		return getDate("_date");
	}

	public void setDate(Date date) {
		// date must not be null, unlike the deadline.
		setAttribute("_date", Long.toString(date.getTime()));
	}

	private Date getDate(String name) {
		String value = getAttribute(name);
		return value == null ? null : new Date(Long.parseLong(value));
	}

	public String getSource() {
		return getAttribute("_src");
	}

	public void setSource(String source) {
		setAttribute("_src", source);
	}

	public void setDestination(String destination) {
		setAttribute("_dst", destination);
	}

	public String getServiceType() {
		return getAttribute("_stype");
	}

	/**
	 * Tells whether this descriptor satisfies the pattern: every attribute of the pattern is present
	 * here and its whole value matches the pattern's regular expression.
	 */
	public boolean matches(Descriptor pattern) {
		for (Map.Entry<String, String> entry : pattern.attributes_.entrySet()) {
			String value = attributes_.get(entry.getKey());
			// String.matches needs the whole value to match: pattern "ab" rejects "abc". A pattern
			// with no attributes matches every descriptor.
			if (value == null || !value.matches(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the ids of the descriptors that satisfy this pattern.
	 */
	public Collection<String> getMatchingKeys(Collection<Descriptor> descriptors) {
		Collection<String> keys = new ArrayList<String>();
		for (Descriptor desc : descriptors) {
			if (desc.matches(this)) {
				// The id is null for a matching descriptor without _docid.
				keys.add(desc.getDocumentId());
			}
		}
		return keys;
	}

	/**
	 * fromAttributes reads this back only when no name holds '=' and no value holds ';', and not
	 * for an empty descriptor, which prints "".
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> entry : attributes_.entrySet()) {
			if (buffer.length() > 0) {
				buffer.append(';');
			}
			buffer.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return buffer.toString();
	}
}
