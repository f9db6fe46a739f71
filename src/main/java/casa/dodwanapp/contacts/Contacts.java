package casa.dodwanapp.contacts;

import casa.dodwanapp.vcard.VCard;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The address book is keyed by full name, not UID; it is loaded from the contacts directory on
 * first use.
 */
public class Contacts implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final String extension = ".vcf";

  private static Contacts instance;

  private Hashtable<String, Contact> contacts = new Hashtable<String, Contact>();

  private File path;

  /**
   * This lazy singleton is not synchronized.
   */
  public static Contacts getInstance() {
    if(instance == null) {
      instance = new Contacts();
    }
    return instance;
  }

  private Contacts() {
    path = ContactsEnvironment.getInstance().getPath();
    loadContacts();
  }

  /**
   * Ajoute les informations d'un contact au carnet d'adresse. Lorsque l'id du
   * nouveau contact existe déjà, la méthode tente de mélanger les deux entées
   * intégrant la plus récente en y ajoutant les informations que la plus vielle
   * possédait en plus.
   * 
   * @param contact
   */
  public void addContact(Contact contact) {
    // Merging compares REV dates; a contact without REV counts as older than any with one (getRev).
    String fn = contact.getFN();
    Contact prevContact = getContact(fn);
    if(prevContact != null) {
      Date prevRev = prevContact.getRev();
      Date nextRev = contact.getRev();
      int compare = prevRev.compareTo(nextRev);
      // An identical revision is ignored, so it is neither saved nor given a key.
      if(compare == 0) {
        return;
      } else if(compare > 0) {
        if(!prevContact.hasKey() && contact.hasKey()) {
          prevContact.setKey(fn, contact.getKey());
        }
        if(!prevContact.hasPhoto()) {
          prevContact.setPhoto(contact.getPhoto());
        }
        updateContact(prevContact, null);
        return;
      } else {
        if(!contact.hasKey() && prevContact.hasKey()) {
          contact.setKey(fn, prevContact.getKey());
        }
        if(!contact.hasPhoto()) {
          contact.setPhoto(prevContact.getPhoto());
        }

        String prevName = prevContact.getName();
        if(prevName != null && contact.getName() == null) {
          contact.setName(prevName);
        }
        // The key is kept because the newer contact may share its alias.
        removeContact(fn, false);
      }
    }

    // Only the local user automatically gets a key pair.
    if(contact.isMe() && !contact.hasKey()) {
      contact.makeDefaultKey();
    }

    contacts.put(fn, contact);
    try {
      contact.save(path);
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * When the full name changes, the old map entry is dropped, but the old file stays because files
   * are named by UID.
   */
  public void updateContact(Contact contact, String prevFn) {
    try {
      String fn = contact.getFN();
      if(prevFn != null && !prevFn.equals(fn)) {
        contacts.remove(prevFn);
      }
      contacts.put(fn, contact);
      contact.setRev(new Date());
      contact.save(path);
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public void joinGroup(User user, Group group) {
    user.joinGroup(group);
    group.addMember(user);
    try {
      user.save(path);
      group.save(path);
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public void leaveGroup(User user, Group group) {
    if(user.leaveGroup(group.getNickname())) {
      group.removeMember(user);
      try {
        user.save(path);
        group.save(path);
      } catch(IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  /**
   * Supprime le contact portant cette identitée du carnet d'adresse.
   * 
   * @param id
   */
  public Contact removeContact(String id) {
    return removeContact(id, true);
  }

  /**
   * Removes the entry from the map even when deleting the file fails.
   */
  private Contact removeContact(String id, boolean deleteKey) {
    Contact contact = contacts.remove(id);
    if(contact != null) {
      if(deleteKey) {
        contact.deleteKey();
      }
      contact.getFile(path).delete();
    }
    return contact;
  }

  /**
   * Retourne le contact portant cet id.
   * 
   * @param id
   * @return
   */
  public Contact getContact(String id) {
    return contacts.get(id);
  }

  /*
   * getters
   */
  public Collection<Contact> getAll() {
    return contacts.values();
  }

  /**
   * Retourne l'ensemble des usagers ayant été ajouté au carnet d'adresse.
   * 
   * @return Ensemble des usagers
   */
  public Set<User> getUsers() {
    Set<User> users = new TreeSet<User>();
    for(Contact contact : contacts.values()) {
      if(contact instanceof User) {
        users.add((User) contact);
      }
    }
    return users;
  }

  /**
   * Retourne l'ensemble des groupes ayant été ajouté au carnet d'adresse.
   * 
   * @return Ensemble des groupes
   */
  public Set<Group> getGroups() {
    Set<Group> groups = new TreeSet<Group>();
    for(Contact contact : contacts.values()) {
      if(contact instanceof Group) {
        groups.add((Group) contact);
      }
    }
    return groups;
  }

  /**
   * Retourne le groupe portant cet id.
   * 
   * @param id
   * @return
   */
  
  public Group getGroup(String id) {
    Contact contact = getContact(id);
    return (contact instanceof Group? (Group) contact: null);
  }

  public User getUser(String id) {
    Contact contact = getContact(id);
    return (contact instanceof User? (User) contact: null);    
  }

  /**
   * Retourne l'usager de la machine courante.
   * 
   * @return
   */

  public User getMe() {
    String me = ContactsEnvironment.getInstance().getMyFullName();
    if(me != null) {
      Contact contact = contacts.get(me);
      return (contact instanceof User ? (User) contact : null);
    }
    return null;
  }

  /**
   * Contacts with equal values in the field still all appear, thanks to the UID tie-break.
   */
  public SortedSet<Contact> getSortedContacts(String field) {
    return getSortedContacts(field, null);
  }

  public SortedSet<Contact> getSortedContacts(String field1, String field2) {
    ContactComparator comparator = new ContactComparator(field1, field2);;
    SortedSet<Contact> sortedContacts = new TreeSet<Contact>(comparator);
    sortedContacts.addAll(contacts.values());
    return sortedContacts;
  }

  /*
   * private
   */
  private void loadContacts() {
    File[] vcardFiles = path.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(extension);
      }
    });
    if(vcardFiles != null) {
      for(File vcardFile : vcardFiles) {
        VCard vcard = null;
        try (FileReader reader = new FileReader(vcardFile)) {
          vcard = VCard.load(reader);
        } catch(Exception e) {
          e.printStackTrace();
        }        
        if(vcard != null) {
          // Cards are merged through addContact, so each loaded contact is saved back to disk.
          Contact contact = Contact.getInstance(vcard);
          addContact(contact);
        }
      }
    }
  }
}
