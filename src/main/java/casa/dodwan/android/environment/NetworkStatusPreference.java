/*
 * Shows the current connection as this preference's summary: the first active techno in preferred
 * order, with its extra text and address, rebuilt on creation and on each click.
 */
package casa.dodwan.android.environment;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import casa.dodwan.android.net.ConnectivityState;
import casa.dodwan.android.net.DodwanConnectivityManager;

public class NetworkStatusPreference extends Preference {

	public NetworkStatusPreference(Context fcontext, AttributeSet attrs) {
		super(fcontext, attrs);
		setSummary(getNetworkStatus());
	}

	@Override
	protected void onClick() {
		super.onClick();
		setSummary(getNetworkStatus());
	}

	private String getNetworkStatus() {
		final ConnectivityState state = DodwanConnectivityManager.getInstance().getConnectivityState();
		// NONE when no preferred techno is active, which leaves the "Not connected" text in place.
		final int technoCode = state.firstActive();

		String netstatus = " Not connected ";
		if (technoCode != ConnectivityState.NONE) {
			netstatus = "State: " + ConnectivityState.getTechnoFullName(technoCode) + "\n";
			netstatus += state.getExtra(technoCode).replaceAll("\"", "");
			// InetAddress.toString gives "host/literal", so removing slashes leaves the bare
			// address; no line break is added before it, so any break must end the extra text.
			netstatus += "Address: " + state.getAddress(technoCode).toString().replaceAll("/", "");
		}

		return netstatus;
	}
}
