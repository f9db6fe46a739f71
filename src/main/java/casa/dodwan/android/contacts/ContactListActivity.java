/*
 * Lists the contacts of ContactsService by full display name. refresh rebuilds list and the
 * adapter together, so a click position indexes list directly. Every action, including delete and
 * export chosen in the long-click dialog, makes a round trip through UserActivity or GroupActivity
 * with ACTION and CONTACT extras. onActivityResult then applies the returned action to the service
 * and refreshes the list.
 */
package casa.dodwan.android.contacts;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import casa.dodwan.android.R;
import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.contacts.Group;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The contacts tab: a click edits a contact, a long click deletes or exports it, the menu adds a
 * group. The edits come back as results of UserActivity / GroupActivity and go to the contacts
 * service.
 */
public class ContactListActivity extends ListActivity {

    /**
     * Id of the only option menu item.
     */
    private static final int MENU_ADD_GROUP = Menu.FIRST;

    /**
     * Request code for the editors. Results with any other code are ignored.
     */
    private static final int CONTACT_REQUEST = 1;

    /* actions of ContactActivity */
    private static final int ACTION_UPDATE = 1;
    /**
     * Values read back from the ACTION extra of the result. ACTION_UPDATE only opens the editor
     * and has no branch in onActivityResult.
     */
    private static final int ACTION_MODIFY = 3;
    private static final int ACTION_ADD = 4;
    private static final int ACTION_DELETE = 5;
    private static final int ACTION_EXPORT = 7;

    private ContactsService contacts;
    /**
     * Snapshot taken in refresh, in the same order as the adapter's names, so list positions match
     * rows.
     */
    private ArrayList<Contact> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contacts = ContactsService.getInstance();
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long click, so onListItemClick does not also fire.
                selectAction(list.get(position));
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts also change through the network, so the list is rebuilt each time it shows.
        refresh();
    }

    private void refresh() {
        // Copies the service's contacts, so the list the positions refer to cannot change between
        // refresh and a click.
        list = new ArrayList<Contact>(contacts.getContacts());
        ArrayList<String> names = new ArrayList<String>();
        for (Contact c : list)
            names.add(ContactsUtils.getFullDisplayName(c));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        edit(list.get(position), ACTION_UPDATE);
    }

    private void selectAction(final Contact contact) {
        // Dialog item 0 is delete and item 1 is export; the listener maps any index other than 0
        // to export.
        String[] items = new String[] {getString(R.string.contact_select_delete), getString(R.string.contact_select_export)};
        new AlertDialog.Builder(this)
            .setTitle(R.string.contact_select_title)
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    edit(contact, item == 0 ? ACTION_DELETE : ACTION_EXPORT);
                }
            })
            .create().show();
    }

    /**
     * Opens the contact in UserActivity or GroupActivity; a null contact with ACTION_ADD makes a
     * new group.
     */
    private void edit(Contact contact, int action) {
        // A null contact counts as a group, which is how the menu's add action reaches
        // GroupActivity.
        boolean group = contact == null || contact instanceof Group;
        Intent intent = new Intent(this, group ? GroupActivity.class : UserActivity.class);
        intent.putExtra("ACTION", action);
        intent.putExtra("CONTACT", contact);
        startActivityForResult(intent, CONTACT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results of other requests leave the contacts and the list
        // untouched.
        if (requestCode != CONTACT_REQUEST || resultCode != RESULT_OK)
            return;
        int action = data.getIntExtra("ACTION", -1);
        Contact contact = (Contact) data.getSerializableExtra("CONTACT");
        if (action == ACTION_ADD) {
            contacts.addContact(contact);
        } else if (action == ACTION_MODIFY) {
            // The previous alias gives the previous FN, the host part being unchanged.
            String prevAlias = data.getStringExtra("PREV_ALIAS");
            // The previous FN is built from PREV_ALIAS and the host part of the current FN,
            // letting the service find the entry under its former name. Without PREV_ALIAS, prevFn
            // is null.
            String prevFn = prevAlias == null ? null : casa.dodwanapp.contacts.ContactsUtils.makeFullName(
                    prevAlias, casa.dodwanapp.contacts.ContactsUtils.getHost(contact.getFN()));
            contacts.updateContact(contact, prevFn);
        } else if (action == ACTION_DELETE) {
            // Deletion goes by the FN string extra, not by the CONTACT object.
            contacts.removeContact(data.getStringExtra("FN"));
        } else if (action == ACTION_EXPORT) {
            export(contact);
        }
        // Runs for every OK result, even one with an action that matches no branch.
        refresh();
    }

    /**
     * Writes the card to a .vcf file and shares it, for instance with PublishActivity.
     */
    private void export(Contact contact) {
        try {
            // The file is named after the nickname in the app's cache directory, so exporting the
            // same nickname again overwrites it.
            File file = new File(getCacheDir(), contact.getNickname() + ".vcf");
            FileWriter writer = new FileWriter(file);
            writer.write(contacts.showVCard(contact));
            // The writer is closed before the file is shared, so the whole card is on disk.
            writer.close();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/x-vcard");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(intent);
        } catch (IOException e) {
            // A write failure is only printed, and no share intent is started.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD_GROUP, 0, R.string.contact_menu_addgroup).setIcon(R.drawable.ic_menu_add);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_GROUP) {
            edit(null, ACTION_ADD);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
