package casa.dodwan.android.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.util.Log;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.DodwanDroidService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.net.Channel;
import casa.dodwan.net.UDP_Channel;
import casa.dodwan.run.Dodwan;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * DodwanDroid client network management. When DoDWAN client is active (i.e. not off due to setOnlineOffline),
 * NetConf manage the DoDWAN Channel of the service. It creates/removes the Channel when network parameters are set.
 * Channels are created when network is accessible and DoDWAN service connectable.
 */
public class NetConf {

	/** The singleton. */
	private static NetConf instance=null;
	
	/**
	 * Return the singleton.
	 *
	 * @return the NetConf instance
	 */
	public static NetConf getInstance() {
		if (instance==null) {
			instance = new NetConf();
		}
		return instance;
	}
	
	/**
	 * Only one channel exists at a time. A non-null activeChannelId means it is registered with
	 * the channel manager.
	 */
	private final String THE_CHANNEL_ID="default";
	private String activeChannelId=null;

	// Events and States
	
	public static final int NO_EVENT=-1;
	public static final int NET_UP=30;
	public static final int NET_DOWN=31;
	public static final int NET_CHANGE=32;
	
	private static final int SWITCH_OFFLINE=11;
	private static final int SWITCH_ONLINE=10;
	private static final int PARAM_CHANGE=20;
	
	/**
	 * The state has two axes, online/offline (user choice) and connected/disconnected (network). A
	 * channel exists only in ONLINE_CONNECTED.
	 */
	private static final int OFFLINE_DISCONNECTED=0;
	private static final int ONLINE_DISCONNECTED=1;
	private static final int OFFLINE_CONNECTED=2;
	private static final int ONLINE_CONNECTED=3;


	private String strEvent(int ev) {
		String r=null;
		switch(ev) {
		case SWITCH_ONLINE: r="SWITCH_ONLINE"; break;
		case SWITCH_OFFLINE: r="SWITCH_OFFLINE"; break;
		case PARAM_CHANGE: r="PARAM_CHANGE"; break;
		case NET_UP: r="NET_UP"; break;
		case NET_DOWN: r="NET_DOWN"; break;
		case NET_CHANGE: r="NET_CHANGE"; break;
		}
		return r;
	}
	
	private String strState(int st) {
		String r=null;
		switch(st) {
		case OFFLINE_DISCONNECTED: r="OFFLINE_DISCONNECTED"; break;
		case ONLINE_DISCONNECTED: r="ONLINE_DISCONNECTED"; break;
		case OFFLINE_CONNECTED: r="OFFLINE_CONNECTED"; break;
		case ONLINE_CONNECTED: r="ONLINE_CONNECTED"; break;
		}
		return r;
	}
	
	/**
	 * This holds the address from the latest connectivity event and is null after NET_DOWN. The
	 * local-mode branch of addChannel dereferences it.
	 */
	private InetAddress currentIpAddr=null;	// Stored to be given to Channels constructor
	
	// All network environment parameters are recorded during network parameter change
	// events management in order to limit the triggering of an event
	// to the modification of a *prametter in particular
	
	private String connMode;
	private String directRaddr;
	private int directPort;
	private String hubRaddr;
	private int hubRport;
	private boolean tcp;
	private String softApAddr;
	private String p2pApAddr;
	
	// State Machine
	private int state;
	
	
    DodwanConnectivityManager dcman;
    NetConfEnvironment nenv;

    /**
     * Instantiates NetConf
     */
    public NetConf() {
    	Log.i("DodwanDroid", "NetConf is created");
    }
    
