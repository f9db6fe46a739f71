/*
 * Singleton holding the contacts settings from the "contacts" service properties: own uid, own
 * group ids and default lifetime. It also holds the contacts directory under the Dodwan directory,
 * which is created if it is missing. Changes to the uid and to the Set form of the group ids are
 * announced to MyDetailsListeners through the dispatcher. getMyFullName joins the configured uid
 * with this host's id.
 */
package casa.dodwanapp.contacts;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.ServiceEnvironment;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ContactsEnvironment extends ServiceEnvironment {
  private static ContactsEnvironment instance;

  // Valeurs par défaut
  private static final String DEFAULT_LIFETIME = "00:12:00";

  private Set<String> myGids = new HashSet<String>();
  private MyDetailsDispatcher myDetailsDispatcher = new MyDetailsDispatcher();

  private File path;

  public static ContactsEnvironment getInstance() {
    if(instance == null) {
      instance = new ContactsEnvironment();
    }
    return instance;
  }

  private ContactsEnvironment() {
    super("contacts");

    // Stored as one comma-separated string and split into a set here.
    String myGroupsString =
      properties.getString("contacts.my_gids", "");
    myGids = DataFormatting.splitToSet(myGroupsString, ",");

    path = new File(DodwanEnvironment.getInstance().directory, "contacts");
    if(!path.exists()) {
      path.mkdirs();
    }
  }
  
  public void saveUserConfiguration() throws IOException {
    properties.saveUserConfiguration();
  }

  public void addMyDetailsListener(MyDetailsListener myDetailsListener) {
    myDetailsDispatcher.addListener(myDetailsListener);
  }

  public void removeMyDetailsListener(MyDetailsListener myDetailsListener) {
    myDetailsDispatcher.removeListener(myDetailsListener);
  }

  /*
   * getters
   */
  public File getPath() {
    return path;
  }

  public String getDefaultLifetime() {
    return properties.getString("contacts.default_lifetime",
        DEFAULT_LIFETIME);
  }
  
  /*
   * setteurs
   */
  public void setDefaultLifetime(String defaultLifetime) {
    properties.setString("contacts.default_lifetime",
        defaultLifetime);
  }

  public String getMyUid() {
    return properties.getString("contacts.my_uid", null);
  }

  /**
   * The uid is cleaned, stored and announced to listeners, and then the user configuration is
   * saved. A save failure is only reported, and the new value stays in memory.
   */
  public void setMyUid(String uid) {
    if(uid == null)
      return;

    String newUid = DataFormatting.cleanIdentifier(uid);
    properties.setString("contacts.my_uid", newUid);

    myDetailsDispatcher.myUidUpdated(newUid);

    try {
      saveUserConfiguration();
    } catch(IOException e) {
      System.err.println("ContactsEnvironment#setMyUid(" + uid + "): error while saving user configuration");
    }
  }

  public Set<String> getMyGids() {
    return myGids;
  }

  /**
   * Updates the set and the property without notifying listeners or saving; the Set overload below
   * notifies listeners.
   */
  public void setMyGids(String myGidsString) {
    if(myGidsString == null)
      return;
    myGidsString = myGidsString.trim();
    myGids = DataFormatting.splitToSet(myGidsString, ",");
    properties.setString("contacts.my_gids", myGidsString);
  }

  public void setMyGids(Set<String> myGids) {
    if(myGids != null) {
      this.myGids = myGids;

      String myGidsString = DataFormatting.toString(myGids, ",");
      properties.setString("contacts.my_gids", myGidsString);

      myDetailsDispatcher.myGidsUpdated(this.myGids);
    }
  }

  /**
   * The identity that Contact.isMe compares against a card's FN.
   */
  public String getMyFullName() {
    return ContactsUtils.makeFullName(getMyUid(), getMyHostId());
  }

  public String getMyHostId() {
    return SystemEnvironment.host;
  }
}
