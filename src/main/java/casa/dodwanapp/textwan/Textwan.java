/*
 * Connects a text-messaging service to the Dodwan publish/subscribe layer. The constructor builds
 * a reception listener and a sender, and both pass their entries to one shared archiver. enable()
 * needs a ContactsEnvironment instance. With it, enable() subscribes to documents addressed to the
 * local user's full name or groups, adds a relay subscription, and listens for identity changes,
 * each of which rebuilds the reception subscription. disable() removes both subscriptions. The
 * most recently constructed instance is kept in a static field for getInstance().
 */
package casa.dodwanapp.textwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.MyDetailsListener;

import java.util.Set;

public class Textwan extends Service implements MyDetailsListener {

	public static final String DODWAN_DST = "_dst"; /* destination host list */

	public static final String TEXTWAN_STYPE = "textwan";
	public static final String ENTRY_TYPE = "_etype";
	public static final String KEY_SRC = "textsrc";
	public static final String KEY_DEST = "textdst";
	public static final String KEY_ENC = "textenc";
	public static final String KEY_SIG = "textsig";
	public static final String KEY_STYPE = "_stype";

	private static final String RECEP_SUBSCRIPTION_KEY="textwan:reception";
	private static final String RELAY_SUBSCRIPTION_KEY="textwan:relay";

	private static Textwan instance_;
	public TextsArchiver textsArchiver;
	public TextwanReceptionListener textwanReceptor;
	public TextwanSender textwanSender;
	public Dodwan dodwan;
	public ContactsEnvironment contacts = null;

	private Console console_ = null;

	public Textwan(Dodwan dodwan) {
		super();
		// getInstance() returns null until a constructor has run, and after that it returns the
		// latest instance.
		instance_ = this;
		this.dodwan = dodwan;
		textsArchiver = new TextsArchiver();
		textwanReceptor = new TextwanReceptionListener(dodwan);
		// The receptor and the sender report to the same archiver, so it holds both received and
		// sent entries.
		textwanReceptor.addListener(textsArchiver);
		textwanSender = new TextwanSender(dodwan);
		textwanSender.addListener(textsArchiver);
	}

	public static Textwan getInstance() {
		return instance_;
	}

	public String getId() {
		// contacts is set only by enable(), so the id is an empty string before then or when no
		// contacts instance was found.
		if (contacts != null) {
			return contacts.getMyUid();
		}
		return "";
	}

	public void enable() {
		super.enable();
		contacts = ContactsEnvironment.getInstance();
		// addReceptionSubscription reads the name and group ids from contacts, so without contacts
		// no subscription is made.
		if (contacts != null) {
			addReceptionSubscription();
			addRelaySubscription();
			contacts.addMyDetailsListener(this);
		}
		else {
			System.err.println("Textwan#enable(): no Contacts instance found");
		}
	}

	public void disable() {
		removeReceptionSubscription();
		removeRelaySubscription();
		super.disable();
	}

	public Console console() { 
		if (console_ == null) {
			console_ = new TextwanConsole(this);
		}
		return console_; 
	}

	private void addReceptionSubscription() {
		// Matches messages addressed to our full name or to any of our groups
		StringBuffer dstExpression = new StringBuffer(200);
		String myFullName = contacts.getMyFullName();
		if (myFullName != null) {
			// TextwanSender writes the destination as ",gid,", so the commas match whole list
			// elements. For example, name bob and group g1 give ".*,bob,.*|.*,g1,.*".
			dstExpression.append(".*,"+myFullName+",.*");
		}
		for (String gid: contacts.getMyGids())  dstExpression.append("|.*,"+gid+",.*");

		Descriptor descriptor = new Descriptor();
		descriptor.setAttribute(KEY_STYPE, TEXTWAN_STYPE);
		descriptor.setAttribute(KEY_DEST, new String(dstExpression));
		Logger.log("Textwan", " subscribe(key="+RECEP_SUBSCRIPTION_KEY+"," + descriptor +")");
		dodwan.pubSubService.addSubscription(RECEP_SUBSCRIPTION_KEY, descriptor, textwanReceptor);
	}

	private void removeReceptionSubscription() {
		Logger.log("Textwan", " unsubscribe(key="+RECEP_SUBSCRIPTION_KEY+")");
		dodwan.pubSubService.removeSubscription(RECEP_SUBSCRIPTION_KEY);
	}

	private void addRelaySubscription() {
		Descriptor descriptor = new Descriptor();
		descriptor.setAttribute(KEY_STYPE, TEXTWAN_STYPE);
		Logger.log("Textwan", " subscribe(key="+RELAY_SUBSCRIPTION_KEY+"," + descriptor +")");
		// This subscription matches every textwan document whatever its destination, and it has no
		// processor attached.
		dodwan.pubSubService.addSubscription(RELAY_SUBSCRIPTION_KEY, descriptor, null);
	}

	private void removeRelaySubscription() {
		Logger.log("Textwan", " unsubscribe(key="+RELAY_SUBSCRIPTION_KEY+")");
		dodwan.pubSubService.removeSubscription(RELAY_SUBSCRIPTION_KEY);
	}

	public void myUidUpdated(String myUid) {
		// Removing and then re-adding under the same key rebuilds the destination expression from
		// the current contacts details.
		removeReceptionSubscription();
		addReceptionSubscription();
	}

	/**
	 * A change in group membership alters the alternatives in the expression, so the reception
	 * subscription is rebuilt the same way.
	 */
	public void myGidsUpdated(Set<String> myGids) {
		removeReceptionSubscription();
		addReceptionSubscription();
	}

}
