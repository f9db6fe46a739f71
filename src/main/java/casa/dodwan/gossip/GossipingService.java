package casa.dodwan.gossip;

import casa.dodwan.cache.Cache;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Catalog;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Logger;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Timer;
import casa.dodwan.util.TimerTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Spreads documents between neighbours. A node tells its neighbours its profile (the patterns of
 * its subscriptions). Every round it offers each neighbour up to offer_capacity documents of its
 * cache that satisfy the neighbour's profile; the neighbour requests the fragments it lacks and
 * gets each in a data message that carries the whole descriptor. Messages are told apart by
 * "_gtype"; offers and requests carry a catalog ("_cat", "docId[0101],...") and offers the
 * descriptors. Per peer (util.Host): canProvide is its last offer, couldUse our last offer to it,
 * duplicates the documents it already has or declined, which are offered no more (a cancelled one
 * once more). Created suspended.
 */
public class GossipingService extends Service implements Sink<Message>, PresenceListener {

	/**
	 * Period of the gossip rounds in ms, also the delay before the first round.
	 */
	private static final long PERIOD = 1000;

	private TransmissionService transmissionService_;
	private Cache cache_;
	private Environment environment_;
	private Console console_ = null;
	private DescriptorBufferizer bufferizer_ = new DescriptorBufferizer();

	public GossipingService(TransmissionService transmissionService, Cache cache, Environment environment) {
		transmissionService_ = transmissionService;
		cache_ = cache;
		environment_ = environment;
		// Registered for presence events before the timer starts the rounds.
		environment_.addListener(this);
		Timer.getInstance().schedule(new TimerTask() {
			public void run() {
				gossip();
			}
		}, PERIOD, PERIOD);
	}

	@Override
	public Console console() {
		if (console_ == null)
			console_ = new GossipingServiceConsole(this, environment_);
		return console_;
	}

	public void addToLocalProfile(Descriptor pattern) {
		// The local profile is read by the timer and message threads; every access holds the
		// environment lock.
		synchronized (environment_) {
			environment_.getLocalProfile().add(pattern);
		}
		// Broadcast outside the lock; sendProfile copies the profile under it.
		sendProfile(null);
	}

	public void removeFromLocalProfile(Descriptor pattern) {
		synchronized (environment_) {
			environment_.getLocalProfile().remove(pattern);
		}
		sendProfile(null);
	}

	/**
	 * Sends this node's clock ("_time") to one neighbour, or to all with "ANY".
	 */
	public void sendTime(String dest) {
		Message m = message("time");
		m.getDescriptor().setAttribute("_time", Long.toString(System.currentTimeMillis()));
		// dest must not be null.
		if (dest.equals("ANY"))
			transmissionService_.send(m);
		else
			transmissionService_.send(m, dest);
	}

	/**
	 * Neighbours that came while suspended learn the profile now.
	 */
	@Override
	public void resume() {
		super.resume();
		sendProfile(null);
	}

	public void addPeer(String id) {
		Host host = environment_.getPeer(id);
		if (host != null) {
			synchronized (host) {
				// A peer that comes back starts over: what it offered or declined before is
				// forgotten.
				host.canProvide.clear();
				host.couldUse.clear();
				host.duplicates.clear();
			}
		}
		sendProfile(id);
	}

	public void updatePeer(String id) {
		sendProfile(id);
	}

	public void removePeer(String id) {
	}

	public void clearPeers() {
	}

	private Message message(String type) {
		Descriptor d = new Descriptor();
		d.setAttribute("_gtype", type);
		// The payload is empty until one is set.
		return new Message(d, new byte[0]);
	}

	private void sendProfile(String peer) {
		// Nothing goes out while suspended; resume sends the profile.
		if (isSuspended())
			return;
		Set<Descriptor> profile;
		synchronized (environment_) {
			// Copied under the lock, then serialized outside it.
			profile = new HashSet<Descriptor>(environment_.getLocalProfile());
		}
		try {
			Message m = message("profile");
			m.setPayload(toBytes(profile));
			if (peer == null)
				transmissionService_.send(m);
			else
				transmissionService_.send(m, peer);
		} catch (Exception e) {
			Logger.log("gossip", "profile failed: " + e);
		}
	}

