/*
 * Runs one node's transmission service over a real UDP channel and checks it against a neighbour
 * that writes datagrams by hand. The neighbour's datagrams carry _sdr=nodeB, so hello and bye
 * beacons add and remove nodeB in the environment's peer set, and silence removes it after some
 * periods. Messages received from the peer reach the dispatcher's sink, and so the received queue,
 * only once the service has been resumed, and messages sent to nodeB are read back on the
 * neighbour's socket. setUp builds a new node for every test and tearDown clears the channels, so
 * the tests do not share sockets.
 */
package casa.dodwan.transmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.InetSocket;
import casa.dodwan.net.UDP_Channel;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Sink;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A node (environment, transmission service, UDP channel with a 1 s beacon period) and a fake
 * neighbour "nodeB" whose datagrams are written by hand, all on 127.0.0.1.
 */
public class TransmissionServiceTest {

	private Environment env;
	private TransmissionService ts;
	private UDP_Channel channel;
	private InetSocket<Message> peer;
	private InetSocketAddress node;
	/**
	 * Filled by the sink added to the dispatcher, so tests can poll it with a timeout.
	 */
	private LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	private static int freePort() throws Exception {
		// The socket is closed before the port is returned, so the channel or the peer can bind
		// it.
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private void fromPeer(String... attributes) throws Exception {
		Descriptor d = new Descriptor();
		d.setAttribute("_sdr", "nodeB");
		// The arguments come in name, value pairs, and a trailing odd name would be an index
		// error.
		for (int i = 0; i < attributes.length; i += 2)
			d.setAttribute(attributes[i], attributes[i + 1]);
		// Every message carries a 3-byte payload, which messagesReachTheDispatcherOnlyWhileResumed
		// checks.
		peer.write(node, new Message(d, new byte[3]));
	}

	private boolean peerIs(boolean present, long ms) throws Exception {
		// Checks every 20 ms until the time runs out, then checks one last time, so a state
		// reached right at the deadline still counts.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			if (env.isPeer("nodeB") == present)
				return true;
		return env.isPeer("nodeB") == present;
	}

	@Before
	public void setUp() throws Exception {
		InetSocketAddress other = new InetSocketAddress("127.0.0.1", freePort());
		node = new InetSocketAddress("127.0.0.1", freePort());
		env = new Environment();
		ts = new TransmissionService(env);
		ts.dispatcher.addSink(new Sink<Message>() {
			public void write(Message m) {
				received.add(m);
			}
		});
		peer = new InetSocket<Message>(other, new MessageBufferizer());
		// The last value before the channel manager sets the 1 period that the class comment gives
		// as 1 s, which makes the silence test below take only a few seconds.
		channel = new UDP_Channel(node, other, null, 1L, false, ts.channelManager);
		ts.channelManager.addChannel("default", channel);
		channel.open();
	}

	@After
	public void tearDown() throws Exception {
		ts.channelManager.clear();
		peer.close();
	}

	@Test(timeout = 10000)
	public void beaconsMakePeersAppearAndDisappear() throws Exception {
		fromPeer("_btype", "hello");
		assertTrue(peerIs(true, 2000));
		fromPeer("_btype", "bye");
		assertTrue(peerIs(false, 2000));
		fromPeer("_btype", "hello");
		assertTrue(peerIs(true, 2000));
		// Silent for more than three periods
		assertTrue(peerIs(false, 6000));
	}

	@Test(timeout = 10000)
	public void messagesReachTheDispatcherOnlyWhileResumed() throws Exception {
		fromPeer("_btype", "hello");
		assertTrue(peerIs(true, 2000));
		fromPeer("n", "1");
		// While suspended, the service must not pass the message to the dispatcher within 300 ms.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
		ts.resume();
		fromPeer("n", "2");
		Message m = received.poll(2000, TimeUnit.MILLISECONDS);
		assertEquals("2", m.getDescriptor().getAttribute("n"));
		assertEquals(3, m.getPayload().length);

		// And one sent to the peer arrives there, with its sender and receiver
		ts.send(new Message(new Descriptor(), new byte[5]), "nodeB");
		do {
			m = peer.read();
		} while (m.getDescriptor().getAttribute("_btype") != null);
		assertEquals("nodeB", m.getDescriptor().getAttribute("_rcv"));
		assertEquals(5, m.getPayload().length);
	}

	@Test(timeout = 10000)
	public void peersComeBackAfterSuspendAndResume() throws Exception {
		ts.resume();
		fromPeer("_btype", "hello");
		assertTrue(peerIs(true, 2000));
		ts.suspend();
		// After the peers are cleared, resume must restore nodeB at once, so no waiting is done
		// before the check.
		env.clearPeers();
		assertFalse(env.isPeer("nodeB"));
		ts.resume();
		assertTrue(env.isPeer("nodeB"));
	}
}
