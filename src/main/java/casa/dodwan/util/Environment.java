/*
 * Tracks which peers are present, keyed by id, and tells registered presence listeners about each
 * arrival, departure, refresh and reset. Departed peers move to a second table, so a returning
 * peer gets back its earlier Host object. Every method locks the instance, and listeners are
 * called while that lock is held.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Thread-safe environment state
 */
public class Environment extends Listenable<PresenceListener> implements PresenceListener
{
	private Map<String, Host> peers_ = new HashMap<String, Host>();
	private Map<String, Host> oldPeers_ = new HashMap<String, Host>();

	private Host localHost_ = new Host(SystemEnvironment.host);

	synchronized public void addPeer(String id)
	{
		Host peer = peers_.get(id);

		if (peer == null)
		{
			// if peer was previously known
			peer = oldPeers_.get(id);

			if (peer == null)
			{
				peer = new Host(id);
			}
			else
			{
				oldPeers_.remove(id);
			}

			// A new or returning peer starts out not busy.
			peer.busy.set(false);

			peers_.put(id, peer);
		}

		peer.lastAnnounce = System.currentTimeMillis();

		// Listeners are told on every call, even when the peer was already present.
		for (PresenceListener listener : getListeners())
			listener.addPeer(id);
	}

	synchronized public void removePeer(String id)
	{
		Host peer = peers_.get(id);

		if (peer != null)
		{
			oldPeers_.put(id, peer);

			peers_.remove(id);

			for (PresenceListener listener : getListeners())
				listener.removePeer(id);
		}
	}

	public synchronized void clearPeers()
	{
		oldPeers_.putAll(peers_);
		peers_.clear();

		for (PresenceListener listener : getListeners())
			listener.clearPeers();
	}

	synchronized public void updatePeer(String id)
	{
		Host peer = peers_.get(id);

		if (peer != null)
		{
			peer.lastAnnounce = System.currentTimeMillis();

			for (PresenceListener listener : getListeners())
				listener.updatePeer(id);
		}
	}

	synchronized public Set<String> getIds()
	{
		// Returns the map's live key view, not a copy, so it changes with later calls; getPeers
		// returns a live view of the values in the same way.
		return peers_.keySet();
	}

	synchronized public Collection<Host> getPeers()
	{
		return peers_.values();
	}

	synchronized public boolean isPeer(String id)
	{
		return peers_.containsKey(id);
	}

	synchronized public Host getPeer(String id)
	{
		return peers_.get(id);
	}

	synchronized public void setPeerProfile(String id, Set<Descriptor> profile)
	{
		Host host = peers_.get(id);

		// An unknown id gets a fresh Host without notifying listeners and without checking the
		// table of old peers.
		if (host == null)
		{
			host = new Host(id);

			peers_.put(id, host);
		}

		host.profile = profile;
	}

	public synchronized Host getLocalHost()
	{
		return localHost_;
	}

	public synchronized Set<Descriptor> getLocalProfile()
	{
		return localHost_.profile;
	}
}