	public void write(Message m) throws Exception {
		Descriptor d = m.getDescriptor();
		String type = d.getAttribute("_gtype");
		String sender = d.getAttribute("_sdr");
		String rcv = d.getAttribute("_rcv");
		// Messages from non-neighbours, or addressed to another host, are dropped.
		if (isSuspended() || type == null || sender == null || !environment_.isPeer(sender)
				|| (rcv != null && !rcv.equals(SystemEnvironment.host)))
			return;
		if (type.equals("profile"))
			environment_.setPeerProfile(sender, new HashSet<Descriptor>(fromBytes(m.getPayload())));
		else if (type.equals("offer"))
			offered(sender, DataFormatting.splitToCatalog(d.getAttribute("_cat"), ","), fromBytes(m.getPayload()));
		else if (type.equals("request"))
			requested(sender, DataFormatting.splitToCatalog(d.getAttribute("_cat"), ","));
		else if (type.equals("data"))
			received(sender, d, m.getPayload());
	}

	/**
	 * One round: offers to each neighbour the documents that satisfy its profile and that it is not
	 * known to have.
	 */
	void gossip() {
		if (isSuspended())
			return;
		List<Host> peers;
		synchronized (environment_) {
			peers = new ArrayList<Host>(environment_.getPeers());
		}
		int capacity = DodwanEnvironment.getInstance().offer_capacity;
		for (Host host : peers) {
			// Shuffled per peer, so that when more documents match than offer_capacity, successive
			// rounds offer different ones.
			List<String> ids = new ArrayList<String>(cache_.getKeys());
			Collections.shuffle(ids);
			Catalog offer = new Catalog();
			List<Descriptor> descs = new ArrayList<Descriptor>();
			for (String id : ids) {
				// A capacity of 0 or less stops before any document, so nothing is offered.
				if (descs.size() >= capacity)
					break;
				Descriptor d = cache_.getDescriptor(id);
				BitSet have = cache_.getFragments(id);
				if (d == null || have == null || isExpired(d) || !matches(d, host.profile))
					continue;
				// Cloned so that the offer and the difference below work on a copy of the cache's
				// set.
				have = (BitSet) have.clone();
				synchronized (host) {
					BitSet known = host.duplicates.getFragments(id);
					if (known != null) {
						BitSet extra = (BitSet) have.clone();
						extra.andNot(known);
						// Skipped when the peer is known to hold every fragment held here: have
						// {0,1,2} and known {0,1} leave {2}, which is offered. A cancelled
						// document is offered once more while known is not empty; an empty known
						// set stops all offers.
						if (extra.isEmpty() && (known.isEmpty() || !cache_.isCancelled(id)))
							continue;
					}
				}
				offer.put(id, have);
				descs.add(d);
			}
			if (descs.isEmpty())
				continue;
			synchronized (host) {
				// Kept so that the answer tells what the peer declined.
				host.couldUse = offer;
			}
			try {
				Message m = message("offer");
				m.getDescriptor().setAttribute("_cat", DataFormatting.toString(offer, ","));
				m.setPayload(toBytes(descs));
				transmissionService_.send(m, host.id);
			} catch (Exception e) {
				Logger.log("gossip", "offer failed: " + e);
			}
		}
	}

	/**
	 * Requests the offered fragments this node lacks, of the documents that satisfy its profile and
	 * are neither cancelled nor expired, while the cache is below its capacity; takes note of
	 * cancellations. Always answers, so that the peer learns what this node declines.
	 */
	private void offered(String peer, Catalog offer, List<Descriptor> descs) throws Exception {
		Host host = environment_.getPeer(peer);
		if (host != null) {
			synchronized (host) {
				// The last offer replaces the previous one.
				host.canProvide = offer;
			}
		}
		Set<Descriptor> profile;
		synchronized (environment_) {
			profile = new HashSet<Descriptor>(environment_.getLocalProfile());
		}
		// A capacity of 0 or less means no limit; the weight is tested before the request, not
		// with the fragments asked.
		int capacity = DodwanEnvironment.getInstance().cache_capacity;
		Catalog wanted = new Catalog();
		for (Descriptor d : descs) {
			String id = d.getDocumentId();
			// A cancelled offer cancels the local copy and is never requested.
			if ("true".equals(d.getAttribute("_cancelled"))) {
				cache_.cancel(id);
			} else if (!cache_.isCancelled(id) && !isExpired(d) && matches(d, profile)
					&& (capacity <= 0 || cache_.getWeight() < capacity)) {
				// Offered {0,1,2} with {1} held requests {0,2}.
				BitSet missing = (BitSet) offer.getFragments(id).clone();
				BitSet have = cache_.getFragments(id);
				if (have != null)
					missing.andNot(have);
				if (!missing.isEmpty())
					wanted.put(id, missing);
			}
		}
		// Sent even when empty, so that the whole offer counts as declined.
		Message m = message("request");
		m.getDescriptor().setAttribute("_cat", DataFormatting.toString(wanted, ","));
		transmissionService_.send(m, peer);
	}

