package casa.dodwan.android.net;

import android.os.Build;
import android.util.Log;

import casa.android.util.AndroidProperties;
import casa.dodwan.util.ServiceEnvironment;

import java.util.ArrayList;

/**
 * NetConf specific properties management.
 */
public class NetConfEnvironment extends ServiceEnvironment {

	// --------------------------------------------------------------------
	// Singleton
	// --------------------------------------------------------------------

	
	private static NetConfEnvironment netconfInstance = null;
	
	/**
	 * Return the singleton.
	 *
	 * @return the NetConfEnvironment instance
	 */
	public static NetConfEnvironment getInstance() {
		if (netconfInstance==null) {
			netconfInstance=new NetConfEnvironment();
		}
		return netconfInstance;
	}

	/**
	 * Instantiates NetConfEnvironment.
	 */
	public NetConfEnvironment() {
		super("netconf");
	}
	
	// --------------------------------------------------------------------
	// Network micro protocol properties
	// --------------------------------------------------------------------

	
	/**
	 * UDP versus TCP selection.
	 *
	 * @return true, if connectivity is to done over TCP
	 */
	public Boolean getUseTcp() {
		// This defaults to TCP when the property is absent.
		return properties.getBoolean("netconf.use_tcp", Boolean.TRUE);
	}
	



    /**
     * Connectivity mode, direct or via a DoDWAN Hub.
     *
     * @return the connectivity mode
     */
    public String getConnMode() {
    	return properties.getString("netconf.connectivity_mode", "direct");
    }
	
	
	// --------------------------------------------------------------------
	// Direct mode parameters
	// --------------------------------------------------------------------

	/**
	 * AP mean address, indicating it needs to be contacted in multicast (shouldn't)
	 *
	 * @return the AP (multicast) mean address
	 */
	public String getDirectRemoteAddress() {
		return  properties.getString("netconf.direct_remote_address", "ff02::236:1:2:3");
	}
	
	
	/**
	 * AP port
	 *
	 * @return the direct remote port
	 */
	public int getDirectRemotePort() {
		return  properties.getInteger("netconf.direct_port", 8500);
	}
	
	

	// --------------------------------------------------------------------
	// Local mode parameters
	// --------------------------------------------------------------------
	
	public String getHubRemoteAddress() {
		return  properties.getString("netconf.hub_remote_address", "203.0.113.10");
	}
	
	public int getHubRemotePort() {
		return  properties.getInteger("netconf.hub_remote_port", 8500);
	}


	// --------------------------------------------------------------------
	// Other network interface - like properties
	// --------------------------------------------------------------------

	public String getSoftApAddress() {
		// Only the first three characters of the brand are logged.
		String brand=AndroidProperties.getProperty("ro.product.brand");
		
		Log.i("DodwanDroid","NetConfEnvironment#getSoftApAddress "+
				" brand="+((brand==null)?null:brand.substring(0, Math.min(3, brand.length())))+
				"  sdk="+Build.VERSION.SDK_INT);
		
		// An explicitly set netconf.soft_ap_address overrides both defaults.
		String default_softap_address="192.168.43.1";	// fixe by Android standard
		
	    // The brand comparison is case-sensitive, so the alternate default applies only to a
	    // lowercase "htc" brand at SDK 10 or below.
	    if ((brand!=null)&&brand.startsWith("htc")&&(Build.VERSION.SDK_INT<=10)) {
	    	default_softap_address="192.168.1.1";
	    }
		return properties.getString("netconf.soft_ap_address",default_softap_address);
	}

	public String getP2PApAddress() {
		return properties.getString("netconf.p2p_ap_address", "192.168.49.1");
	}


	// --------------------------------------------------------------------
	// Behavior, Cycle and time management parameters
	// --------------------------------------------------------------------

	
	public ArrayList<Integer> getPreferredTechnos() {
		// The order of the list is the priority order used by firstActive(). Names are not
		// trimmed, so "P2P, WIFI" would drop " WIFI" as unknown.
		String s = 
		properties.getString("netconf.preferred_technos", "P2P,ADHOC,SOFTAP,WIFI,MOBILE");
		String[] techShortNames = s.split(",");
		ArrayList<Integer> techs = new ArrayList<Integer>();
		for (String sn : techShortNames) {
			int code = ConnectivityState.getTechnoCode(sn);
			// Unknown or unsupported names are skipped silently, so the list can come back empty.
			// In that case no listener is registered and isConnectable() depends only on
			// ConnectivityState.
			if ((code!=ConnectivityState.NONE)&&
					(ConnectivityState.isTechnoSupported(code))) {
				techs.add(code);
			}
		}
		return techs;
	}
}
