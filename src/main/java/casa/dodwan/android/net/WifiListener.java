/*
 * Tracks Wi-Fi client connectivity from connectivity-change broadcasts. It writes the address and
 * link details into a copy of the shared connectivity state and passes that copy to the manager
 * only when the WIFI entry was connected or disconnected.
 */
package casa.dodwan.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.DodwanDroidService;

public class WifiListener extends BroadcastReceiver implements TechnoListener {

	DodwanConnectivityManager dcman = DodwanConnectivityManager.getInstance();

	/**
	 * Supplies the current connection details read in onReceive.
	 */
	WifiManager		wman= (WifiManager) DodwanApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
	
	public WifiListener(){

		Log.i("DodwanDroid", "WifiListener#init");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		DodwanDroidService.getInstance().registerReceiver(this, intentFilter);

	}

	@Override
	public void finish(){
		Log.i("DodwanDroid", "WifiListener#finish");

		DodwanDroidService.getInstance().unregisterReceiver(this);
	}


	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		Log.d("DodwanDroid", "MWifiListener#onReceive(): caugh event "+intent);
		boolean changeConnState=false;
		ConnectivityState	aggregatedState	 = new ConnectivityState(dcman.connectivityState);//aggregated state of connectivity


		NetworkInfo	netInfo	= intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		Log.w("DodwanDroid", "WifiListener#onReceive:   netInfo="+(netInfo==null?"null":netInfo+" ## isconnected="+netInfo.isConnected()));
		// Broadcasts for other network types or without network info change nothing and fire no
		// event.
		if( (netInfo==null || netInfo.getType() != ConnectivityManager.TYPE_WIFI )){
			Log.d("DodwanDroid", "WifiListener#onReceive: event ignored (netInfo == null or wrong type)");
		}else{
			WifiInfo	wifiInfo = wman.getConnectionInfo();

			Log.w("DodwanDroid", "WifiListener#onReceive:  wifiInfo="+(wifiInfo==null?"null":wifiInfo+"## networkId="+wifiInfo.getNetworkId()));

			// A network id of -1 means no configured network is associated. The integer address is
			// decoded low byte first, so 0x0101A8C0 becomes 192.168.1.1.
			if ( wifiInfo != null && wifiInfo.getNetworkId() > -1 && netInfo.isConnected() && netInfo.isAvailable()) {
				aggregatedState.connect(ConnectivityState.WIFI,Utils.intIpv4ToInetAddress(wifiInfo.getIpAddress()),"SSID: "+wifiInfo.getSSID()+"\nSpeed: "+wifiInfo.getLinkSpeed()+" Mbps\n");
				changeConnState=true;
			} else if ( netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
				// connected without usable wifi info: state left unchanged
			} else {
				// Any other case, such as a disconnected or unavailable Wi-Fi network, clears the
				// WIFI entry.
				aggregatedState.disconnect(ConnectivityState.WIFI);
				changeConnState=true;
			}
		}

		// triggerEvent receives the new state before updateState stores it.
		if(changeConnState){
			dcman.triggerEvent( aggregatedState);
			dcman.updateState( aggregatedState);
		}

	}

	
	
	

}
