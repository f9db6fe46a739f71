/*
 * A check box whose default comes from the service setting named in its XML attributes, and which
 * writes every change back to that setting as "true" or "false".
 */
package casa.dodwan.android.environment;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class DodwanCheckBoxPreference extends CheckBoxPreference {
	private DodwanPreference dodwanPreference;

	public DodwanCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		dodwanPreference = new DodwanPreference(attrs);
		setDefaultValue(Boolean.parseBoolean(dodwanPreference.getPreference()));
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		dodwanPreference.setPreference(checked ? "true" : "false");
	}


}
