package casa.dodwanapp.vcard;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Allows Access to {@link VCardElementDescription VCardElementDescription}s, which are associated with their Names.
 * 
 * @see VCardElement
 */
public class VCardElementDescription {
    // category, then entries of name,cardinality[,type]
    private static String[][] descriptions = {
            {
                    "General",
                    "BEGIN,1,TEXT",
                    "END,1,TEXT",
                    "SOURCE,*",
                    "KIND,*1,TEXT",
                    "XML,*" },
            {
                    "Identification",
                    "FN,1*,TEXT",
                    "N,*1,COMPONENTLIST",
                    "NICKNAME,*,TEXTLIST",
                    "PHOTO,*,URI",
                    "BDAY,*1",
                    "ANNIVERSARY,*1",
                    "GENDER,*1" },
            {
                    "Addressing",
                    "ADR,*" },
            {
                    "Communications",
                    "TEL,*",
                    "EMAIL,*",
                    "IMPP,*",
                    "LANG,*" },
            {
                    "Geographical",
                    "TZ,*",
                    "GEO,*" },
            {
                    "Organizational",
                    "TITLE,*",
                    "ROLE,*",
                    "LOGO,*",
                    "ORG,*",
                    "MEMBER,*,URI",
                    "RELATED,*" },
            {
                    "Explanatory",
                    "CATEGORIES,*",
                    "NOTE,*",
                    "PRODID,*1",
                    "REV,*1,TEXT",
                    "SOUND,*",
                    "UID,*1,URI",
                    "CLIENTPIDMAP,*",
                    "URL,*",
                    "VERSION,1" },
            {
                    "Security",
                    "KEY,*,URI" },
            {
                    "Calendar",
                    "FBURL,*",
                    "CALADRURI,*",
                    "CALURI,*" } };

    /**
     * Returned for names not in the table: cardinality "*", category "Other", type TEXT, and a
     * null key.
     */
    private static VCardElementDescription defaultInstance = new VCardElementDescription();
    private static Hashtable<String, VCardElementDescription> instances = new Hashtable<String, VCardElementDescription>();
    static {
	// Element 0 of each group is the category; the rest are entries.
	for (String[] group : descriptions) {
	    for (int i = 1; i < group.length; i++) {
		VCardElementDescription instance = parse(group[i], group[0]);
		instances.put(instance.key, instance);
	    }
	}
    }

    private static VCardElementDescription parse(String str, String category) {
	VCardElementDescription result = new VCardElementDescription();
	// The type name must match a ValueType constant, or valueOf throws while the class is loading.
	String[] splits = str.split(",");
	result.key = splits[0];
	result.cardinality = splits[1];
	if (splits.length > 2)
	    result.type = ValueType.valueOf(splits[2]);
	result.category = category;
	return result;
    }

    /**
     * Gets all VCard element [instances].
     * 
     * @return {@link #instances}.values()
     * @see VCardElementDescription
     * @see VCardElement
     */
    public static Collection<VCardElementDescription> getInstances() {
	return instances.values();
    }

    /**
     * Gets the VCardElementDescription associated with the Name.
     * 
     * @param key
     *            the Name
     * @return the found VCardElementDescription or the {@link #defaultInstance defaultInstance} if not found
     * @see VCardElement
     * @see #instances
     */
    public static VCardElementDescription getInstance(String key) {
	// Lookup ignores case, and it never returns null.
	VCardElementDescription result = instances.get(key.toUpperCase());
	if (result == null)
	    result = defaultInstance;
	return result;
    }

    private VCardElementDescription() {}

    private String key;
    private String cardinality = "*";
    private String category = "Other";
    private ValueType type = ValueType.TEXT;

    /**
     * Loads the localizedStrings by calling
     * {@link ResourceBundle#getBundle(String, Locale) ResourceBundle.getBundle}(
     * "casa.dodwanapp.vcard.language.MessagesBundle",{@link Locale#getDefault() Locale.getDefault()})
     * 
     * @see Locale
     * @see ResourceBundle
     */
    public final ResourceBundle localizedStrings = ResourceBundle.getBundle("casa.dodwanapp.vcard.language.MessagesBundle",
            Locale.getDefault());

    /**
     * Gets the Name.
     * 
     * @return the Name
     */
    public String getKey() {
	return key;
    }

    /**
     * Gets the Common Name.
     * 
     * @return the Common Name
     */
    public String getName() {
	// The default instance has no key and is named by its category, "Other".
	return key != null ? localizedStrings.getString(key) : category;
    }

    /**
     * Gets the cardinality.
     * 
     * @return the cardinality
     */
    public String getCardinality() {
	return cardinality;
    }

    /**
     * Gets the category.
     * 
     * @return the category
     */
    public String getCategory() {
	return category;
    }

    /**
     * Gets the {@link ValueType ValueType}.
     * 
     * @return the {@link ValueType ValueType}
     * @see ValueType
     */
    public ValueType getType() {
	return type;
    }
}
