/*
 * Listens for the adhoc Wi-Fi state broadcast and turns each enable or disable into a new
 * ConnectivityState for DodwanConnectivityManager. The receiver registers itself with
 * DodwanDroidService when constructed and stays registered until finish is called.
 */
package casa.dodwan.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import casa.dodwan.android.DodwanDroidService;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Capture connectivity events relative to adhoc mode: when it is activated or
 * deactivated.
 * 
 * 
 */
public class AdhocListener extends BroadcastReceiver implements TechnoListener {

	private static final String WIFI_ADHOC_STATE_CHANGED_ACTION = "casa.android.adhocnet.WIFI_ADHOC_STATE_CHANGED";
	private static final int WIFI_ADHOC_ENABLED = 1;
	private static final int WIFI_ADHOC_DISABLED = 2;

	DodwanConnectivityManager dcman;

	public AdhocListener() {
		dcman = DodwanConnectivityManager.getInstance();
		Log.i("DodwanDroid", "AdhocListener#init");
		IntentFilter intent = new IntentFilter();
		intent.addAction(WIFI_ADHOC_STATE_CHANGED_ACTION);
		DodwanDroidService.getInstance().registerReceiver(this, intent);
	}

	@Override
	public void finish() {
		Log.i("DodwanDroid", "AdhocListener#finish");
		DodwanDroidService.getInstance().unregisterReceiver(this);
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		Log.d("DodwanDroid", "AdhocListener#onReceive(): caugh event " + intent);

		boolean fireEvent = true;
		// Works on a copy of the manager's current state, so nothing changes there until
		// updateState is called.
		final ConnectivityState state = new ConnectivityState(dcman.connectivityState);
		// A missing "state" extra reads as 0, which matches neither known code and is logged and
		// ignored.
		final int code = intent.getIntExtra("state", 0);

		if (code == WIFI_ADHOC_ENABLED) {
			InetAddress addr = guessAdhocAddress(intent.getStringExtra("ip_address"));
			// An address that fails to parse gives null, and then no event is fired.
			if (addr != null) {
				String extra = "ESSID: " + intent.getStringExtra("essid") + "\n" + "Channel: "
						+ intent.getIntExtra("channel", -1) + "\n";
				state.connect(ConnectivityState.ADHOC, addr, extra);
			} else
				fireEvent = false;
		} else if (code == WIFI_ADHOC_DISABLED)
			state.disconnect(ConnectivityState.ADHOC);
		else {
			Log.e("DodwanDroid", "AdhocListener#onReceive(): unkown adhoc state ");
			fireEvent = false;
		}

		if (fireEvent) {
			// Listeners get the new state before the manager stores it as current.
			dcman.triggerEvent(state);
			dcman.updateState(state);
		}
	}

	/**
	 * Get Adhoc network interface IP address
	 * 
	 * @param ip
	 *            interface IP address as a string
	 */
	private InetAddress guessAdhocAddress(String ip) {
		InetAddress inet = null;
		try {
			inet = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return inet;
	}
}
