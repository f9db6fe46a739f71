/*
 * Holds one snapshot of connectivity: for each techno code 0 to NB_TECHNOS-1, whether it is
 * active, its address and extra text, plus an ordered list of preferred techno codes. The codes
 * index both the element array and the name tables. firstActive and toString follow the preferred
 * order, so that list acts as the priority order. The constructors taking a model duplicate each
 * element, so a caller can edit a copy before handing it on.
 */
package casa.dodwan.android.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import casa.dodwan.android.DodwanApplication;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * System connectivity state snapshot: for each radio techno whether it is
 * active, its address and extra information, plus the preferred techno order
 * 
 */
public class ConnectivityState {
	public static final int NONE = -1;
	public static final int WIFI = 0;
	public static final int MOBILE = 1;
	public static final int P2P = 2;
	public static final int SOFTAP = 3;
	public static final int BLUETOOTH = 4;
	public static final int ADHOC = 5;
	public final static int NB_TECHNOS = 6;
	private ConnectivityStateElement[] elements = new ConnectivityStateElement[NB_TECHNOS];
	/**
	 * Order matters: earlier codes win in firstActive.
	 */
	ArrayList<Integer> preferredTechnos = new ArrayList<Integer>();

	public final static String[] technoFullNames = { "Wi-Fi", "Mobile", "Wi-Fi Direct", "Wi-Fi Soft AP", "Bluetooth",
			"Wi-Fi Ad hoc" };
	public final static String[] technoShortNames = { "WIFI", "MOBILE", "P2P", "SOFTAP", "BLUETOOTH", "ADHOC" };

	public ConnectivityState() {
		for (int i = 0; i < NB_TECHNOS; i++)
			elements[i] = new ConnectivityStateElement();
	}

	public ConnectivityState(ArrayList<Integer> preferredTechnos) {
		for (int i = 0; i < NB_TECHNOS; i++)
			elements[i] = new ConnectivityStateElement();
		this.preferredTechnos.addAll(preferredTechnos);
	}

	public ConnectivityState(ConnectivityState model) {
		for (int i = 0; i < NB_TECHNOS; i++)
			elements[i] = new ConnectivityStateElement(model.elements[i]);
		preferredTechnos.addAll(model.preferredTechnos);
	}

	/**
	 * Copies the model's element states but takes the preferred order from the argument instead of
	 * the model.
	 */
	public ConnectivityState(ConnectivityState model, ArrayList<Integer> preferredTechnos) {
		for (int i = 0; i < NB_TECHNOS; i++)
			elements[i] = new ConnectivityStateElement(model.elements[i]);
		this.preferredTechnos.addAll(preferredTechnos);
	}

	public static String getTechnoFullName(int techno) {
		// Any code other than NONE outside 0 to 5 throws ArrayIndexOutOfBoundsException.
		return techno == NONE ? "None" : technoFullNames[techno];
	}

	public static String getTechnoShortName(int techno) {
		return techno == NONE ? "NONE" : technoShortNames[techno];
	}

	/**
	 * Exact, case-sensitive match: "P2P" gives 2, "wifi" gives NONE.
	 */
	public static int getTechnoCode(String shortName) {
		for (int i = 0; i < technoShortNames.length; i++)
			if (shortName.equals(technoShortNames[i]))
				return i;
		return NONE;
	}

	/**
	 * ADHOC needs /system/bin/su to exist, BLUETOOTH is never supported, P2P needs API level 16 or
	 * later, MOBILE needs a telephony service with a phone type other than NONE, and WIFI and
	 * SOFTAP are always supported.
	 */
	public static boolean isTechnoSupported(int techno) {
		if (techno == ADHOC) {
			File f = new File("/system/bin/su");
			return f.exists();
		} else if (techno == BLUETOOTH) {
			return false;
		} else if (techno == P2P && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return false;
		} else if (techno == MOBILE) {
			TelephonyManager tm = (TelephonyManager) DodwanApplication.getInstance().getSystemService(
					Context.TELEPHONY_SERVICE);
			if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}
		return true;
	}

	public void connect(int techno, InetAddress address, String extra) {
		elements[techno].active = true;
		elements[techno].address = address;
		elements[techno].extra = extra;
	}

	public void disconnect(int techno) {
		elements[techno].active = false;
		elements[techno].address = null;
		// Clears extra to the empty string while a fresh element holds null; getExtra reads both
		// as empty.
		elements[techno].extra = "";
	}

	public boolean isActive(int techno) {
		return elements[techno].active;
	}

	/**
	 * Changes only the flag, leaving address and extra as they were.
	 */
	public void setActive(int techno, boolean active) {
		elements[techno].active = active;
	}

	public boolean isPreferred(int techno) {
		return preferredTechnos.contains(techno);
	}

	public int firstActive() {
		for (int techno : preferredTechnos)
			if (elements[techno].active)
				return techno;
		return NONE;
	}

	public InetAddress getAddress(int techno) {
		return elements[techno].address;
	}

	public String getExtra(int techno) {
		return elements[techno].extra == null ? "" : elements[techno].extra;
	}

	public boolean haveSameAddress(int techno, ConnectivityState cs) {
		InetAddress add1 = getAddress(techno);
		InetAddress add2 = cs.getAddress(techno);

		// Two missing addresses count as equal; one missing and one present do not.
		if (add1 == null && add2 == null)
			return true;
		else if (add1 != null && add2 != null)
			return add1.equals(add2);
		else
			return false;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("");
		buf.append("[");
		for (int techno : preferredTechnos) {
				buf.append(getTechnoShortName(techno));
				if(elements[techno].address == null)
					buf.append("/ ");
				else
					buf.append(elements[techno].address + " ");
		}
		buf.append("]");
		return buf.toString();
	}

	private class ConnectivityStateElement {
		boolean active;
		InetAddress address;
		String extra;

		public ConnectivityStateElement() {
			active = false;
			address = null;
			extra = null;
		}

		public ConnectivityStateElement(ConnectivityStateElement element) {
			active = element.active;
			address = element.address;
			extra = element.extra;
		}
	}
}
