/*
 * Manages the local contact book on top of a Dodwan publish/subscribe node. It adds, updates and
 * removes users and groups in the object from Contacts.getInstance(), notifies registered
 * listeners, and spreads vCards. On construction it subscribes to descriptors whose "_stype" is
 * "vcard". Each received document is fetched into a temporary file in the contacts directory,
 * parsed, moved to the contact's own file and added without being published again. The local
 * user's card is published when it is set up or changes, and a group's card when the group is
 * added; older cached revisions of a card are cancelled first. The last constructed instance is
 * kept in a static field for getInstance.
 */
package casa.dodwanapp.contacts;

import casa.dodwan.crypto.CryptoService;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;
import casa.dodwan.util.TCPConsole;
import casa.dodwan.util.TimeParser;
import casa.dodwanapp.vcard.VCard;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ContactsService extends Service implements Serializable,Processor<Descriptor>{
	
	private static final long serialVersionUID=1L;
	
	public static final String FN="FN";
	public static final String UID="UID";
	public static final String N="N";
	public static final String NICKNAME="NICKNAME";
	public static final String REV="REV";
	public static final String KEY="KEY";
	public static final String PHOTO="PHOTO";
	public static final String KIND="KIND";
	
	/**
	 * Attribute that marks vCard descriptors; the subscription pattern and every published
	 * descriptor both set it to "vcard", so this node's own cards match its own subscription.
	 */
	private static final String KEY_STYPE="_stype";
	
	/**
	 * Timestamp with millisecond precision and zone offset, used only to give each subscription
	 * key a distinct suffix.
	 */
	private static final DateFormat dateFormat=new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ");
	
	private Set<ContactsListener> listeners;
	/**
	 * Maps a full name to a document id; lookupContact reads it to fetch that card again.
	 */
	private Map<String,String> descriptors;
	/**
	 * Key of the current reception subscription, kept so it can be removed before a new one is
	 * added.
	 */
	private String subscriptionKey;
	
	private Contacts contacts;
	private ContactsEnvironment contactsEnvironment;
	private Dodwan dodwan;
	/**
	 * Set to the most recently constructed service; null until a constructor has run.
	 */
	private static ContactsService instance;
	public ContactsService(Dodwan dodwan){
		instance = this;
		listeners=new HashSet<ContactsListener>();
		descriptors=new HashMap<String,String>();
		
		this.dodwan=dodwan;
		contacts=Contacts.getInstance();
		contactsEnvironment=ContactsEnvironment.getInstance();
		
		// dodwan, contacts and contactsEnvironment must be assigned before these calls, which use
		// them. The listener set is still empty here, so contacts added by initMe notify no one.
		addReceptionSubscription();
		initMe();
	}
	
	public ContactsService getService(){
		return this;
	}
	
	public static ContactsService getInstance(){
		return instance;
	}

	
	/**
	 * Registers the contacts console as "co" and the crypto console as "cr"; a null console skips
	 * registration and leaves only the plain setup.
	 */
	public ContactsService(Dodwan dodwan,TCPConsole console){
		this(dodwan);
		if (console!=null) {
			console.getConsole().addSubConsole("co","[co]ntacts",console());
			console.getConsole().addSubConsole("cr","[cr]ypto",CryptoService.getInstance().console());
		}
	}
	
	/**
	 * With a local user, republishes its card and the card of each of its groups found locally;
	 * unknown group names are skipped. Without one, a user is built from the configured full name,
	 * if any, and added through addContact, which publishes it when isMe reports it as the local
	 * user.
	 */
	private void initMe(){
		User me=contacts.getMe();
		if (me!=null){
			publishVCard(me);
			for (String gid:me.getGroupNames()){
				Group g=getGroup(gid);
				if (g!=null){
					publishVCard(g);
				}
			}
		} else {
			String fullname=contactsEnvironment.getMyFullName();
			if (fullname!=null){
				addContact(new User(fullname));
			}
		}
	}
	
	/**
	 * Returns false and changes nothing for a null uid or one equal to the current uid.
	 */
	public boolean setMyUid(String uid){
		boolean result=false;
		if (uid!=null && !uid.equals(contactsEnvironment.getMyUid())){
			// The full name is read before the uid changes, so updateContact receives the name the
			// contact had until now while the user gets the full name read after the change.
			String fn=contactsEnvironment.getMyFullName();
			User me=contacts.getMe();
			contactsEnvironment.setMyUid(uid);
			if (me!=null){
				me.setFN(contactsEnvironment.getMyFullName());
				updateContact(me,fn);
			} else
				initMe();
			result=true;
		}
		return result;
	}
	
	/* **************************************************************************
	 * Notifications
	 * **************************************************************************/
	
	public void addListener(ContactsListener l){
		listeners.add(l);
	}
	
	public void removeListener(ContactsListener l){
		listeners.remove(l);
	}
	
	/* **************************************************************************
	 * Contact Management Methods
	 * **************************************************************************/
	
	public User makeUser(String pseudo,String host){
		User user=new User(pseudo,host);
		addContact(user);
		return user;
	}
	
	/**
	 * A positive seed makes a PRIVATE group keyed from that seed; zero or a negative seed makes an
	 * OPEN group with no key. Either way the group is added and, being a Group, published.
	 */
	public Group makeGroup(String name,int seed){
		int type=Group.OPEN;
		if (seed>0)
			type=Group.PRIVATE;
		Group g=new Group(name,type);
		if (seed>0)
			makeGroupKey(g,seed);
		addContact(g);
		return g;
	}
	
	/**
	 * Parses the card, then moves the file to the path the contact itself names inside the
	 * contacts directory. If that path resolves outside the directory, the source file is deleted
	 * and an IOException is thrown. renameTo reports failure only by returning false, so a source
	 * file still present is deleted; the card is added without publishing and its FN is returned.
	 */
	public String addContact(File vCardFile) throws IOException,ParseException{
		Contact contact;
		try (FileReader reader=new FileReader(vCardFile)){
			contact=Contact.getInstance(VCard.load(reader));
		}
		File target=contact.getFile(ContactsEnvironment.getInstance().getPath());
		if (!isInContactsDirectory(target)){
			vCardFile.delete();
			throw new IOException("Invalid vCard file name: "+target.getName());
		}
		vCardFile.renameTo(target);
		if (vCardFile.exists())
			vCardFile.delete();
		contact.setName(null);
		addContact(contact,false);
		return contact.getFN();
	}
	
	/**
	 * Groups and the local user are published; other users are only stored and announced to
	 * listeners.
	 */
	public void addContact(Contact contact){
		addContact(contact,(contact instanceof Group) || contact.isMe());
	}
	
	private void addContact(Contact contact,boolean publish){
		contacts.addContact(contact);
		if (publish)
			publishVCard(contact);
		for (ContactsListener l:listeners)
			l.onContactAdded(contact);
	}
	
	/**
	 * Only the local user's card is republished; listeners hear of every update.
	 */
	public void updateContact(Contact contact,String previousName){
		contacts.updateContact(contact,previousName);
		if (contact.isMe())
			publishVCard(contact);
		for (ContactsListener l:listeners)
			l.onContactUpdated(contact);
	}
	
	/**
	 * Listeners are notified only when a contact was actually removed; nothing is unpublished.
	 */
	public boolean removeContact(String key){
		Contact contact=contacts.removeContact(key);
		boolean result=contact!=null;
		if (result){
			for (ContactsListener l:listeners)
				l.onContactRemoved(contact);
		}
		return result;
	}
	
	/**
	 * Returns false when no group has that name. The new key is neither saved nor published here.
	 */
	public boolean makeGroupKey(String name,long seed){
		boolean result=false;
		Group g=contacts.getGroup(name);
		if (g!=null){
			makeGroupKey(g,seed);
		    result=true;
		}
		return result;
	}
	
	public void makeGroupKey(Group g,long seed){
		g.makeDefaultKey(seed);
	}
	
	/**
	 * Returns false without a local user; otherwise a fresh key is made and the card republished
	 * through updateContact.
	 */
	public boolean changeMyKey(){
		boolean result=false;
		User me=contacts.getMe();
		if (me!=null){
			me.makeDefaultKey();
			updateContact(me,null);
			result=true;
		}
		return result;
	}
	
	public String showVCard(String key){
		Contact c=contacts.getContact(key);
		return c==null?null:showVCard(c);
	}
	
	public String showVCard(Contact c){
		String result=null;
		
		// A copy of the field set, so removing PHOTO and N shapes only this export and not the
		// card's own fields.
		Set<String> fields=new HashSet<String>(c.getVCard().getFields());
		fields.remove(PHOTO);
		fields.remove(N);
		try{
			StringWriter writer=new StringWriter();
			c.exportVCard(fields).save(writer);
			result=writer.toString();
		}catch(IOException e){
			// An IOException leaves the result null.
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Returns null when the text does not load as a vCard or any exception occurs.
	 */
	public Contact parseVCard(String rawVCard){
		try{
			VCard vcard=VCard.load(new StringReader(rawVCard));
			if (vcard!=null){
				return Contact.getInstance(vcard);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/* **************************************************************************
	 * Access to details
	 * **************************************************************************/

	public User getMe(){
		return contacts.getMe();
	}
	
	public boolean hasContact(String key){
		return contacts.getContact(key)!=null;
	}
	
	public Contact getContact(String key){
		return contacts.getContact(key);
	}
	
	public User getUser(String key){
		return contacts.getUser(key);
	}
	
	public Group getGroup(String key){
		return contacts.getGroup(key);
	}
	
	public SortedSet<Contact> getContacts(){
		return contacts.getSortedContacts(NICKNAME);
	}
	
	public Set<String> getGroupNames(){
		Set<String> set = new TreeSet<String>();
		Set<Group> groups = contacts.getGroups();
		for (Group g:groups)
			set.add(g.getFN());
		return set;
	}
	
	public Set<String> getUserNames(){
		Set<String> set=new TreeSet<String>();
		Set<User> users = contacts.getUsers();
		for (User u:users)
			set.add(u.getFN());
		return set;
	}
	
	public Set<User> getUsersFromHost(String host){
		Set<User> set=new TreeSet<User>();
		Set<User> users = contacts.getUsers();
		for (User u:users)
			if (host.equals(ContactsUtils.getHost(u.getFN())))
				set.add(u);
		return set;
	}
	
	public String getKeyId(String key){
		Contact c=contacts.getContact(key);
		return c!=null?c.getKeyId():null;
	}
	
	/**
	 * Results keep the order of the keys. One unknown key makes the whole answer null: for keys
	 * {"a","b"} with "b" unknown, null is returned, not {idA, null}.
	 */
	public String[] getKeyIds(String[] keys){
		String[] kids=new String[keys.length];
		for (int i=0;i<keys.length;++i){
			kids[i]=getKeyId(keys[i]);
			if (kids[i]==null){
				kids=null;
				break;
			}
		}
		return kids;
	}

	public void joinGroup(User u,Group g){
		// A new revision gives the next publication a new document id, so publishVCard cancels the
		// cached card of the older revision instead of stopping.
		u.setRev(new Date());
		contacts.joinGroup(u,g);
		if (u.isMe()){
			contactsEnvironment.setMyGids(u.getGroupNames());
			try{
				// A failed save is only reported; the card is still published.
				contactsEnvironment.saveUserConfiguration();
			}catch(IOException e){
				System.err.println("Contacts#joinGroup: Cannot save configuration");
			}
			publishVCard(u);
		}
	}
	
	public void leaveGroup(User u,Group g){
		u.setRev(new Date());
		contacts.leaveGroup(u,g);
		if (u.isMe()){
			contactsEnvironment.setMyGids(u.getGroupNames());
			try{
				contactsEnvironment.saveUserConfiguration();
			}catch(IOException e){
				System.err.println("Contacts#leaveGroup: Cannot save configuration");
			}
			publishVCard(u);
		}
	}

	@Override
	public Console console(){
		return new ContactsConsole(this);
	}

	/* **************************************************************************
	 * Receiving side
	 * **************************************************************************/

	@Override
	public void process(Descriptor d) throws Exception{
		Logger.log("Contacts","Receiving vcard "+d);
		processContact(d.getDocumentId());
	}
	
	public void lookupContact(String fn){
		String id=descriptors.get(fn);
		if (id!=null){
			processContact(id);
		}
	}
	
	/**
	 * Errors are printed and swallowed, so a bad card leaves later cards unaffected.
	 */
	private void processContact(String id){
		try{
			String fileName="tmp-"+id+".vcf";
			File file=new File(ContactsEnvironment.getInstance().getPath(),fileName);
			// Null ids, ids holding a path separator, and names whose canonical path leaves the
			// contacts directory are rejected before anything is written.
			if (id==null || id.indexOf('/')>=0 || id.indexOf('\\')>=0 || !isInContactsDirectory(file))
				throw new IOException("Invalid document id: "+id);
			dodwan.pubSubService.getAsFile(id,file);
			addContact(file);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling such
	 * as "contacts-old" from matching a base of "contacts".
	 */
	private static boolean isInContactsDirectory(File f) throws IOException{
		String base=new File(ContactsEnvironment.getInstance().getPath(),".").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base=base+File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
	
	private void addReceptionSubscription(){
		// Drops the previous subscription so one node never holds two vCard subscriptions from
		// this service.
		removeReceptionSubscription();
		subscriptionKey="vcard-"+dateFormat.format(new Date());
		Descriptor descriptor=new Descriptor();
		descriptor.setAttribute(KEY_STYPE, "vcard");
		System.out.println("Contacts adding subscription "+subscriptionKey+" : "+descriptor);
		dodwan.pubSubService.addSubscription(subscriptionKey,descriptor,this);
	}
	
	private void removeReceptionSubscription(){
		if (subscriptionKey!=null){
			dodwan.pubSubService.remove(subscriptionKey);
		}
	}

	/* **************************************************************************
	 * Sending side
	 * **************************************************************************/
	

	private void publishVCard(Contact contact){
		if (contact != null){
			String fn=contact.getFN();
			// Groups are published under their UID and users under their full name; the document
			// id is that value plus "-" plus the revision in milliseconds (0 for a card without REV).
			String did=(contact instanceof Group)?contact.getUID():fn;
			
			String vcRev=Long.toString(contact.getRev().getTime());
			
			// For each uncancelled cached key starting with did: a key ending in the current
			// revision means this card is already out, so the method returns; any other key is
			// cancelled. With did "bob@h" and revision 1000, "bob@h-900" is cancelled and
			// "bob@h-1000" stops the publication. Cancel errors are logged and the scan continues.
			Set<String> pubKeys = dodwan.cacheService.cache.getKeys();
			for (String key:pubKeys){
				if (!dodwan.cacheService.cache.isCancelled(key) && key.startsWith(did)){
					if (!key.endsWith(vcRev))
						try{
							Logger.log("Contacts","Cancelling vcard "+key);
							dodwan.cacheService.cache.cancel(key);
						}catch(Exception e){
							Logger.log("Contacts","Error while cancelling vcard: "+
												  dodwan.cacheService.cache.getDescriptor(key)+
												  ": "+e.getClass().getName()+". "+e.getMessage());
						}
					else return;
				}
			}

			File vcFile=null;
			Descriptor d=new Descriptor();
			d.setDocumentId(did+"-"+vcRev);
			d.setAttribute(KEY_STYPE, "vcard");
			d.setAttribute("fn",fn);
			// The card expires from the network after the configured default lifetime.
			d.setDeadline(computeDeadline());
			try{
				vcFile=contact.getFile(ContactsEnvironment.getInstance().getPath());
				Logger.log("Contacts","Publishing vcard "+d);
				dodwan.pubSubService.publish(d,vcFile);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * TimeParser's result is taken as minutes: a lifetime parsed to 90 gives now plus 5,400,000
	 * ms.
	 */
	private Date computeDeadline(){
		String defaultLifetime=ContactsEnvironment.getInstance().getDefaultLifetime();
		long t=System.currentTimeMillis()+TimeParser.from_dd_hh_mm(defaultLifetime)*60000L;
		return new Date(t);
	}
}
