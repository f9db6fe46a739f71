package casa.dodwan.android.contacts;

import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.ContactsService;

/**
 * Names shown for user or group ids such as "pseudo@host". Static helpers only; the private
 * constructor prevents instances.
 */
public final class ContactsUtils {

	private ContactsUtils() {
	}

	/**
	 * The nickname of a known contact, otherwise the pseudo of the id; "" for null.
	 */
	public static String getDisplayName(String fn) {
		if (fn == null)
			return "";
		// An unknown id falls back to its pseudo part.
		Contact contact = ContactsService.getInstance().getContact(fn);
		return contact != null ? contact.getNickname() : getPseudo(fn);
	}

	/**
	 * Display names of comma-separated ids, joined with ", "; "" for null or "".
	 */
	public static String getDisplayNames(String fns) {
		if (fns == null || fns.equals(""))
			return "";
		StringBuffer buffer = new StringBuffer();
		// Ids are not trimmed: "a@h, b@h" passes " b@h" with its space.
		for (String fn : fns.split(",")) {
			if (buffer.length() > 0)
				buffer.append(", ");
			buffer.append(getDisplayName(fn));
		}
		return buffer.toString();
	}

	/**
	 * "Name (nickname)" for a known contact, otherwise the id itself.
	 */
	public static String getFullDisplayName(String fn) {
		Contact contact = ContactsService.getInstance().getContact(fn);
		// An unknown id is shown unchanged.
		return contact != null ? getFullDisplayName(contact) : fn;
	}

	/**
	 * "Name (nickname)", or the nickname when the contact has no name.
	 */
	public static String getFullDisplayName(Contact contact) {
		String name = contact.getName();
		// An empty name and a null one both fall back to the nickname.
		if (name == null || name.equals(""))
			return contact.getNickname();
		return name + " (" + contact.getNickname() + ")";
	}

	public static String getPseudo(String fn) {
		return casa.dodwanapp.contacts.ContactsUtils.getPseudo(fn);
	}
}
