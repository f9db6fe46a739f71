/*
 * List preference whose default comes from the bound service setting; the chosen value is shown as
 * the summary and written back to that setting.
 */
package casa.dodwan.android.environment;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class DodwanListPreference extends ListPreference {
	private DodwanPreference dodwanPreference;

	public DodwanListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		dodwanPreference = new DodwanPreference(attrs);
		setDefaultValue(dodwanPreference.getPreference());
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		super.setSummary(value);
		dodwanPreference.setPreference(value);
	}

}