	/**
	 * Sends the requested fragments; the offered documents not requested go to the peer's
	 * duplicates.
	 */
	private void requested(String peer, Catalog wanted) {
		Host host = environment_.getPeer(peer);
		if (host != null) {
			synchronized (host) {
				// Declined documents become duplicates. A cancelled one gets an empty set, which
				// gossip never offers again; the others get the offered fragments.
				for (String id : host.couldUse.keySet())
					if (!wanted.contains(id))
						host.duplicates.put(id, cache_.isCancelled(id) ? new BitSet() : host.couldUse.getFragments(id));
				// The offer is answered; a later request without a new offer declines nothing.
				host.couldUse = new Catalog();
			}
		}
		for (String id : wanted.keySet()) {
			Descriptor d = cache_.getDescriptor(id);
			BitSet fragments = wanted.getFragments(id);
			// A document gone from the cache sends nothing, and a fragment missing from it is
			// skipped.
			for (int i = fragments.nextSetBit(0); d != null && i >= 0; i = fragments.nextSetBit(i + 1)) {
				Payload p = cache_.getPayload(id + "-" + i);
				if (p != null) {
					// Each fragment carries a full copy of the descriptor, so the receiver can add
					// the document from any one fragment.
					Descriptor copy = new Descriptor(d);
					copy.setAttribute("_gtype", "data");
					copy.setAttribute("_fid", Integer.toString(i));
					transmissionService_.send(new Message(copy, p.getBytes()), peer);
				}
			}
		}
	}

	/**
	 * Puts a fragment in the cache, with its descriptor (stripped of the transport attributes) if
	 * the document is new, unless the cache would exceed its capacity. The sender has the fragment,
	 * so it is not offered back.
	 */
	private void received(String peer, Descriptor d, byte[] data) {
		int fragId = Integer.parseInt(d.getAttribute("_fid"));
		// The transport attributes are stripped so that they are not stored with the document.
		for (String name : new String[] { "_gtype", "_fid", "_sdr", "_rcv" })
			d.removeAttribute(name);
		Host host = environment_.getPeer(peer);
		if (host != null) {
			synchronized (host) {
				// Recorded even when the cache refuses the fragment below.
				host.duplicates.set(d.getDocumentId(), fragId);
			}
		}
		int capacity = DodwanEnvironment.getInstance().cache_capacity;
		// With capacity 1000 and weight 900, a 200-byte fragment is dropped.
		if (capacity > 0 && cache_.getWeight() + data.length > capacity)
			return;
		// The first fragment to arrive brings the descriptor.
		if (!cache_.contains(d.getDocumentId()))
			cache_.addDescriptor(d);
		cache_.addPayload(d.getDocumentId(), fragId, data);
	}

	private static boolean isExpired(Descriptor d) {
		// A deadline in the past expires the document; one without a deadline never expires.
		return d.getDeadline() != null && d.getDeadline().getTime() < System.currentTimeMillis();
	}

	/**
	 * Tells whether the document satisfies one of the patterns.
	 */
	private static boolean matches(Descriptor d, Collection<Descriptor> profile) {
		for (Descriptor pattern : profile)
			if (d.matches(pattern))
				return true;
		return false;
	}

	private byte[] toBytes(Collection<Descriptor> descs) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Descriptor d : descs) {
			byte[] b = bufferizer_.toBuffer(d);
			// Each descriptor is a 4-byte big-endian length followed by its plain form.
			out.writeInt(b.length);
			out.write(b);
		}
		return bytes.toByteArray();
	}

	private List<Descriptor> fromBytes(byte[] payload) throws Exception {
		List<Descriptor> descs = new ArrayList<Descriptor>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		// Reads until the payload is used up; an empty payload gives an empty list.
		while (in.available() > 0) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			descs.add(bufferizer_.fromBuffer(b));
		}
		return descs;
	}

	public String toString() {
		return "GossipingService\n isEnabled: " + isEnabled() + "\n isSuspended: " + isSuspended();
	}
}
