/*
 * Turns Android connectivity broadcasts into mobile-network updates for the shared connectivity
 * manager. Creating the listener registers it for connectivity broadcasts, and finish()
 * unregisters it. On each broadcast about the mobile network, it copies the manager's current
 * state and marks mobile as connected or disconnected. It then asks the manager to raise an event
 * and store the new state. The mobile IP address is guessed from the device's up interfaces.
 */
package casa.dodwan.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.DodwanDroidService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Mobile access listener. This class catches Android's events related to mobile
 * network interface status and DoDWAN client protocol stack changes
 */
public class MobileListener extends BroadcastReceiver implements
	TechnoListener {

    DodwanConnectivityManager dcman;
    WifiManager wman;
    
    public MobileListener() {
	
	// The manager's connectivityState is the baseline each broadcast starts from.
	dcman = DodwanConnectivityManager.getInstance();
	// Used only to read the Wi-Fi DHCP address, so that address can be left out of the mobile
	// candidates.
	wman = (WifiManager) DodwanApplication.getInstance().
			getSystemService(Context.WIFI_SERVICE);
	
	Log.i("DodwanDroid", "MobileListener#init");
	
	IntentFilter f = new IntentFilter();
	f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	DodwanDroidService.getInstance().registerReceiver(
		this, f);
    }

    @Override
    public void finish() {
	Log.i("DodwanDroid", "MobileListener#finish");
	DodwanDroidService.getInstance().unregisterReceiver(this);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
	Log.d("DodwanDroid", "MobileListener#onReceive(): caugh event "+intent);
        // The state is copied so the manager's current state stays unchanged until triggerEvent
        // has compared the two.
        ConnectivityState newState = 
        	new ConnectivityState(dcman.connectivityState);
	 
	NetworkInfo netInfo = 
	    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	
	Log.w("DodwanDroid", "MobileListener#onReceive():  "+
		" netInfo="+((netInfo==null)?"null": (netInfo+" ## isconnected="+netInfo.isConnected())));
	 
	boolean typeOk = ((netInfo!=null) && (netInfo.getType()==ConnectivityManager.TYPE_MOBILE));
	 
	boolean changeChecked=false;
	
	if (!typeOk) {
	    Log.d("DodwanDroid", "MobileListener#onReceive() : event ignored (netInfo == null or wrong type)");
	}
	else {
	    if ((netInfo!=null) &&
		    (netInfo.isConnected())) {
		    newState.connect(ConnectivityState.MOBILE,
			    		guessMobileIpAddress(),
			    		netInfo.getExtraInfo());
		    changeChecked=true;
	    }
	    else if ((netInfo!=null) &&
		    (netInfo.isConnectedOrConnecting())) {
		   Log.d("DodwanDroid", "MobileListener#onReceive() : event ignored (netinfo state ignored)");
	    }
	    else {
	    	newState.disconnect(ConnectivityState.MOBILE);
	    	changeChecked=true;
	    }
	    
	    if (changeChecked==true) {
		// triggerEvent compares newState against dcman.connectivityState, so it must run before
		// updateState; in the other order it would compare the state with itself and raise
		// nothing.
		dcman.triggerEvent(newState);
		dcman.updateState(newState);
	    }
	}
    }

    private InetAddress guessMobileIpAddress() {
		    
		    InetAddress ip=null;
		    
		    ArrayList <InetAddress> possibleAddrs = new ArrayList<InetAddress>();
		    DhcpInfo dhcpInfo = wman.getDhcpInfo();
		    
		    InetAddress dhcpAddr=null;
		    if (dhcpInfo!=null) {
		    	dhcpAddr=Utils.intIpv4ToInetAddress(dhcpInfo.ipAddress);
		    }
		    
		    // Any exception, such as a failing getByName, ends the scan but keeps the candidates
		    // found so far.
		    try {
			
			Enumeration<NetworkInterface> interfaces = 
			    NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
			    NetworkInterface inface = interfaces.nextElement();
			    if (inface.isUp()) {
					Enumeration<InetAddress> addresses = 
					    inface.getInetAddresses();
					while (addresses.hasMoreElements()) {
					    InetAddress addr = addresses.nextElement();
					    if ((addr instanceof Inet4Address) &&
						    (!addr.isAnyLocalAddress()) &&
						    (!addr.isLoopbackAddress()) &&
						    (!addr.isLinkLocalAddress()) &&
						    (!Utils.isSameClassCNetwork(addr,
							    InetAddress.getByName(NetConfEnvironment.getInstance().getP2PApAddress()))) &&
						    (!Utils.isSameClassCNetwork(addr,	
							    InetAddress.getByName(NetConfEnvironment.getInstance().getSoftApAddress()))) &&
						    ((dhcpAddr==null)||(!addr.equals(dhcpAddr)))
						    )
					    {	
					    	Log.i("DodwanDroid", "MobileListener#guessCurrentMobileIpAddress "+
					    			"Interface "+inface.getDisplayName()+" is UP. "+
							"Its address "+addr+" could be the good one");
					    	
					    	possibleAddrs.add(addr);
					    }
					}
		    	}
			}
		    } catch (Exception e) {
			System.out.println(e);
		    }
		    
		    // With no candidate, or with two or more, null is returned.
		    if (!possibleAddrs.isEmpty()) {
				if (possibleAddrs.size()==1) {
				    ip=possibleAddrs.get(0);
				} else {
				    Log.e("DodwanDroid", "MobileListener#guessCurrentMobileIpAddress : cannot choose : falling back to null");
				}
		    }
		    
		    return ip;
    }
    
}
