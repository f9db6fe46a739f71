/*
 * Orders contacts by one vCard field, then optionally a second, and finally by UID, so contacts
 * with equal field values still stay distinct in a sorted set. A missing value sorts before any
 * present value.
 */
package casa.dodwanapp.contacts;

import java.util.Comparator;

/*
 * Pouvant servir à trier une liste de gens par nom et prénom
 */
public class ContactComparator implements Comparator<Contact> {
  private String field1;
  private String field2;

  public ContactComparator(String field1, String field2) {
    this.field1 = field1;
    this.field2 = field2;
  }

  public int compare(Contact c1, Contact c2) {
    int c = compare(c1, c2, field1);
    // field2 may be null to sort on a single field.
    if(c == 0 && field2 != null) {
      c = compare(c1, c2, field2);
    }
    if(c == 0) {
      //UID
      c = c1.getUID().compareTo(c2.getUID());
    }
    return c;
  }

  private int compare(Contact c1, Contact c2, String field) {
    String name_1 = c1.getValue(field);
    String name_2 = c2.getValue(field);

    if(name_1 == null && name_2 == null) {
      return 0;
    } else if(name_1 == null) {
      return -1;
    } else if(name_2 == null) {
      return 1;
    }

    return name_1.compareTo(name_2);
  }
}
