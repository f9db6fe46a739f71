/*
 * Callbacks for a contact being added, updated or removed.
 */
package casa.dodwanapp.contacts;

public interface ContactsListener {
  public void onContactAdded(Contact contact);
  public void onContactUpdated(Contact contact);
  public void onContactRemoved(Contact contact);
}
