package casa.dodwanapp.vcard;

/**
 * The value types named in the table of {@link VCardElementDescription VCardElementDescription}.
 * 
 * @see VCardElement#makeElement(String, String)
 */
public enum ValueType {
    TEXT, TEXTLIST, COMPONENTLIST, URI
}
