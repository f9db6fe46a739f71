package casa.dodwan.android.net;

import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Class wrapping and managing Android connectivity probes.
 */
public class DodwanConnectivityManager {

    /**
     * The array is indexed by techno code, so it holds one slot per code 0..5 and a code of 6 or
     * more would throw. A non-null slot means a receiver is currently registered for that techno.
     */
    TechnoListener[] registeredAndroidListeners = 
    	new TechnoListener[ConnectivityState.NB_TECHNOS];

    
    /**
     * The lazy singleton is not synchronized, so it relies on the first getInstance() call
     * happening before any concurrent use.
     */
    private static DodwanConnectivityManager instance=null;
    
    /**
     * Return the local ConnectivityManager instance
     *
     * @return the connectivity manager
     */
    public static DodwanConnectivityManager getInstance() {
    	if (instance==null) {
    		instance = new DodwanConnectivityManager();
    	}
    	return instance;
    }
    
    public DodwanConnectivityManager() {
    	// The preferred technos are logged twice, once by short name and once by raw code, so the
    	// two lines can be matched against each other.
    	Iterator<Integer> it = NetConfEnvironment.getInstance().getPreferredTechnos().iterator();
    	String techstr=": ";
    	while (it.hasNext()) {
    		techstr = techstr + ConnectivityState.getTechnoShortName(it.next())+" : ";
    	}
    	Log.i("DodwanDroid", "ConnectivityManager is created. Preferred technos = "+techstr);
    	
    	Iterator<Integer> it2 = NetConfEnvironment.getInstance().getPreferredTechnos().iterator();
    	String techstr2 = ": ";
    	while (it2.hasNext()) {
    		techstr2 = techstr2 + it2.next() +" : ";
    	}
    	Log.i("DodwanDroid", "ConnectivityManager is created. Preferred technos = "+techstr2);
    }
    
    public ConnectivityState connectivityState;

    
    /**
     * Start the ConnectivityManager. Create ConnectivityState, according to the
     * status reported by Android by matching mobile, wifi, and p2p.
     */
    public void start() {
	// Matching UDN_connectivitManager and Android ConnectivityManager
	// status
	connectivityState = 
	    new ConnectivityState
	    (NetConfEnvironment.getInstance().getPreferredTechnos());
	Log.i("DodwanDroid", "DoDWANConnectivityManager: start with initial state="
	    +connectivityState);
	
	// Listeners are registered in preference order. start() must run before stop(),
	// isConnectable() or any listener event, since they all read connectivityState.
	for (Integer pTechno : connectivityState.preferredTechnos) {
	    registerConnectivityListener(pTechno);
	}
    }
    
    /**
     * Stop the ConnectivityManager. Unregister all the registered Technologies.
     */
    public void stop() {
        for (Integer pTechno : connectivityState.preferredTechnos) {
	    unregisterConnectivityListener(pTechno);
        }
    }
    

    /**
     * Registers a receiver for a particular technology. When the corresponding
     * technology status change, the method triggerEvent() is called. This
     * method is used at ConnectivityManager start() and when a preferred techno
     * parameter is changed
     *
     * @param techno
     *            the technology to register
     */
    private void registerConnectivityListener(int techno) {

	// Registering a techno twice only logs an error, which keeps one receiver per techno. The
	// caller is never told it failed.
	if (registeredAndroidListeners[techno]!=null) {
	    Log.e("DodwanDroid",
		  "DoDWANConnectivityManager#RegisterConnectivityListener " +
		  " listener already registered: "
		  +ConnectivityState.getTechnoShortName(techno));
	} else {
	    Log.i("DodwanDroid",
		  "DoDWANConnectivityManager#RegisterConnectivityListener "
		  +ConnectivityState.getTechnoShortName(techno));
	    
	    // Code 4 and any unlisted code fall through to default, so the slot stays null and no
	    // events arrive for that techno.
	    switch (techno) {
	    
	    case ConnectivityState.WIFI:
		registeredAndroidListeners[techno] = new WifiListener();
		break;
	    
	    case ConnectivityState.MOBILE:
		registeredAndroidListeners[techno] = new MobileListener();
		break;
	    
	    case ConnectivityState.P2P:
		registeredAndroidListeners[techno] = new P2PListener();
		break;
	    
	    case ConnectivityState.SOFTAP:
		registeredAndroidListeners[techno] = new SoftAPListener();
		break;
		
	    case ConnectivityState.ADHOC:
		registeredAndroidListeners[techno] = new AdhocListener();
		break;
		  
	    default:
		break;
	    }
	}
    }

    /**
     * Unregisters a receiver for a particular technology. This
     * method is be called when tearing down ConnectivityManager and when a preferred techno
     * parameter is changed.
     *
     * @param techno
     *            the technology to unregister
     */
    public void unregisterConnectivityListener(int techno) {
	if (registeredAndroidListeners[techno]==null) {
	    Log.e("DodwanDroid",
		  "DoDWANConnectivityManager#UnregisterConnectivityListener " +
		  " listener already unregistered: "
		  +ConnectivityState.getTechnoShortName(techno));
	} else {
	    Log.i("DodwanDroid",
		  "DoDWANConnectivityManager#UnregisterConnectivityListener "
		  +ConnectivityState.getTechnoShortName(techno));
	    // finish() has to run before the slot is cleared, or the receiver stays registered with no
	    // reference left to remove it.
	    registeredAndroidListeners[techno].finish();
	    registeredAndroidListeners[techno] = null;
	}
    }

