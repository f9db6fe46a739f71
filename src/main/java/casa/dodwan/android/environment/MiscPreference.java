/*
 * Shows the app's version name and the host id from SystemEnvironment as this preference's
 * summary, recomputing it when the preference is built and each time it is clicked.
 */
package casa.dodwan.android.environment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.util.SystemEnvironment;

public class MiscPreference extends Preference {

	public MiscPreference(Context fcontext, AttributeSet attrs) {
		super(fcontext, attrs);
		setSummary(getMiscStatus());
	}

	@Override
	protected void onClick() {
		super.onClick();
		setSummary(getMiscStatus());
	}

	private String getMiscStatus() {
		String host = SystemEnvironment.host;

		Context fcontext = DodwanApplication.getInstance();
		String version_name = null;
		try {
			// If the package lookup throws, version_name stays null and the summary reads "DoDWAN
			// version: null".
			version_name = fcontext.getPackageManager().getPackageInfo(fcontext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "DoDWAN version: " + version_name + "\nHost id: " + host;
	}
}
