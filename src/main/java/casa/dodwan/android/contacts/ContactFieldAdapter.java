package casa.dodwan.android.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a field adapter.
 */
public class ContactFieldAdapter extends BaseAdapter
{
	private ContactActivity activity;
	private List<ContactField> fields = new ArrayList<ContactField>();
	private List<Button> buttons = new ArrayList<Button>();
	private boolean enabled = true;


	/**
	 * Constructor.
	 *
	 * @param activity the contact editor activity
	 */
	public ContactFieldAdapter(ContactActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Adds a button.
	 *
	 * @param text the button text
	 * @return the corresponding button
	 */
	public Button addButton(String text)
	{
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(activity);
		buttons.add(button);
		return button;
	}

	/**
	 * Adds a check box.
	 * 
	 * @param resId the check box text resId.
	 * @return the corresponding check box
	 */
	public CheckBox addCheckBox(int resId)
	{
		CheckBox checkbox = new CheckBox(activity);
		checkbox.setText(resId);
		checkbox.setChecked(false);
		checkbox.setOnClickListener(activity);
		buttons.add(checkbox);
		return checkbox;
	}

	/**
	 * Adds a field.
	 *
	 * @param label the field label
	 * @param text the initial field text
	 * @return the newly added field
	 */
	public ContactField addField(int label, String text) {
		return addField(label, text, false, true);
	}
	
	/**
	 * Adds a field.
	 *
	 * @param label the field label
	 * @param text the initial field text
	 * @param clickable if true, the field acts as a clickable button
	 * @param modifiable if false, the field cannot be enabled
	 * @return the newly added field
	 */
	public ContactField addField(int label, String text, boolean clickable, boolean modifiable)
	{
		ContactField field = new ContactField(activity, label, text, clickable, modifiable);
		// New fields take the adapter's current enabled state, so fields added after
		// setEnabled(false) also start disabled.
		field.setEnabled(enabled);
		fields.add(field);
		return field;
	}

	/**
	 * Removes the specified field.
	 *
	 * @param which the specified field displayed position
	 */
	public void removeField(int which)
	{
		// Positions follow getItem order: fields first, then buttons offset by the field count.
		if (which < fields.size()) {
			fields.remove(which);
		}
		else {
			buttons.remove(which - fields.size());
		}
	}

	/**
	 * Returns the number of items.
	 *
	 * @return an int
	 */
	public int getCount()
	{
		// For example, 2 fields and 1 button give 3 rows; position 2 is buttons.get(0).
		return fields.size() + buttons.size();
	}

	/**
	 * Returns the item.
	 * @param position an int
	 * @return the field or button at this position
	 */
	public Object getItem(int position)
	{
		
		return (position < fields.size())
			? fields.get(position)
			: buttons.get(position - fields.size());
	}

	/**
	 * Returns the item Id.
	 * @param position an int
	 * @return a long
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Returns the view.
	 * @param position an int
	 * @param v a view
	 * @param parent a view group
	 * @return a view
	 */
	public View getView(int position, View v, ViewGroup parent)
	{
		Object obj = getItem(position);
		// Buttons are their own fixed views and ignore the recycled view.
		if (obj instanceof Button) return (View) obj;
		// A recycled Button cannot host a field layout, so a fresh one is inflated instead.
		return ((ContactField) obj).getView((v instanceof Button) ? null : v);
	}
	
	/**
	 * Enables/disables all fields.
	 * @param enabled a boolean
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		for (ContactField field : fields) field.setEnabled(enabled);
	}
}
// vim:ts=3:sw=3
