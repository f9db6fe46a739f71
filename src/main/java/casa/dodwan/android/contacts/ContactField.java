package casa.dodwan.android.contacts;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import casa.dodwan.android.R;

/**
 * One editable labelled row in the contact list; it keeps its own text copy so the value survives
 * view recycling.
 */
public class ContactField implements TextWatcher
{
	private ContactActivity activity;
	private int label;
	private String text;
	private boolean clickable;
	private EditText editText;
	private boolean enabled = true;
	private boolean modifiable = true;
	private Button button;

	/**
	 * Constructor.
	 * @param activity the owner activity
	 * @param label the label resource Id.
	 * @param text the initial text
	 * @param clickable if true, the field acts as a clickable button
	 * @param modifiable if false, the field cannot be enabled
	 */
	public ContactField(ContactActivity activity, 
			int label, String text, boolean clickable, boolean modifiable)
	{
		this.activity = activity;
		this.label = label;
		this.text = (text == null) ? "" : text ;
		this.clickable = clickable;
		this.modifiable = modifiable;
		// A non-modifiable field starts disabled.
		this.enabled = modifiable;
	}
	
	/**
	 * Sets whether the field can be enabled.
	 * @param set as a boolean
	 */
	public void setModifiable (boolean set) {
	   modifiable = set;
	}
	   
	/**
	 * Sets the text
	 * @param text a string
	 */
	public void setText(String text)
	{
		this.text = (text == null) ? "" : text;
		if (editText != null) editText.setText(this.text);
	}

	/**
	 * Returns the text
	 * @return a string
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Returns the label.
	 * @return an int
	 */
	public int getLabel()
	{
		return label;
	}
	
	/**
	 * Returns the button
	 * @return a button
	 */
	public Button getButton()
	{
		return button;
	}

	/**
	 * Returns the corresponding view.
	 * @param v a view
	 * @return the corresponding view
	 */
	public View getView(View v)
	{
		if (v == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.contact_field, null);
		}
		// A recycled view may still hold another field's EditText, so the listener is reattached
		// on each call.
		editText = makeEditText(v, text);
		// A clickable field works as a button only, so its text is never editable.
		if (!clickable) editText.setEnabled(enabled);
		else editText.setEnabled(false);

		button = (Button) v.findViewById(R.id.field_button);
		button.setText(label);

		if (clickable && enabled) {
			button.setOnClickListener(activity);
		}
		else {
			button.setClickable(false);
		}

		return v;
	}	
	
	/**
	 * Builds the corresponding view.
	 * @param v a view
	 * @param text the initial text
	 */
	private EditText makeEditText(View v, String text)
	{
		EditText editText = (EditText) v.findViewById(R.id.field_text);
		// The field that last used the view, kept as its tag, stops listening before setText, so
		// the recycled view neither fires the previous owner's watcher nor reports the new text as
		// a user edit.
		editText.removeTextChangedListener((ContactField) editText.getTag());
		editText.setTag(this);
		editText.setText(text);

		editText.addTextChangedListener(this);
		return editText;
	}

	/**
	 * Enables or disables the field; a non-modifiable field can only be disabled.
	 * @param set a boolean
	 */
	public void setEnabled(boolean set)
	{
		// Disabling always applies; enabling is ignored while the field is not modifiable.
		if (this.modifiable || !set) {
	        this.enabled = set;
	        if (editText != null) editText.setEnabled(enabled);
		}
	}
	
	/**
	 * Listens to text changes.
	 * @param s an Editable
	 */
	public void afterTextChanged (Editable s)
	{
		text = s.toString();
	
		// The text is stored before the activity is notified, since textChanged reads it through
		// getText.
		activity.textChanged(this);
	}

	/**
	 * Does nothing.
	 * @param s a CharSequence
	 * @param start an int
	 * @param count an int
	 * @param after an int
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	/**
	 * Does nothing.
	 * @param s a CharSequence
	 * @param start an int
	 * @param before int
	 * @param count int
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
// vim:ts=3:sw=3
