/*
 * Text preference bound to a service setting: its default value, keyboard kind and key come from
 * the XML attributes, and each entered text is shown as the summary and written back to the
 * setting. A user id entry starting with '*' goes to the hidden console instead of being stored.
 */
package casa.dodwan.android.environment;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

public class DodwanEditTextPreference extends EditTextPreference {
	private DodwanPreference dodwanPreference;
	private String key;

	public DodwanEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		dodwanPreference = new DodwanPreference(attrs);
		setDefaultValue(dodwanPreference.getPreference());
		setInputType(dodwanPreference.getInputType());
		key = dodwanPreference.getKey();
	}

	/**
	 * Only the integer and time types change the keyboard; every other type keeps the default text
	 * input.
	 */
	private void setInputType(String inputType) {
		if (inputType.equals(DodwanPreference.INTEGER))
			getEditText().setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		else if (inputType.equals(DodwanPreference.TIME))
			getEditText().setInputType(EditorInfo.TYPE_CLASS_DATETIME
					| EditorInfo.TYPE_DATETIME_VARIATION_TIME);
	}

	@Override
	public void setText(String value) {
		// A user id starting with '*' is taken as a hidden console command
		if (key.equals("contacts.my_uid") && value.startsWith("*"))
			HiddenConsole.getInstance().processCommand(value.substring(1));
		else {
			super.setText(value);
			super.setSummary(value);
			dodwanPreference.setPreference(value);
		}
	}

}
