package casa.dodwan.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import casa.dodwan.android.DodwanDroidService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Tracks the Wi-Fi Direct link as slot 2 of the aggregated connectivity state; it registers itself
 * on construction and stays registered until finish() is called.
 */
public class P2PListener extends BroadcastReceiver implements TechnoListener {

	DodwanConnectivityManager dcman = DodwanConnectivityManager.getInstance();


	public P2PListener(){

		Log.i("DodwanDroid", "P2PListener#init");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");

		DodwanDroidService.getInstance().registerReceiver(this, intentFilter);

	}

	@Override
	public void finish(){
		Log.i("DodwanDroid", "P2PListener#finish");

		DodwanDroidService.getInstance().unregisterReceiver(this);
	}



	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		Log.d("DodwanDroid", "P2PListener#onReceive(): caugh event "+intent);
		boolean changeConnState=false;//should we broadcast an aggregated connectivity update at the end of this function 
		// Work on a copy so the shared state only changes through updateState() below, after
		// listeners have been notified.
		ConnectivityState	aggregatedState	 = new ConnectivityState(dcman.connectivityState);//aggregated state of connectivity

		WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
		
		Log.d("DodwanDroid", "P2PListener#onReceive() P2P: p2pInfo="+p2pInfo);
		// Only events carrying P2P info can change slot 2; anything else leaves the state as it is
		// and sends no update.
		if (p2pInfo != null) {
			if (p2pInfo.groupFormed) {
				// The address may be null when it cannot be guessed; slot 2 is still marked
				// connected in that case.
				aggregatedState.connect(ConnectivityState.P2P,guessP2PIpAddress(p2pInfo),(p2pInfo.isGroupOwner ?"Role: group owner\n" :"Role = client\n"));
			} else {
				aggregatedState.disconnect(ConnectivityState.P2P);
			}
			changeConnState=true;
		} else {
			Log.d("DodwanDroid", "P2PListener#onReceive() : P2P event ignored (p2pInfo null)");
		}


		if(changeConnState){
			// triggerEvent runs before updateState, so at that point the manager still holds the
			// previous state next to the new one.
			dcman.triggerEvent( aggregatedState);
			dcman.updateState( aggregatedState);
		}

	}

	/**
	 * Try to guess the P2P IP address: difficult because this address is different according to
	 * the P2P role (client or GroupOwner).
	 */
	private InetAddress guessP2PIpAddress(WifiP2pInfo p2pInfo){
		InetAddress addr=null;
		if(p2pInfo.isGroupOwner){
			//GO: we should use the supplied address: not sure there is a good way to check though
			Log.i("DodwanDroid", "P2PListener#guessP2PIpAddress: group owner ->"+p2pInfo.groupOwnerAddress);
			addr = p2pInfo.groupOwnerAddress ;

		}else{
			/*
			 * Client: search for an interface on the same network
			 * hypothesis: client only have a LAN link and a P2P link
			 * we find the interface sharing the same network,
			 * except the LAN one
			 */
			List<InetAddress> candidateAddrs=new ArrayList<InetAddress>();
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
					NetworkInterface intf = en.nextElement();
					if(intf.isUp()){
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
							final InetAddress inetAddress = enumIpAddr.nextElement();
							if (inetAddress instanceof Inet4Address && Utils.isSameClassCNetwork(inetAddress,p2pInfo.groupOwnerAddress)
									&& !inetAddress.equals( dcman.connectivityState.getAddress(ConnectivityState.WIFI))
									){
								Log.i("DodwanDroid", "P2PListener#guessP2PIpAddress: Interface "+intf.getDisplayName()+" is UP. Its address "+inetAddress+" could be the good one");
								candidateAddrs.add(inetAddress);
							} 
						}
					}
				}
			} catch (Exception e) {
				System.err.println(e);
			}
			// Only a single match is returned; zero or several matches both give null.
			if(candidateAddrs.isEmpty()){
				Log.w("DodwanDroid", "P2PListener#guessP2PIpAddress: nothing found");
			}else if(candidateAddrs.size()==1){
				addr=candidateAddrs.get(0);
			}else{
				//TODO: choose the P2P address
				Log.e("DodwanDroid", "P2PListener#guessP2PIpAddress: cannot choose : falling back to null");
			}
		}
		return addr;
	}

}