    /**
     * Gets the connectivity state.
     *
     * @return the connectivity state
     */
    public ConnectivityState getConnectivityState() {
        return connectivityState;
    }
    
    /**
     * Checks if DoDWAN client has an active connection to a DoDWAN AP.
     *
     * @return true, if is connectable
     */
    public boolean isConnectable() {
        // firstActive() returns NONE when no preferred techno is connected.
        return (connectivityState.firstActive()!=ConnectivityState.NONE);
    }
    
    /**
     * Update ConnectivityManager  when a preferred techno parameter is changed.
     * The list of preferred techno is a device parameter.
     */
    public void onPreferredTechnoChanged() {
	Log.i("DodwanDroid", "DoDWANConnectivityManager#onPreferredTechnoChanged()");
	
	ConnectivityState newState = 
	    new ConnectivityState(connectivityState, NetConfEnvironment.getInstance().getPreferredTechnos());
	
	Log.i("DodwanDroid", "DoDWANConnectivityonPreferredTechnoChanged: current="
	      +connectivityState+"  new="+newState);
	
        // Dropped technos are disconnected in newState before triggerEvent, so a loss of the
        // active techno is reported as NET_DOWN or NET_CHANGE.
        for (int t=0; t<ConnectivityState.NB_TECHNOS; t++) {
	    if ((connectivityState.isPreferred(t))&&(!newState.isPreferred(t))) {
		unregisterConnectivityListener(t);
		newState.disconnect(t);
	    }
	}
        
	ArrayList<Integer> toConnect = new ArrayList<Integer>();
	
        for (int t=0; t<ConnectivityState.NB_TECHNOS; t++) {
	    if ((!connectivityState.isPreferred(t))&&(newState.isPreferred(t))) {
		toConnect.add(t);
	    }
	}
        
        // The event is computed against the old state before updateState replaces it. Swapping
        // these two calls would compare the new state with itself and never fire.
        triggerEvent(newState);
        updateState(newState);
        
        // Added technos are registered only after the state swap, so their first broadcast is
        // compared with the new preference list.
        for (Integer t : toConnect) {
	    registerConnectivityListener(t);
	}
    }
    
    /**
     * Generates a NetEvent for NetConf, after AC status copared to ConnectivityState. Event
     * trigering procedure is key. NetEvents are passed then to NetConf.
     *
     * @param newState
     *            the new state
     */
    public void triggerEvent (ConnectivityState newState) {

	Log.i("DodwanDroid", "DoDWANConnectivityManager#triggerEvent(): current="
	      +connectivityState+"  new="+newState);
	
	int event= NetConf.NO_EVENT;
	int currFirstActive = connectivityState.firstActive();
	int newFirstActive = newState.firstActive();
	InetAddress addr=null;
	
	// Only the first active techno counts. A change on a lower-ranked techno produces NO_EVENT.
	if ((currFirstActive==ConnectivityState.NONE)&&
	    (newFirstActive==ConnectivityState.NONE)) {
	    // If N/W change and still no connectivity, be quiet
	    Log.i("DodwanDroid", "DoDWANConnectivityManager#triggerEvent: still no connectivity");
	    event = NetConf.NO_EVENT;
	}
	
	else if ((currFirstActive!=ConnectivityState.NONE)&&
	    (newFirstActive==ConnectivityState.NONE)) {
	    // Interface down
	    event = NetConf.NET_DOWN;
	}
	
	else if ((currFirstActive==ConnectivityState.NONE)&&
	    (newFirstActive!=ConnectivityState.NONE)) {
	    // Interface up
	    event = NetConf.NET_UP;
	    // NET_DOWN passes a null address, while NET_UP and NET_CHANGE pass the address of the new
	    // first active techno.
	    addr = newState.getAddress(newFirstActive);
	}
	else if ((currFirstActive!=newFirstActive)||
	    (!newState.haveSameAddress(newFirstActive,connectivityState)))
	{
	    // Active interface or its address changed
	    Log.i("DodwanDroid", "DoDWANConnectivityManager#triggerEvent: interface or address change");
	    
	    event = NetConf.NET_CHANGE;
	    addr = newState.getAddress(newFirstActive);
	}
	
	if (event!=NetConf.NO_EVENT) {
	    NetConf.getInstance().onConnectivityChange(event, newFirstActive, addr);
	}
    }
    
    /**
     * Update ConnectivityManager state trough a TechnoListener. The new state is a ConnectivityState. 
     *
     * @param newState the new state
     */
    public void updateState(ConnectivityState newState) {
	connectivityState = newState;
    }
    
}
