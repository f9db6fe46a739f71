/*
 * Tracks which users and groups are present in the neighborhood and reports each change to an
 * optional display. Neighbor arrivals and departures come from the runtime environment as peer
 * events keyed by host id, user and group details for each host come from the contacts service,
 * and contact updates adjust a user's group memberships. Two maps hold this state, users per host
 * and present hosts per group; a group appears when its first host joins and disappears when its
 * last one leaves. The local group list from the contacts environment only drives display calls,
 * not the maps. Listeners are registered in enable and removed in disable.
 */
package casa.dodwanapp.preswan;

import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Console;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Logger;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Service;
import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsListener;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.contacts.ContactsUtils;
import casa.dodwanapp.contacts.MyDetailsListener;
import casa.dodwanapp.contacts.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Preswan extends Service implements PresenceListener, MyDetailsListener, ContactsListener {

	public enum Type { GROUP, USER };
	
	private Console console_ = null;
	private PresenceDisplay display = null;
	/**
	 * One Host entry per user known on that host; entries stay cached after the host leaves, so a
	 * later addPeer reuses them instead of querying contacts.
	 */
	private Map<String,Set<Host>> hosts_ = new HashMap<String,Set<Host>>();	// hostid -> list(host)
	/**
	 * Holds only hosts currently present in each group; an empty set means the group is absent,
	 * and clearPeers empties the sets without removing keys.
	 */
	private Map<String,Set<String>> groups_ = new HashMap<String,Set<String>>();	// gid -> list(hostid)
	/**
	 * Presence is recorded per host, not per user, so once one user of a host has appeared,
	 * further users of that host trigger no display event.
	 */
	private Set<String> hpresent_ = new HashSet<String>();	// host ids of present users
	private Set<String> gpresent_ = new HashSet<String>();	// group names
	/**
	 * Last known local group list, compared against the new list in myGidsUpdated to find groups
	 * joined and left.
	 */
	private Set<String> myGids = new HashSet<String>();	// cache for contacts updates
	private Dodwan dodwan;
	private ContactsService contacts;
	private ContactsEnvironment contactsEnvironment;
	public Environment neighborhoodEnv;
	
	/**
	 * One user on a host: its nickname as uid, an optional full name used for display, and the
	 * group names it belongs to.
	 */
	private class Host {
		public String uid = null;
		public String fullname = null;
		public Set<String> gids = new HashSet<String>();
		public String hostid;
		
		public Host(String hostid, String uid, String fullname, Set<String> gids) {
			this.hostid = hostid;
			this.uid = uid;
			this.fullname = fullname;
			this.gids = gids;
		}
		
		@Override
		public String toString() {
			return (fullname != null ? fullname : uid);
		}		
		
	}
	
	/**
	 * Set by each constructor call, so getInstance returns the most recently created Preswan, or
	 * null before any exists.
	 */
	static private Preswan instance_;
	
	public Preswan (Dodwan dodwan)
			throws Exception {
		Logger.log("Preswan", "Starting Preswan");
		setVerbosity(1);
		this.dodwan = dodwan;
		instance_ = this;
        contacts = ContactsService.getInstance();
        contactsEnvironment = ContactsEnvironment.getInstance();
	}
	
	public static Preswan getInstance () {
		return instance_;
	}

	@Override
	public Console console() {
		if (console_ == null) console_ = new PreswanConsole (this);
		return console_;
	}
	
	@Override
	public void enable() {
		// disable must follow enable, since it removes the listener from the environment captured
		// here; local groups are announced before the service is marked enabled.
		neighborhoodEnv = dodwan.environment;
		neighborhoodEnv.addListener(this);
        contacts.addListener(this);
		contactsEnvironment.addMyDetailsListener(this);
		setMyGids(contactsEnvironment.getMyGids());
		super.enable();
	}
	
	@Override
	public void disable() {
		neighborhoodEnv.removeListener(this);
        contacts.removeListener(this);
		contactsEnvironment.removeMyDetailsListener(this);
		clearMyGids();
		super.disable();
	}
	
	@Override
	public void suspend () {
		if (verbosity.isEnabled ()) System.out.println ("preswan#Preswan.suspend()");
		// Suspend and resume delegate only while enabled; otherwise they just report the failure
		// when verbose.
		if (isEnabled ()) super.suspend ();
		else if (verbosity.isEnabled ()) System.err.println ("preswan#Preswan.suspend():  Failure, this service is disabled");
	}

	@Override
	public void resume () {
		if (verbosity.isEnabled ()) System.out.println ("preswan#Preswan.resume()");
		if (isEnabled ()) super.resume ();
		else if (verbosity.isEnabled ()) System.err.println ("preswan#Preswan.resume(): Failure, this service is disabled");
	}

	@Override
	public String toString() {
		return "Preswan(,isEnabled="+isEnabled()+",isSuspended="+isSuspended()+")";
	}

	public void setVerbosity (int v) {
		// Zero turns messages off and any other value turns them on; the constructor starts at 1.
		switch (v) {
		case 0:		verbosity.disable (); break;
		default:	verbosity.enable (); break;
		}
		System.out.println ("preswan#Preswan.setVerbosity("+v+")");
	}

	public void registerDisplay (PresenceDisplay display) {
		this.display = display;
	}
	
	public void unregisterDisplay () {
		this.display = null;
	}
	
	public boolean isGroup(String name) {
		return (contacts.getGroup(name) != null);
	}
	
	/**
	 * Lists display names of every user on each present host, using full names when known and
	 * nicknames otherwise, with duplicates kept.
	 */
	public Collection<String> getPresentUsers() {
		Collection<String> ret = new ArrayList<String>();
		for(String hostid : hpresent_) {
			Set<Host> host = hosts_.get(hostid);
			if(host != null) {
				for(Host h : host)
					ret.add(h.toString());
			}
		}
		return ret;
	}
	
	public Set<String> getPresentGroups() {
		// Returns the internal set itself, so callers see later changes and any change made
		// through it alters presence state.
		return gpresent_;
	}
	
	// all the known users
	public Set<String> getUsers() {
		SortedSet<String> ret = new TreeSet<String>();
		Iterator<Set<Host>> it = hosts_.values().iterator();
		while(it.hasNext()) {
			Set<Host> hset = it.next();
			for(Host h : hset)
				ret.add(h.toString());
		}
		return ret;
	}
	
	// all the known users for a given host
	public Set<String> getUserIds(String id) {
		Set<Host> host = hosts_.get(id);
		if(host == null)
			return null;
		Set<String> ret = new TreeSet<String>();
		for(Host h : host)
			ret.add(h.uid);
		return ret;
	}
	
	// all the known hosts
	public Set<String> getHostIds() {
		// Live view of the map's keys; it includes hosts that have left, since their entries are
		// kept.
		return hosts_.keySet();
	}
	
	// all the known groups
	public Set<String> getGroupIds() {
		// Live view that also keeps groups whose host sets are now empty.
		return groups_.keySet();
	}
	
	// all the known groups for a given host
	public Set<String> getGroupIds(String id) {
		Set<Host> host = hosts_.get(id);
		if(host == null)
			return null;
		Set<String> ret = new TreeSet<String>();
		for(Host h : host)
			ret.addAll(h.gids);
		return ret;
	}
	
	// all the known groups for a given host-user
	public Set<String> getGroupIds(String hid, String uid) {
		Set<Host> host = hosts_.get(hid);
		if(host != null) {
			Iterator<Host> it = host.iterator();
			while(it.hasNext()) {
				Host h = it.next();
				// A null uid matches a user with no nickname; the matching user's own group set is
				// returned, not a copy.
				if(uid == null ? h.uid == null : uid.equals(h.uid))
					return h.gids;
			}
			return null;
		}
		return null;
		
	}	

	
	private void appearUser(Host user) {
		if (verbosity.isEnabled ()) System.out.println ("Preswan:   appearUser "+user);
		if(!hpresent_.contains(user.hostid)) {
			hpresent_.add(user.hostid);
			if(display != null) {
				display.appearNeighbor(user.toString(), Type.USER);
			}
			if (verbosity.isEnabled ()) System.out.println ("Preswan:   appearNeighbor USER "+user);
		}
	}	
	
	private void appearGroup(String g) {
		if (verbosity.isEnabled()) System.out.println ("Preswan:   appearGroup "+g);
		// Repeated calls for a group already shown present do nothing.
		if(!gpresent_.contains(g)) {
			gpresent_.add(g);
			if(display != null) {
				display.appearNeighbor(g, Type.GROUP);
			}
			if (verbosity.isEnabled()) System.out.println ("Preswan:   appearNeighbor GROUP "+g);
		}
	}
	
	private void disappearUser(Host user) {
		if (verbosity.isEnabled ()) System.out.println ("Preswan:   disappearUser "+user);
		if(hpresent_.contains(user.hostid)) {
			hpresent_.remove(user.hostid);
			if(display != null) {
				display.disappearNeighbor(user.toString(), Type.USER);
			}
			if (verbosity.isEnabled ()) System.out.println ("Preswan:  disappearNeighbor USER "+user);
		}
	}
	
	private void disappearGroup(String g) {
		if (verbosity.isEnabled()) System.out.println ("Preswan:   disappearGroup "+g);
		if(gpresent_.contains(g)) {
			gpresent_.remove(g);
			if(display != null) {
				display.disappearNeighbor(g, Type.GROUP);
			}
			if (verbosity.isEnabled()) System.out.println ("Preswan:   disappearNeighbor GROUP "+g);
		}
	}
	
	@Override
	public void addPeer(String hostid) {
		if (verbosity.isEnabled ()) System.out.println ("Preswan: addPeer(hostid="+hostid+")");
		Set<Host> host = hosts_.get(hostid);
		if(host == null) {
			host = new HashSet<Host>();
			hosts_.put(hostid, host);
		}
		// Users are looked up in contacts only when the host has no cached entries, as on its
		// first arrival; on a return the cached users and groups are reused.
		if(host.size() == 0) {
			for(User u : contacts.getUsersFromHost(hostid)) {
				host.add(new Host(hostid, u.getNickname(), u.getFN(), u.getGroupNames()));
			}
		}
		for(Host h : host) {
			// Users without a nickname still contribute their groups but are not shown as users.
			if(h.uid != null)
				appearUser(h);
			Iterator<String> it2 = h.gids.iterator();
			while(it2.hasNext()) {
				String g = it2.next();
				Set<String> u = groups_.get(g);
				if(u == null) {
					u = new HashSet<String>();
					groups_.put(g, u);
				}
				if(!u.contains(hostid)) {
					u.add(hostid);
					// The size check turns a group's first present host into an appear event; a
					// second host later joining group "a" changes nothing on the display.
					if(u.size() == 1)
						appearGroup(g);
				}
			}
		}
	}

	/**
	 * Environment peer updates are ignored here; per-user group changes are applied from contact
	 * events.
	 */
	@Override
	public void updatePeer(String hostid) {
	}
	
	/**
	 * uid must be non-null; entries with a null uid never match.
	 */
	private Host getHost(Set<Host> host, String uid) {
		if(host != null) {
			Iterator<Host> it = host.iterator();
			while(it.hasNext()) {
				Host h = it.next();
				if(uid.equals(h.uid))
					return h;
			}
		}
		return null;
	}
	
	private void updatePeer(String hostid, String uid, String fullname, Set<String> gids) {
		System.out.println("Preswan#updatePeer(" + hostid + "," + uid + "," + fullname + "," + gids +")");
		// Contacts for hosts never seen as peers are skipped.
		Set<Host> u = hosts_.get(hostid);
		if(u == null) {
			if (verbosity.isEnabled ()) System.out.println ("Preswan:   Unknown host");
		} else {
			Host t = getHost(u, uid);
			Set<String> joined = new HashSet<String>(), left = new HashSet<String>();
			// A new user is added, marked present and joins all its groups; for a known user the
			// old and new group sets are diffed, e.g. old {a,b} and new {b,c} give joined {c} and
			// left {a}.
			if(t == null) {
				t = new Host(hostid, uid, fullname, gids);
				u.add(t);
				appearUser(t);
				joined.addAll(gids);
			} else {
				Set<String> g = t.gids;
				joined.addAll(gids); joined.removeAll(g);
				left.addAll(g); left.removeAll(gids);
			}
			Iterator<String> it = joined.iterator();
			while(it.hasNext()) {
				this.hostJoinsGroup(t, it.next());
			}
			it = left.iterator();
			while(it.hasNext()) {
				this.hostLeavesGroup(t, it.next());
			}
		}		
	}
	
	private void hostJoinsGroup(Host h, String g) {
		Set<String> u = groups_.get(g);
		if(u == null) {
			u = new HashSet<String>();
			groups_.put(g, u);
		}
		// For a new user this set is already the given list, so the add changes nothing there; for
		// a known user it records the new group.
		h.gids.add(g);
		u.add(h.hostid);
		if(u.size() == 1)
			appearGroup(g);		
	}
	
	private void hostLeavesGroup(Host h, String g) {
		h.gids.remove(g);
		// The host stays in the group while another of its users is in it.
		for(Host o : hosts_.get(h.hostid))
			if(o.gids.contains(g))
				return;
		// Only the last branch changes state: it removes the host and hides the group once no
		// present host remains.
		Set<String> u = groups_.get(g);
		if(u == null) {
			if (verbosity.isEnabled()) System.out.println ("Preswan:   group "+g+" is unknown");
		} else if(!u.contains(h.hostid)) {
			if (verbosity.isEnabled()) System.out.println ("Preswan:   host "+h.hostid+" is not a member of group "+g);
		} else if(u.contains(h.hostid)) {
			if (verbosity.isEnabled()) System.out.println ("Preswan:   removing host "+h.hostid+" from group "+g);
			u.remove(h.hostid);
			if (verbosity.isEnabled()) System.out.println ("Preswan:   group "+g+" now has "+u.size()+" members left");
			if(u.isEmpty()) {
				disappearGroup(g);
			}
		}		
	}
	
	private void disappearHost(Host host) {
		if (verbosity.isEnabled ()) System.out.println ("Preswan: disappear host "+host.hostid);
		// Group sets are updated per user, so a group shared by two users of the same host loses
		// the host at the first of them, and the later user finds it already gone and skips it.
		if(host.uid != null)
			disappearUser(host);
		Iterator<String> it2 = host.gids.iterator();
		while(it2.hasNext()) {
			String g = it2.next();
			Set<String> u = groups_.get(g);
			if(u != null) {
				if(u.contains(host.hostid)) {
					u.remove(host.hostid);
					if (verbosity.isEnabled()) System.out.println ("Preswan:   group "+g+" now has "+u.size()+" members left");
					if(u.isEmpty())
						disappearGroup(g);
				}
			}
		}		
	}

	@Override
	public void removePeer(String hostid) {
		if (verbosity.isEnabled ()) System.out.println ("Preswan: removePeer(hostid="+hostid+")");
		Set<Host> u  =  hosts_.get(hostid);
		if(u == null) {
			if (verbosity.isEnabled()) System.out.println ("Preswan:   Unknown host");
		} else {
			// Every cached user of the host is withdrawn, but the entries stay in hosts_ for reuse
			// when the host returns.
			Iterator<Host> it = u.iterator();
			while(it.hasNext()) {
				Host t = it.next();
				disappearHost(t);
			}
			// TODO: update hosts_ and groups_, /!\ make sure the host is really
			// gone before removing it from groups_/hosts_.
		}		
	}	

	@Override
	public void clearPeers() {
		if (verbosity.isEnabled ()) System.out.println ("Preswan: clear");
		if(display != null)
			display.clear();
		// TODO: distinguish users with zero groups and groups with zero users?
		hpresent_.clear();
		gpresent_.clear();
		// Group keys and cached hosts survive; only presence is reset, so the next addPeer can
		// announce each group again.
		for (Set<String> s : groups_.values()) {
			s.clear();
		}
	}


//--------------------------------------------------------------------------

	//
	// ContactsListener
	//

	@Override
	public void onContactAdded(Contact contact) {
		if(contact instanceof User) {
			User u = (User)contact;
			String uid = u.getNickname();
			String fullname = u.getFN();
			// The host id is derived from the full name; contacts without a nickname or a
			// resolvable host are skipped.
			String hid = ContactsUtils.getHost(fullname);
			Set<String> gids = u.getGroupNames();	// user group names and not groups
			if(uid != null && hid != null) {
				this.updatePeer(hid, uid, fullname, gids);
			}
		}

	}

	@Override
	public void onContactRemoved(Contact contact) {
	}

	@Override
	public void onContactUpdated(Contact contact) {
		// Updates are handled exactly like additions, through the group diff in updatePeer.
		onContactAdded(contact);
	}

	@Override
	public void myUidUpdated(String uid) {
	}

	@Override
	public void myGidsUpdated(Set<String> gids) {
		// Without a registered display the change is ignored entirely and the cached list is not
		// replaced, so the next call diffs against the older list.
		if(display != null) {
			for(String g : myGids) {
				if(!gids.contains(g))
					this.leaveGroup(g);
			}
			for(String g : gids) {
				if(!myGids.contains(g))
					this.joinGroup(g);
			}
			this.myGids = gids;
		}		
	}
	
	/**
	 * Announces every local group, then keeps the given set as the baseline for later diffs.
	 */
	private void setMyGids(Set<String> gids) {
		for(String g : gids)
			this.joinGroup(g);
		this.myGids = gids;
	}
	
	private void clearMyGids() {
		for(String g : myGids)
			this.leaveGroup(g);
		myGids.clear();
	}
	
	public boolean joinGroup(String g) {
		if (verbosity.isEnabled ()) System.out.println ("Preswan:   joinGroup "+g);
		// TODO
		// don't know if this should be for (myid, g) or if it should just
		// show that somebody in g is in this subnet, even if this could be a
		// "remote gateway" that has someone in g elsewhere.
		if(display != null && (!getPresentGroups().contains(g))) {
			// Reached only with a display and a group not present among neighbors; the group is
			// shown and immediately hidden again.
			if (verbosity.isEnabled ()) System.out.println ("Preswan:   join makes appear and disappear Neighbor GROUP "+g);
			display.appearNeighbor(g, Type.GROUP);
			display.disappearNeighbor(g, Type.GROUP);
		}
		return true;
	}

	/**
	 * Hides the group on the display only when no neighbor keeps it present; like joinGroup it
	 * always returns true.
	 */
	public boolean leaveGroup(String g) {
		if (verbosity.isEnabled ()) System.out.println ("Preswan:   leaveGroup "+g);
		// TODO
		// don't know if this should be for (myid, g) or if it should just
		// show that somebody in g is in this subnet, even if this could be a
		// "remote gateway" that has someone in g elsewhere.
		if(display != null && (!getPresentGroups().contains(g)))
			display.disappearNeighbor(g, Type.GROUP);
		if (verbosity.isEnabled ()) System.out.println ("Preswan:   join makes disappearNeighbor GROUP "+g);
		return true;
	}

}