	public void init() {
		Log.i("DodwanDroid", "NetConf init");
    	
    	WifiManager wman = (WifiManager) DodwanApplication.getInstance().
    			getSystemService(Context.WIFI_SERVICE);
    	System.out.println("NetConf init()");
    	DodwanEnvironment.getInstance().displayProperties();
    	
    	Log.i("DodwanDroid", "NetConf init: acquiring wifi lock");
    	// Both locks are acquired on every init() and the references are then dropped, so nothing
    	// here ever releases them.
    	WifiLock lock = wman.createWifiLock("dodwanWifiLock");
    	lock.acquire();
    	
    	Log.i("DodwanDroid", "NetConf init: acquiring multicast lock");
    	MulticastLock mlock = wman.createMulticastLock("dodwanMulticastLock");
    	mlock.acquire();

    	// dcman and nenv are set only here, so init() must run before start() or any event
    	// handler.
    	dcman = DodwanConnectivityManager.getInstance();
    	nenv = NetConfEnvironment.getInstance();
	}
	
	
    /**
     * Start. The state machine is initialized to OFFLINE_DISCONNECTED, and then depending on
     * the device network status (available network and DoDWAN service) and network parameters,
     * eventually put to ONLINE_CONNECTED.
     */
    public void start() {
    	// The snapshot is recorded before addChannel can run, because addChannel reads connMode
    	// and the remote fields.
    	dcman.start();
    	recordNetworkEnvironmentParameters();
		// The start state is derived from the current facts rather than from transitions. For
		// example, connectable and online gives ONLINE_CONNECTED and opens a channel at once.
		boolean connectable = dcman.isConnectable();
		Log.i("DodwanDroid", "NetConf#start connectable="+connectable);
		boolean online = DodwanDroidService.getInstance().dodwanIsOnline();
		Log.i("DodwanDroid", "NetConf#start online="+online);
		
    	if (connectable&&online) {
    		state=ONLINE_CONNECTED;
    		addChannel();
    	} else if (connectable&&(!online)) {
    		state=OFFLINE_CONNECTED;
    	} else if ((!connectable)&&online) {
    		state=ONLINE_DISCONNECTED;
    	} else {
    		state=OFFLINE_DISCONNECTED;
    	}
    	Log.i("DodwanDroid", "Netconf#start initial state="+strState(state));
    }
    
	/**
	 * Stop NetConf, i.e. trigger ConnectivityManager, and eventually remove the Channel.
	 */
	public void stop() {
		Log.i("DodwanDroid", "Netconf#stop");
		dcman.stop();
    	if (state==ONLINE_CONNECTED) {
    		removeChannel();
    	}
    }
    
    /**
     * Add a UDP_Channel. There cannot be several DoDWAN Channels,
     * therefore this method assume that there is no active Channel yet.
     */
    private void addChannel() {
    	if (activeChannelId!=null) {
    		Log.e("DodwanDroid", "NetConf addChannel error : a channel is alreay present");
    		return;
    	} else {
        	String localIpAddr;
        	int localPort;	// Only reported in the log, the channel binds to port 0
        	String remoteIpAddr;
        	int remotePort;
        	InetAddress ifaceAddr;
        	
    		// If connection mode is direct, the local address is local ALL (::)
    		// and remote address is the UPnP indicated one
    		if (connMode.equals("direct")) {
    			localIpAddr="::";	// Local address is: ALL
    			localPort=directPort;
    			remoteIpAddr = directRaddr;
    			remotePort=directPort;
    			ifaceAddr=currentIpAddr;
    		}
    		// Otherwise (local), local address is current address and 
    		// remote address is the Hub UPnP indicated one
    		else {
    			localIpAddr=currentIpAddr.getHostAddress();
    			localPort=0;
    			remoteIpAddr=hubRaddr;
    			remotePort=hubRport;
    			ifaceAddr=null;
    		}
    		Log.w("DodwanDroid", "Adding channel: UDP_Channel("+localIpAddr+","+localPort+
    				","+remoteIpAddr+","+
    				remotePort+","+ifaceAddr+")   use_tcp="+tcp);
    		
    		Channel chan = null;
    		Dodwan dodwan = DodwanDroidService.getInstance().getDodwan();
    		try {
    			// The local socket always uses port 0, so the system picks an ephemeral port
    			// whichever mode is set.
    			chan = new UDP_Channel(
    					new InetSocketAddress(localIpAddr,0),
    					new InetSocketAddress(remoteIpAddr,remotePort),
    					ifaceAddr,
    					15L,
    					tcp,
    					dodwan.transmissionService.channelManager);
    			// The id is set before addChannel and open(), so if either throws the id stays
    			// set, and a later addChannel refuses while removeChannel still tries to remove
    			// it.
    			activeChannelId=THE_CHANNEL_ID;
    			dodwan.transmissionService.channelManager.addChannel(
    					activeChannelId,
    				chan);
    			chan.open();
    		} catch (Exception e) {
    			Log.e("DodwanDroid", "NetConf: Failed adding channel");
    		    e.printStackTrace();
    		}
    	}
    }
    
    
    /**
     * Remove the Channel. It assumes there is an active Channel.
     */
    private void removeChannel() {
    	if (activeChannelId==null) {
    		Log.e("DodwanDroid", "NetConf removeChannel error : no channel present");
    		return;
    	} else {
    		Dodwan dodwan = DodwanDroidService.getInstance().getDodwan();
    		Log.w("DodwanDroid", "Removing channel " + activeChannelId);
    		dodwan.transmissionService.channelManager.removeChannel(activeChannelId);
    		activeChannelId=null;
    	}
    }
    
