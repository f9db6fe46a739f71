/*
 * Shows and edits a user contact, adding a full-name field built from the nickname and a host id,
 * and, when a user is loaded, a field listing the user's groups. Joining or leaving a group takes
 * two steps: contactSelected records the chosen group in selectedGroup and opens a confirmation
 * dialog, and dialogOK then calls the contacts service and refreshes the group field through
 * resetGroups. For the local user a change-key menu item is added, and confirming it marks the key
 * as modified.
 */
package casa.dodwan.android.contacts;

import android.view.Menu;
import android.view.View;
import android.widget.Button;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.R;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.ContactsUtils;
import casa.dodwanapp.contacts.Group;
import casa.dodwanapp.contacts.User;

/**
 * The Class UserActivity allows management of user's contacts information.
 */
public class UserActivity  extends ContactActivity {

    /**
     * Action codes for the group lists and the confirmation dialogs. They are passed out with each
     * list or dialog and come back in contactSelected and dialogOK, so they must stay distinct
     * from each other and from the superclass codes such as MENU_KEY.
     */
    private static final int MY_GROUPS_LST = 3;
    private static final int JOIN_GROUPS_LST = 4;
    private static final int LEAVE_GROUPS_LST = 5;

    private static final int LEAVE_GROUP = 6;
    private static final int JOIN_GROUP = 7;

    protected User user;
    private String hostid;

    private ContactField fnField;
    private ContactField groupField;

    private Group selectedGroup;

    public UserActivity() {
        super(false);
        // The host part of the full name comes from the loaded user's full name when there is one,
        // and otherwise from the local host.
        if (user != null)           hostid = ContactsUtils.getHost(user.getFN());
        else                        hostid = SystemEnvironment.host;
    }

    @Override
    protected void addFields(ContactFieldAdapter adapter) {
        super.addFields(adapter);
        // Without a user the full-name field starts empty and is filled in as the nickname is
        // typed.
        fnField = adapter.addField(R.string.contact_fn_label, user==null?"":user.getFN(), false, false);
        if (user != null) {
            // The group field exists only for an existing user, so groupField stays null
            // otherwise, and isGroupButton relies on that.
            groupField = adapter.addField(R.string.contact_groups_title, "", true, true);
            resetGroups();
        }
    }

    @Override
    protected void setContact(Contact contact) {
        super.setContact(contact);
        if (contact != null)
            user = (User) contact;
    }

    @Override
    protected Contact makeContact(String name) {
        user = new User(name);
        return user;
    }

    public String getFN() {
        return ContactsUtils.makeFullName(getNickname(), hostid);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MENU_KEY identifies the change-key menu item and its confirmation dialog
        if ((user != null) && (user.isMe()))
            menu.add(0, MENU_KEY, 0, R.string.contact_change_key).setIcon(R.drawable.ic_menu_login);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void menuKeySelected() { showDialog(R.string.contact_question_change_key, MENU_KEY); }

    @Override
    protected void setKey() { user.makeDefaultKey(); }

    @Override
    protected void textChanged(ContactField contactField) {
        if (contactField == fnField) return;
        super.textChanged(contactField);
        if (contactField == nicknameField)
            fnField.setText(ContactsUtils.makeFullName(getNickname(), hostid));
    }

    @Override
    protected void updateContact(Contact contact, String name, String nickname) {
        // The old nickname is read before the superclass overwrites it, so the comparison below
        // sees the previous value.
        String oldName = contact.getNickname();
        super.updateContact(contact, name, nickname);
        if (contact.isMe()) {
            // Only a change to the local user's own nickname refreshes the main tab title, which
            // shows the new full name.
            if (!oldName.equals(nickname)) {
                final MainTabActivity activity = DodwanApplication.getInstance().tabActivity;
                activity.setTitle(activity.makeTitle(contact.getFN()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (isModifiable() && isGroupButton(v)) {
            // The groups list is opened with MY_GROUPS_LST, but contactSelected below acts only on
            // the join and leave list codes.
            showContacts(R.string.contact_groups_title, R.string.contact_no_group, toArray(user.getGroupNames()), MY_GROUPS_LST);
        } else
            super.onClick(v);
    }

    private boolean isGroupButton(View v) {
        // The group button is recognised by its label matching the groups title string, and only
        // when a group field was created.
        return (groupField != null) && (v instanceof Button) && (((Button)v).getText().equals(getText(R.string.contact_groups_title)));
    }

    @Override
    protected void dialogOK(int action) {
        // LEAVE_GROUP and JOIN_GROUP come back from the dialogs opened in contactSelected, which
        // set selectedGroup just before.
        if (action == LEAVE_GROUP) {
            if (user != null) {
                contacts.leaveGroup(user, selectedGroup);
                resetGroups();
            }
        } else if (action == JOIN_GROUP) {
            if (user != null) {
                contacts.joinGroup(user, selectedGroup);
                resetGroups();
            }
        } else if (action == MENU_KEY) {
            setKeyModified();
        } else
            super.dialogOK(action);
    }

    @Override
    protected void contactSelected(int index, String name, int action) {
        if (action == LEAVE_GROUPS_LST) {
            // The group is looked up by the picked name before the question is shown, and the
            // prompt shows only the pseudo part of that name.
            selectedGroup = contacts.getGroup(name);
            showDialog(getString(R.string.contact_message_leavegroup)+" "+ContactsUtils.getPseudo(name)+"?", LEAVE_GROUP);
        } else if (action == JOIN_GROUPS_LST) {
            selectedGroup = contacts.getGroup(name);
            showDialog(getString(R.string.contact_message_addgroup)+" "+ContactsUtils.getPseudo(name)+"?", JOIN_GROUP);
        }
    }

    private void resetGroups() {
        // The field text and the adapter are changed on the UI thread, since this can be called
        // after a service call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The brackets of the collection's text form are removed, so "[a, b]" becomes "a,
                // b" and an empty set "[]" becomes "".
                String groups = user.getGroupNames().toString();
                if (groups.startsWith("[") && groups.endsWith("]"))
                    groups = groups.substring(1, groups.length()-1);
                groupField.setText(groups);
                adapter.notifyDataSetChanged();
            }
        });
    }

}
