/*
 * Preference entry that, when clicked, opens TechnoPreferenceActivity to edit which radio technos
 * are enabled and in which order.
 */
package casa.dodwan.android.environment;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference button on the ui and fired for techno preferences
 * 
 * 
 */
public class TechnoPreference extends Preference {

	private DodwanPreference dodwanPreference;

	public TechnoPreference(final Context fcontext, AttributeSet attrs) {
		super(fcontext, attrs);
		dodwanPreference = new DodwanPreference(attrs);
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(fcontext, TechnoPreferenceActivity.class);
				fcontext.startActivity(intent);
				// Returning true tells Android the click is handled, so no default click handling
				// follows.
				return true;
			}
		});
	}
}