    /**
     * The main state transition implementation.    
     * 
     * @param event
     */
    private void transition(int event) {
    	
    	Log.i("DodwanDroid", "Netconf#transition catching event "+
    			strEvent(event)+" while in state "+
    			strState(state));
    	
    	// Events that a state does not expect are logged and leave the state unchanged. For
    	// example, NET_DOWN while offline-disconnected does nothing.
    	switch(state) {
    	
    	case OFFLINE_DISCONNECTED:
    		switch (event) {
    		case NET_UP:
    			state=OFFLINE_CONNECTED;
    			break;
    		case SWITCH_ONLINE:
    			state=ONLINE_DISCONNECTED;
    			break;
    		case PARAM_CHANGE:
        		// Ignore
    			break;
    		default:
    			Log.e("DodwanDroid", "Netconf transition:"+
    					" unexpected event "+strEvent(event)+
    					" on state "+strState(state));
    		break;
    		}
    		break;
    		
    	case ONLINE_DISCONNECTED:
    		switch (event) {
    		case NET_UP:
    			addChannel();
    			state=ONLINE_CONNECTED;
    		    break;
    		case SWITCH_OFFLINE:
    			state=OFFLINE_DISCONNECTED;
    			break;
    		case PARAM_CHANGE:
        		// Ignore
    			break;
    		default:
    			Log.e("DodwanDroid", "Netconf transition:"+
    					" unexpected event "+strEvent(event)+
    					" on state "+strState(state));
    			break;
    
    		}
    		break;
    	
    	case OFFLINE_CONNECTED:
    		switch (event) {
    		case NET_DOWN:
    			state=OFFLINE_DISCONNECTED;
    			break;
    		case PARAM_CHANGE:
        		// Ignore
    			break;
    		case SWITCH_ONLINE:
    			addChannel();
    			state=ONLINE_CONNECTED;
    			break;
    		default:
    			Log.e("DodwanDroid", "Netconf transition: unexpected event "+
    					strEvent(event)+
    					" on state OFFLINE_CONNECTED");
    		}	
    		break;
    		
    	case ONLINE_CONNECTED:
    		switch (event) {
    		case NET_DOWN:
    			removeChannel();
    			state=ONLINE_DISCONNECTED;
    			break;
    		// A network or parameter change while online and connected rebuilds the channel so it
    		// picks up the new address or endpoints. The state does not change.
    		case NET_CHANGE:
    			removeChannel();
    			addChannel();
    			break;
    		case SWITCH_OFFLINE:
    			removeChannel();
    			state=OFFLINE_CONNECTED;
    			break;
    		case PARAM_CHANGE:
    			removeChannel();
    			addChannel();
    			break;
    		default:
    			Log.e("DodwanDroid", "Netconf transition: unexpected event "+
    					strEvent(event)+
    					" on state ONLINE_CONNECTED");
    		}	
    		break;
    	
    	default:
			Log.e("DodwanDroid", "Netconf transition: unexpected state "+state);
    	}
    			
    	Log.i("DodwanDroid", "Netconf#transition going to state "+
    			strState(state));

    	
    }
	
    
    /**
     * Called when DoDWAN is switched online or offline.
     *
     * @param online
     *            : the change event (false if offline was selected)
     */
    public synchronized void onOnlineOfflineChange(boolean online) {
     if (online) {
    	 transition(SWITCH_ONLINE);
     } else {
    	 transition(SWITCH_OFFLINE);
     }
    }
   
    
    /**
     * This method is called by DoDWANConnectivityManager. This method
     * is called by a connectivity event handler method
     *
     * @param event
     *            : the change event (NET_UP, NET_DOWN, NET_CHANGE)
     */
    public synchronized void onConnectivityChange(int event, int firstActiveTechno, InetAddress ipaddr) {
    	
	Log.w("DodwanDroid", "NetConf#onConnectivityChange " +
		  "caught "+strEvent(event)+
		  " -> ["+ConnectivityState.getTechnoFullName(firstActiveTechno)+","+
		  ipaddr+"]");
    
	// The address is stored before the transition, since addChannel on NET_UP or NET_CHANGE reads
	// it.
	currentIpAddr=ipaddr;
	transition(event);
    }
    
    
    /**
     * On network parameter change. Parameter change are tested, and recorded in
     * network parameters: in case of a real change, event is provided to state
     * machine.
     */
    public synchronized void onNetworkParametersChange() {
    	Log.i("DodwanDroid", "Netconf#onNetworkParametersChange");
    	// The change test must run before re-recording, because recording overwrites the snapshot
    	// it compares against.
    	boolean change = hasNetworkParametersChangesAnImpact();
    	recordNetworkEnvironmentParameters();
    	if (change) {
    		transition(PARAM_CHANGE);
    	} else {
    		Log.i("DodwanDroid", "Netconf#onNetworkParametersChange: "+
    				" Changes with no impact");
    	}
    }
    
