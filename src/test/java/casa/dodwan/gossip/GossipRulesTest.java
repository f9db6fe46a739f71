/*
 * Each test links nodes A and B in link(), publishes on A, runs A's gossip() and then inspects B's
 * cache and deliveries. What crosses to B depends on B's subscriptions, the offer capacity, the
 * cache capacity and B's delivery history. The tests read B's state as soon as gossip() returns,
 * so they rely on each send reaching the peer inside the same call.
 */
package casa.dodwan.gossip;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;

/**
 * Two nodes in one JVM, whose transmission services hand each message (encoded and decoded) to
 * the other node's gossiping service at once.
 */
public class GossipRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A node whose sending never touches a network. Each message is encoded and decoded into a
	 * copy, stamped with _sdr set to the sender's name, recorded in sent, and written straight
	 * into the peer's gossiping service.
	 */
	static class Node extends TransmissionService
	{
		String name;
		Node peer;
		/**
		 * This environment, not the one passed to super, is the one the gossiping service reads
		 * peers and profiles from.
		 */
		Environment environment = new Environment();
		CacheService cacheService = new CacheService(null);
		GossipingService gossip = new GossipingService(this, cacheService.cache, environment);
		PubSubService pubsub;
		List<String> delivered = new ArrayList<String>();
		List<Message> sent = new ArrayList<Message>();

		Node(String name, File history) throws Exception
		{
			super(new Environment());
			this.name = name;
			// The history folder is kept across Node instances. The delivery test starts a new B
			// on the same folder.
			pubsub = new PubSubService(cacheService, gossip, history);
			pubsub.enable();
			pubsub.resume();
			gossip.resume();
		}

		public void send(Message m, String peer)
		{
			// The peer argument is ignored; every message goes to the single linked peer.
			send(m);
		}

		public void send(Message m)
		{
			try {
				MessageBufferizer b = new MessageBufferizer();
				Message copy = b.fromBuffer(b.toBuffer(m));
				copy.getDescriptor().setAttribute("_sdr", name);
				sent.add(copy);
				peer.gossip.write(copy);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		void subscribe(String key, String pattern)
		{
			// Each delivery to this subscription records the document id, and the tests count
			// these ids.
			pubsub.addSubscription(key, Descriptor.fromAttributes(pattern), d -> delivered.add(d.getDocumentId()));
		}

		String publish(String attributes, byte[] payload, int threshold) throws Exception
		{
			Descriptor d = Descriptor.fromAttributes(attributes);
			// A threshold of 0 publishes the whole payload at once. The fragment test uses 64.
			MessageSAR.publish(d, payload, threshold, cacheService.cache);
			return d.getDocumentId();
		}
	}

	Node a, b;

	@Before
	public void link() throws Exception
	{
		a = new Node("A", tmp.newFolder());
		b = new Node("B", tmp.newFolder());
		a.peer = b;
		b.peer = a;
		// Each node lists the other as a peer in its environment, which is where gossiping looks
		// for peers.
		a.environment.addPeer("B");
		b.environment.addPeer("A");
	}

	@Test
	public void onlyDocumentsOfTheNeighboursProfileTravel() throws Exception
	{
		// "fr|en" accepts only those whole values, so "de" and "english" stay on A.
		b.subscribe("k", "type=doc;lang=fr|en");
		String wanted = a.publish("type=doc;lang=en", "x".getBytes(), 0);
		String other = a.publish("type=doc;lang=de", "y".getBytes(), 0);
		String prefix = a.publish("type=doc;lang=english", "z".getBytes(), 0);
		a.gossip.gossip();
		assertTrue(b.cacheService.cache.contains(wanted));
		assertFalse(b.cacheService.cache.contains(other));
		assertFalse(b.cacheService.cache.contains(prefix));
		// A holds one profile entry for B, from B's single subscription.
		assertEquals(1, a.environment.getPeer("B").profile.size());
	}

	@Test
	public void offersAreBoundedAndHeldDocumentsAreOfferedNoMore() throws Exception
	{
		b.subscribe("k", "type=doc");
		int capacity = DodwanEnvironment.getInstance().offer_capacity;
		// Three more documents than one offer can list, spread over six gossip rounds.
		for (int i = 0; i < capacity + 3; i++)
			a.publish("type=doc", new byte[] { (byte) i }, 0);
		for (int i = 0; i < 6; i++)
			a.gossip.gossip();
		assertEquals(capacity + 3, b.cacheService.cache.getNbElements());
		for (Message m : a.sent)
			if ("offer".equals(m.getDescriptor().getAttribute("_gtype")))
				assertTrue(DataFormatting.splitToCatalog(m.getDescriptor().getAttribute("_cat"), ",").size() <= capacity);
		a.sent.clear();
		a.gossip.gossip();
		// Once B holds everything, a further round sends nothing at all.
		assertTrue(a.sent.isEmpty());
	}

	@Test
	public void aFullCacheTakesNoMore() throws Exception
	{
		DodwanEnvironment env = DodwanEnvironment.getInstance();
		int saved = env.cache_capacity;
		// With a cache capacity of 150, B fits one 100-byte payload but not a second, since 200 is
		// more than 150. The finally block restores the shared setting.
		env.cache_capacity = 150;
		try {
			b.subscribe("k", "type=doc");
			a.publish("type=doc", new byte[100], 0);
			a.publish("type=doc", new byte[100], 0);
			a.gossip.gossip();
			a.gossip.gossip();
			assertEquals(1, b.cacheService.cache.getNbElements());
		} finally {
			env.cache_capacity = saved;
		}
	}

	@Test
	public void fragmentsAreReassembledOnTheOtherNode() throws Exception
	{
		b.subscribe("k", "type=doc");
		byte[] payload = new byte[1000];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) (i * 7);
		String id = a.publish("type=doc", payload, 64);
		a.gossip.gossip();
		// The 1000 bytes in 64-byte fragments make 16 fragments (15 full and one of 40 bytes), and
		// B must rebuild the payload and deliver it once.
		assertEquals(16, b.cacheService.cache.getDescriptor(id).getNbFragments());
		assertArrayEquals(payload, MessageSAR.getAsBytes(id, b.cacheService.cache));
		assertEquals(1, b.delivered.size());
	}

	@Test
	public void aDocumentIsDeliveredOnceEvenWhenItComesAgain() throws Exception
	{
		File history = tmp.newFolder();
		// B is rebuilt on a history folder the test keeps, so a restarted B can share it later.
		b = new Node("B", history);
		b.peer = a;
		a.peer = b;
		b.environment.addPeer("A");
		b.subscribe("k", "type=doc");
		String id = a.publish("type=doc", "x".getBytes(), 0);
		a.gossip.gossip();
		b.cacheService.cache.remove(id);
		a.environment.addPeer("B");
		a.gossip.gossip();
		// The second round gives B the document again, yet the delivered list still holds one id.
		assertTrue(b.cacheService.cache.isComplete(id));
		assertEquals(1, b.delivered.size());

		Node restarted = new Node("B", history);
		restarted.subscribe("k", "type=doc");
		// A new node on the same history publishes the same id locally and gets no delivery, so
		// the history outlives the node object.
		restarted.publish("type=doc;_docid=" + id, "x".getBytes(), 0);
		assertTrue(restarted.delivered.isEmpty());
	}
}
