package casa.dodwan.android.net;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {
	
	/*
	 * Test to see if two addresses share the same class C network: bytes 1, 2, 3 are similar
	 */
	static boolean isSameClassCNetwork(final InetAddress a, final InetAddress b){
		boolean res=false;
		if(a!=null && b!=null){
			byte aBytes[] =a.getAddress();
			byte bBytes[] =b.getAddress();
			
			if( (aBytes[0]==bBytes[0]) &&  (aBytes[1]==bBytes[1])  && (aBytes[2]==bBytes[2]) ){
				res= true;
			}
		}  
		return res;
	}
	
	
	/**
     * decode a raw sequence of byte as ip address
     * @param rawAddr an **integer** (not a byte array!) containing an IPV4 adress
     */
	public static InetAddress intIpv4ToInetAddress(final int rawAddr) {
		InetAddress res;
		byte[] a = new byte[4];
		int j=0;
		a[j++] = (byte) ((rawAddr >>  0) & 0xff);
		a[j++] = (byte) ((rawAddr >>  8) & 0xff);
		a[j++] = (byte) ((rawAddr >> 16) & 0xff);
		a[j++] = (byte) ((rawAddr >> 24) & 0xff);
		try {
			res=InetAddress.getByAddress(a);
		} catch (UnknownHostException e) {
			Log.e("DodwanDroid", "DoDWANConnectivityManager#rawIpv4ToInetAddress : invalid IPv4 address");
			res=null;
		}
		return res;

	}


	/**
	 * An interruption is only printed, so the sleep can end early and the interrupt flag is not
	 * restored.
	 */
	public static void tsleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

}
