package casa.dodwan.android.contacts;

import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.Group;

/**
 * The Class GroupActivity allows management of group contacts information.
 */
public class GroupActivity extends ContactActivity {

    public GroupActivity() {
        super(true);
    }

    @Override
    protected Contact makeContact(String name) {
        // Every group made here starts as Group.OPEN.
        return new Group(name, Group.OPEN);
    }

}