	/**
	 * Copy the various network environment parameters in NetConf local fields.
	 */
	private void recordNetworkEnvironmentParameters() {
		connMode=nenv.getConnMode();
	    directRaddr=nenv.getDirectRemoteAddress();
	    directPort=nenv.getDirectRemotePort();
	    hubRaddr= nenv.getHubRemoteAddress();
	    hubRport= nenv.getHubRemotePort();
		tcp = nenv.getUseTcp();
		softApAddr = nenv.getSoftApAddress();
		p2pApAddr = nenv.getP2PApAddress();
	}
    
	/**
	 * Check whether network parameter change relate to current parameter values.
	 *
	 * @return true, if there are network parameter changes that have an impact
	 */
	private boolean hasNetworkParametersChangesAnImpact() {
		boolean change=false;
	    
	    String newConnMode =nenv.getConnMode();
	    String newSoftApAddr = nenv.getSoftApAddress();
	    String newP2pApAddr = nenv.getP2PApAddress();
	    
		Log.i("DodwanDroid", "Netconf#hasNetworkParametersChangesAnImpact "+
	    "  recorded=("+this.connMode+","+directRaddr+","+directPort+","+hubRaddr+","+hubRport+")"+
	    "             modified=("+newConnMode+","+nenv.getDirectRemoteAddress()+","
	    		+nenv.getDirectRemotePort()+","+nenv.getHubRemoteAddress()+","+nenv.getHubRemotePort()+")"
	    );
	    
	    // If not same connmode some parameters are nul-null => set a change (connexion re-opening
	    // will not equal channel parameters!)
	    if ((!this.connMode.equals(newConnMode))||(!softApAddr.equals(newSoftApAddr))
	    		||(!p2pApAddr.equals(newP2pApAddr))) {
	    	change=true;
	    } else {
	    	if (newConnMode.equals("direct")) {
	    		if ((!nenv.getDirectRemoteAddress().equals(directRaddr))||
	    				(nenv.getDirectRemotePort()!=directPort)) {
	    			change=true;
	    		}
	    	} 
	    	else {
	    		if ((!nenv.getHubRemoteAddress().equals(hubRaddr))||
	    				(nenv.getHubRemotePort()!=hubRport)) {
	    			change=true;
	    		}
	    	}
	    }
	    return change;
	    
	}
	
}
