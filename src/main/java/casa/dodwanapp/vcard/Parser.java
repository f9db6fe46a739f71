package casa.dodwanapp.vcard;

import java.io.Serializable;

/**
 * Parser is the interface for parsing and converting VCard entries.
 * 
 * This is used by {@link VCardElement#parse(String) VCardElement#parse} and
 * {@link VCardElement#valueToString() VCardElement#valueToString}.
 * 
 * @see VCardElement
 */
public interface Parser<T> extends Serializable {
    /**
     * Parses a VCard string into the value type {@code T}.
     * 
     * @param str
     *            the VCard string
     * @return the value
     */
    public T parse(String str);

    /**
     * Converts the value into a string parsable by
     * {@link #parse(String) parse()}.
     * 
     * @param value
     *            the value
     * @return the string
     */
    public String toString(T value);
}
