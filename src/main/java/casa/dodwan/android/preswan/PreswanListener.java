/*
 * An adapter for the presence grid that is also registered with Preswan as a PresenceDisplay to
 * receive appear, disappear and clear events. neighbors maps full names to icons and is what the
 * grid shows; hiddenNeighbors holds absent icons taken out while hiding, so restoreAbsents can
 * bring them back. Event and menu handlers post their map changes to the UI thread with
 * runOnUiThread and then call notifyDataSetChanged. The synchronized methods hold the lock only
 * while posting; the map changes run later on the UI thread. Grid positions follow the HashMap's
 * iteration order, so a position points to the same icon only until the map changes.
 */
package casa.dodwan.android.preswan;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.preswan.PresenceDisplay;
import casa.dodwanapp.preswan.Preswan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PreswanListener extends BaseAdapter implements PresenceDisplay {

	private PreswanActivity activity;
	private Map<String, NeighborIcon> neighbors;
	
	private Preswan preswan;
	
	private Map<String, NeighborIcon> hiddenNeighbors;
	
	public PreswanListener(PreswanActivity activity) {
		this.preswan = Preswan.getInstance();
		this.activity = activity;
		// Registration happens before initNeighbors, so Preswan events can be posted from here on.
		this.preswan.registerDisplay(this);
		this.initNeighbors();
	}

	/**
	 * This method init the neighbor list with the groups and users known to
	 * Preswan, and marks those not currently present as "away".
	 */
	private synchronized void initNeighbors() {
		this.neighbors = new HashMap<String, NeighborIcon>();
		
		// The TreeSet merges the local user's groups with those Preswan knows and removes
		// duplicates.
		Set<String> gids = new TreeSet<String>(
				ContactsEnvironment.getInstance().getMyGids());

		gids.addAll(preswan.getGroupIds());

		for (String gid : gids) {
			NeighborIcon neighbor = new NeighborIcon(this.activity, gid, Preswan.Type.GROUP);
			
			// New icons start as present, so only the absent ones need setStatus(false).
			if (!preswan.getPresentGroups().contains(gid)) {
				neighbor.setStatus(false);
			}

			neighbors.put(gid, neighbor);
		}

		Set<String> uids = preswan.getUsers();

		for (String uid : uids) {
			NeighborIcon neighbor = new NeighborIcon(this.activity, uid, Preswan.Type.USER);

			if (!preswan.getPresentUsers().contains(uid)) {
				neighbor.setStatus(false);
			}

			neighbors.put(uid, neighbor);
		}
	}

	@Override
	public void clear() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Every icon becomes absent; when absents are hidden, those that were still
				// present are moved to hiddenNeighbors as they turn absent, since the already
				// absent ones were moved out earlier.
				Iterator<NeighborIcon> it = neighbors.values().iterator();
				while(it.hasNext()) {
					NeighborIcon neighbor = it.next();
					if (neighbor.getStatus()) {
						if (!activity.showAbsents) {
							it.remove();
							hiddenNeighbors.put(neighbor.getFullName(), neighbor);
						}
					}
					neighbor.setStatus(false);
				}
				notifyDataSetChanged();
			}
		});
	}
	
	public void restoreAbsents() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Iterator<NeighborIcon> it = hiddenNeighbors.values().iterator();
				while(it.hasNext()) {
					NeighborIcon neighbor = it.next();
					String fullname = neighbor.getFullName();
					// An icon already back in the grid, for example one that appeared again, is
					// kept instead of the hidden copy.
					if (! neighbors.containsKey(fullname)) {
						neighbors.put(fullname, neighbor);
					}
				}
				notifyDataSetChanged();
			}
		});
	}
	
	public synchronized void hideAbsents() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Each hide starts a new hidden map, so icons hidden before and not restored are
				// dropped.
				hiddenNeighbors = new HashMap<String, NeighborIcon>();
				Iterator<NeighborIcon> it = neighbors.values().iterator();
				while(it.hasNext()) {
					NeighborIcon neighbor = it.next();
					if (! neighbor.getStatus()) {
						it.remove();
						hiddenNeighbors.put(neighbor.getFullName(), neighbor);
					}
				}
				notifyDataSetChanged();
			}
		});
	}
	
	public void forgetAbsents() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Emptying the hidden map means a later restoreAbsents cannot bring back the icons
				// removed here.
				hiddenNeighbors = new HashMap<String, NeighborIcon>();
				Iterator<NeighborIcon> it = neighbors.values().iterator();
				while(it.hasNext()) {
					NeighborIcon neighbor = it.next();
					if (! neighbor.getStatus()) {
						it.remove();
					}
				}
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public synchronized int getCount() {
		return this.neighbors.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		// Walks the values in map order until it reaches the position, so each lookup costs time
		// linear in the number of neighbours; a position past the end gives null.
		int pos = 0;
		
		Iterator<NeighborIcon> it = neighbors.values().iterator();
		while(it.hasNext()) {
			NeighborIcon neighbor = it.next();
			if (pos == position) {
				return neighbor;
			}
			pos++;
		}
		return null;
	}
	
	@Override
	public synchronized long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		// Each icon is itself the row view, so convertView is never reused.
		return (NeighborIcon) this.getItem(position);
	}

	@Override
	public synchronized void appearNeighbor(final String neighbor, final Preswan.Type type) {

		this.activity.runOnUiThread(new Runnable() {

			public void run() {
				// A new icon replaces any earlier one under the same name, and its status is then
				// read from Preswan's present sets.
				NeighborIcon ui = new NeighborIcon(activity, neighbor, type);
				PreswanListener.this.neighbors.put(neighbor, ui);
				if (type == Preswan.Type.USER) {
					ui.setStatus(
							preswan.getPresentUsers().contains(neighbor));
				} else {
					ui.setStatus(
							preswan.getPresentGroups().contains(neighbor));
				}

				Log.d("DodwanDroid", "PreswanListener#appearNeighbor "
						+ neighbor + " isknown=" + ui.isKnown());
				
				if (!ui.isKnown()) {
					// Names that are not yet contacts trigger a lookup; the icon is not redrawn
					// here when that lookup ends.
					ContactsService.getInstance().lookupContact(neighbor);
				}
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public synchronized void disappearNeighbor(final String neighbor, final Preswan.Type type) {
		this.activity.runOnUiThread(new Runnable() {

			public void run() {
				NeighborIcon ui = new NeighborIcon(activity, neighbor, type);
				// While absents are shown the absent icon replaces the old one in the grid;
				// otherwise the name leaves the grid and its icon waits in hiddenNeighbors.
				if (activity.showAbsents) {
					PreswanListener.this.neighbors.put(neighbor, ui);
					ui.setStatus(false);
				} else {
					PreswanListener.this.neighbors.remove(neighbor);
					ui.setStatus(false);
					hiddenNeighbors.put(neighbor, ui);
				}
				notifyDataSetChanged();
			}
		});
	}
}
