/*
 * Watches soft access point state broadcasts, works out whether the hotspot is up and at which
 * address, and hands an updated copy of the manager's connectivity state to
 * DodwanConnectivityManager. On each broadcast onReceive copies the shared state, asks isWifiApUp,
 * then calls guessApIpAddress, which polls for a network interface carrying the configured soft AP
 * address. Hidden WifiManager methods are reached by reflection. The field lastApState is shared
 * between calls: every getWifiApState call overwrites it, and isWifiApUp reads it to decide
 * whether to wait. The constructor registers the receiver and finish unregisters it.
 */
package casa.dodwan.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.DodwanDroidService;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SoftAPListener extends BroadcastReceiver implements TechnoListener {

	
	private static final String WIFI_AP_STATE_CHANGED_ACTION="android.net.wifi.WIFI_AP_STATE_CHANGED";
	
	
	DodwanConnectivityManager dcman = DodwanConnectivityManager.getInstance();
	
	//the last known state of the softAp
	
	WIFI_AP_STATE lastApState=WIFI_AP_STATE.WIFI_AP_STATE_FAILED;

	/**
	 * Target of the reflective getWifiApState and getWifiApConfiguration calls.
	 */
	WifiManager		wman= (WifiManager) DodwanApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
	
	public SoftAPListener(){

		Log.i("DodwanDroid", "SoftAPListener#init");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( WIFI_AP_STATE_CHANGED_ACTION);
		DodwanDroidService.getInstance().registerReceiver(this, intentFilter);
	}

	@Override
	public void finish(){
		Log.i("DodwanDroid", "SoftAPListener#finish");

		DodwanDroidService.getInstance().unregisterReceiver(this);
	}


	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		Log.d("DodwanDroid", "SoftAPListener#onReceive(): caugh event "+intent);
		// Edits go to this copy, which triggerEvent receives before updateState stores it.
		ConnectivityState	aggregatedState	 = new ConnectivityState(dcman.connectivityState);


		if(isWifiApUp()){
			InetAddress currentApAddr=guessApIpAddress();
			// With no address found the SOFTAP entry is neither connected nor disconnected, yet
			// the event below still fires.
			if(currentApAddr!=null){
				//update specific info:
				aggregatedState.connect(ConnectivityState.SOFTAP, currentApAddr, "SSID: "+getWifiApSSID()+"\n");
				//since we are AP, we forget about LAN
				aggregatedState.disconnect(ConnectivityState.WIFI);
			}
		}else{
			aggregatedState.disconnect(ConnectivityState.SOFTAP);
		}
		
		// Runs on every broadcast, even when the copy equals the current state.
		dcman.triggerEvent( aggregatedState);
		dcman.updateState( aggregatedState);


	}





	/**
	 * Try to guess the SoftAp IP address. Require a WIFI_AP_STATE to be set to true
	 */
	private InetAddress guessApIpAddress() {
		Log.d("DodwanDroid", "SoftAPListener#guessApIpAddress with "+NetConfEnvironment.getInstance().getSoftApAddress());

		// Polls every 300 ms until 3000 ms have passed; for example, an interface that appears at
		// 700 ms is found on the try at about 900 ms.
		final long tBegin=System.currentTimeMillis();
		final long tLimit=3000;
		InetAddress candidateAddr;
		try {
			// If the configured address cannot be turned into an InetAddress, the method returns
			// null at once without polling.
			candidateAddr = InetAddress.getByName(NetConfEnvironment.getInstance().getSoftApAddress());
		} catch (UnknownHostException e1) {
			Log.e("DodwanDroid", "SoftAPListener#guessApIpAddress cannot get InetAddress");
			e1.printStackTrace();
			return null;
		} 
		NetworkInterface	candidateInterface=null;
		do{
			try {
				Log.d("DodwanDroid", "SoftAPListener#guessApIpAddress: trying after"+(System.currentTimeMillis()-tBegin)+"ms");
				// Returns null while no interface holds the address; a SocketException is printed
				// and counted as not found yet.
				candidateInterface = NetworkInterface.getByInetAddress(candidateAddr);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			if(candidateInterface!=null){
				break;
			}
			Utils.tsleep(300);
		}while((System.currentTimeMillis()-tBegin)<tLimit);
		// A timeout yields null, so onReceive leaves the SOFTAP entry unchanged.
		if(candidateInterface==null){
			Log.d("DodwanDroid", "SoftAPListener#guessApIpAddress: timeout, return null");
			candidateAddr=null;
		}else{
			Log.d("DodwanDroid", "SoftAPListener#guessApIpAddress: got it in "+(System.currentTimeMillis()-tBegin)+"ms");
		}


		return candidateAddr;
	}










	public WIFI_AP_STATE getWifiApState() {
		
		
		try {
			Method method = wman.getClass().getMethod("getWifiApState");

			int tmp = ((Integer)method.invoke(wman)).intValue();
			// values may be offset by 10
			if (tmp >= 10) {
				tmp = tmp - 10;
			}
			Log.i("DodwanDroid", "SoftAPListener#getWifiApState : "+tmp);
			
			WIFI_AP_STATE[] tab=WIFI_AP_STATE.class.getEnumConstants();
			// The value is used as an ordinal; an out-of-range index throws and is caught below,
			// giving FAILED.
			lastApState=tab[tmp];
			return lastApState;
		}catch (Exception e1) {
			Log.i("DodwanDroid", "SoftAPListener#getWifiApState failed"+e1.getMessage());
			
			// Any failure, including a missing method, is recorded and returned as FAILED.
			lastApState=WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
			return lastApState;
		}
		
	}

	/**
	 * Returns null if the method or configuration is missing; onReceive then builds "SSID: null".
	 */
	private String getWifiApSSID() {
		try {
			Method method = WifiManager.class.getMethod("getWifiApConfiguration");
			if (method != null) {
				WifiConfiguration config = (WifiConfiguration) method.invoke(wman);
				if (config != null) {
					String ssid = config.SSID;
					if (ssid == null) {
						ssid = DeviceWifiHack.getSSIDFromProfile(config);
					}
					return ssid;

				}
			}
		} catch (Exception e) {
			Log.d("DodwanDroid", "SoftAPListener#getAPSSID" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}




	
	/*
	 * return true if softap seems up
	 */
	public boolean isWifiApUp(){
				
		// Waits only when the previous getWifiApState call saw ENABLING; because lastApState
		// starts as FAILED, the first call never waits.
		final long tBegin=System.currentTimeMillis();
		final long tLimit=2000;

		boolean res=false;
		
		
		
		
		//if we are transititionning (but not if it's the first test since the class have been init (app startup)
		if(lastApState==WIFI_AP_STATE.WIFI_AP_STATE_ENABLING){
			//To be sure that we are ENABLED and not just ENABLING, we are waiting (up to tlimit)
			Log.d("DodwanDroid", "SoftAPListener#isWifiApUp: coming up, may take some time");
			WIFI_AP_STATE nstate;
			// Polls every 300 ms for up to 2000 ms, stopping early on ENABLED or FAILED.
			do{
				Log.d("DodwanDroid", "SoftAPListener#isWifiApUp: trying after"+(System.currentTimeMillis()-tBegin)+" ms");
				
				nstate=getWifiApState();
				if(nstate==WIFI_AP_STATE.WIFI_AP_STATE_ENABLED || nstate==WIFI_AP_STATE.WIFI_AP_STATE_FAILED){
					
					Log.d("DodwanDroid", "SoftAPListener#isWifiApUp ENABLED or FAILED detected after "+(System.currentTimeMillis()-tBegin)+" ms");
					break;
				}
				Utils.tsleep(300);
			}while((System.currentTimeMillis()-tBegin)<tLimit);
			
			// Only ENABLED counts as up; a state still ENABLING after the limit is treated as a
			// timeout.
			if(nstate==WIFI_AP_STATE.WIFI_AP_STATE_ENABLED){
				res=true;
			}else if(nstate==WIFI_AP_STATE.WIFI_AP_STATE_FAILED){
				res=false;
			}else{
				res=false;
				Log.d("DodwanDroid", "SoftAPListener#isWifiApUp timeout");
			}
		}else{
			
			// One reading decides the answer, and it also updates lastApState for the next event.
			Log.d("DodwanDroid", "SoftAPListener#isWifiApUp: does not come from up, do not wait");
			//check directly
			if(getWifiApState()==WIFI_AP_STATE.WIFI_AP_STATE_ENABLED){
				res=true;
			}else{
				res=false;
			}
		}
		
		
		return res;




	}


}
