/*
 * Starts whole nodes as separate JVMs on free local ports and drives them through their TCP
 * consoles, one command per connection. Before the tests run, nodes A and B are started in a
 * shared temporary root and turned on, B is linked to a TCP server on A, and setup waits until
 * each node lists the other's profile. Tests subscribe on B, publish from A, and then poll files,
 * console output or B's captured output through await. Some tests start extra nodes of their own.
 * Tests that suspend or reset a node wait for both peers again before returning, because the next
 * test relies on that state.
 */
package casa.dodwan.run;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import casa.dodwan.util.FileTransfer;

/**
 * Two nodes A and B, each started by the README's command in its own JVM and driven through its
 * TCP console; B connects to a TCP server on A.
 */
public class DodwanJobsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The shared root holds each node's captured output (name + ".out"), its hosts tree and any
	 * home folders, and other test classes set it too.
	 */
	public static File root;
	static Process a, b;
	static int pa, pb;

	public static int freePort() throws Exception
	{
		// The probe socket is closed before the port is returned, so the node process can bind
		// that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static Process java(String name, String... args) throws Exception
	{
		// Room for the java binary, "-cp" and the class path comes before the caller's arguments,
		// so the child runs with this test's own classes.
		String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, command, 3, args.length);
		// Standard error is merged into the node's output file, and tests search that file for log
		// lines such as "Saving msg".
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(root, name + ".out")).start();
	}

	/**
	 * Starts an application node: host id, console port, user id, its own home folder, then the
	 * program's class and arguments.
	 */
	public static Process app(String host, String uid, int port, String... program) throws Exception
	{
		String[] args = new String[program.length + 5];
		args[0] = "-Dcasa.host=" + host;
		args[1] = "-Dcasa.root=" + root;
		args[2] = "-Ddodwan.console_port=" + port;
		args[3] = "-Dcontacts.my_uid=" + uid;
		args[4] = "-Duser.home=" + new File(root, "home" + host);
		System.arraycopy(program, 0, args, 5, program.length);
		return java(host, args);
	}

	public static void stop(Process... nodes) throws Exception
	{
		// Every process is destroyed before any is waited on, so the nodes shut down together and
		// each wait has at most 10 seconds.
		for (Process p : nodes)
			p.destroy();
		for (Process p : nodes)
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
	}

	public static Process node(String host, int port) throws Exception
	{
		// A 64k fragmentation threshold means the 200 KiB file in publishedFilesArriveOnceAndWhole
		// is sent in fragments.
		return java(host, "-Dcasa.host=" + host, "-Dcasa.root=" + root, "-Ddodwan.console_port=" + port,
				"-Ddodwan.fragmentation_threshold=64k", "casa.dodwan.run.Dodwan");
	}

	/**
	 * Runs one command line on a node's console and returns what it printed.
	 */
	public static String cmd(int port, String line) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			PrintStream out = new PrintStream(s.getOutputStream(), true);
			out.println(line);
			// Sending "quit" after the line makes the console close the connection, so the read
			// loop below ends at end of stream.
			out.println("quit");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			StringBuilder text = new StringBuilder();
			try {
				for (String l = in.readLine(); l != null; l = in.readLine())
					text.append(l).append('\n');
			} catch (SocketException e) {
				// a node that the line shuts down may reset the link before it reads "quit"
			}
			return text.toString();
		}
	}

	public static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls every 100 ms and fails with "timed out" once 15 seconds have passed, and it
		// rethrows anything that the condition throws.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Waits until the console on port answers and its help holds text (such as a service's key). */
	public static void awaitConsole(int port, String text) throws Exception
	{
		await(() -> {
			try {
				// Connection errors count as "not yet", since the node may still be starting.
				return cmd(port, "h").contains(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	static void awaitPeers() throws Exception
	{
		await(() -> cmd(pa, "d g pe").contains(" B profile") && cmd(pb, "d g pe").contains(" A profile"));
	}

	/** Waits until A knows B's profile holds the pattern. */
	static void awaitProfile(String pattern) throws Exception
	{
		await(() -> cmd(pa, "d g pe").contains(pattern));
	}

	static File file(String name, byte[] content) throws Exception
	{
		File f = new File(tmp.newFolder(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	static String publish(String desc, File f) throws Exception
	{
		// The console echoes a ">" prompt, and once that is removed what is left is the published
		// document's id, which aCancelledDocumentIsSeenCancelled uses.
		return cmd(pa, "d ps p -desc " + desc + " -f " + f).replace(">", "").trim();
	}

	@BeforeClass
	public static void start() throws Exception
	{
		root = tmp.newFolder();
		pa = freePort();
		pb = freePort();
		a = node("A", pa);
		b = node("B", pb);
		connect(pa, pb, "d ");
		awaitPeers();
	}

	/**
	 * Once both consoles answer, turns both nodes on and connects B to a TCP server on A; prefix
	 * is the key of the node console ("d " or "" where it is the root console).
	 */
	public static void connect(int pa, int pb, String prefix) throws Exception
	{
		int server = freePort();
		await(() -> {
			try {
				// Any reply to "on" proves that the console is up, and failures are retried until
				// both nodes answer.
				return cmd(pa, prefix + "on") != null && cmd(pb, prefix + "on") != null;
			} catch (Exception e) {
				return false;
			}
		});
		// The server has to listen on A before B is asked to connect to it.
		cmd(pa, prefix + "t a server -lp " + server);
		cmd(pb, prefix + "t a tcp -ra 127.0.0.1 -rp " + server);
	}

	@AfterClass
	public static void shutdown() throws Exception
	{
		// Nodes are stopped through their consoles so that they shut down on their own, and each
		// must exit within 10 seconds.
		cmd(pa, "d shutdown");
		cmd(pb, "d shutdown");
		assertTrue(a.waitFor(10, TimeUnit.SECONDS));
		assertTrue(b.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void nodeConsole() throws Exception
	{
		File log = new File(root, "hosts/A/var/log");
		assertTrue(cmd(pa, "d n").contains("A\n"));
		assertTrue(cmd(pa, "d st").contains("online"));
		cmd(pa, "d su");
		// After "su" the node reports offline, and it is online again only after both "resu" and
		// "on".
		assertTrue(cmd(pa, "d st").contains("offline"));
		cmd(pa, "d resu");
		cmd(pa, "d on");
		assertTrue(cmd(pa, "d st").contains("online"));
		cmd(pa, "d rese job");
		cmd(pa, "d l some words");
		// The logged words must land in exactly one file named job_A_ under A's log folder.
		File[] files = log.listFiles((d, n) -> n.startsWith("job_A_"));
		assertEquals(1, files.length);
		assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("some words"));
		cmd(pa, "d cl");
		// "cl" leaves the log folder empty.
		assertEquals(0, log.list().length);
		cmd(pa, "d rese");
		// The reset breaks the link with B, so the test waits for both peers before the next test
		// runs.
		awaitPeers();
	}

	@Test
	public void neighboursFindEachOtherAgain() throws Exception
	{
		assertTrue(cmd(pa, "d t p").contains("B via"));
		assertTrue(cmd(pb, "d t p").contains("A via"));
		cmd(pb, "d off");
		// Once B goes off it must stop listing A's profile, and awaitPeers then checks that both
		// find each other again.
		assertFalse(cmd(pb, "d g pe").contains(" A profile"));
		cmd(pb, "d on");
		awaitPeers();
	}

	@Test
	public void publishedFilesArriveOnceAndWhole() throws Exception
	{
		File dir = tmp.newFolder();
		cmd(pb, "d ps add -k saver -desc type=doc -s " + dir);
		// A must see B's subscription in its profile before publishing, or the documents would not
		// be sent to B.
		awaitProfile("type=doc");
		byte[] big = new byte[200 * 1024];
		new Random(1).nextBytes(big);
		publish("type=doc", file("small.txt", "small".getBytes()));
		publish("type=doc", file("big.bin", big));
		File got = new File(dir, "A_big.bin");
		await(() -> got.length() == big.length && new File(dir, "A_small.txt").length() == 5);
		assertArrayEquals(big, Files.readAllBytes(got.toPath()));
		// The pause gives time for any duplicate delivery to show up, and then exactly two "Saving
		// msg" lines are expected in B's output, one for each file.
		Thread.sleep(1500);
		String out = new String(Files.readAllBytes(new File(root, "B.out").toPath()));
		assertEquals(2, out.split("Saving msg").length - 1);
		cmd(pb, "d ps rem saver");
	}

	@Test
	public void messageReceiverSavesAndUnsubscribes() throws Exception
	{
		File dir = tmp.newFolder();
		// The receiver runs in its own JVM and registers a subscription on B through B's console
		// address.
		Process mr = java("mr", "casa.dodwan.run.MessageReceiver", "-d", dir.getPath(), "-p", "type=mr", "-a", "127.0.0.1:" + pb);
		await(() -> cmd(pb, "d ps k").contains("type=mr"));
		awaitProfile("type=mr");
		publish("type=mr", file("m.txt", "for mr".getBytes()));
		File got = new File(dir, "A_m.txt");
		await(() -> got.length() == 6);
		mr.destroy();
		mr.waitFor();
		// Killing the receiver must make B drop its subscription.
		await(() -> !cmd(pb, "d ps k").contains("type=mr"));
	}

	@Test
	public void queueGetsThePublication() throws Exception
	{
		cmd(pb, "d q a -k jq -desc type=q");
		awaitProfile("type=q");
		publish("type=q", file("q.txt", "queued text".getBytes()));
		// The queue get returns the queued message text once the publication has been delivered to
		// the queue.
		assertTrue(cmd(pb, "d q g jq").contains("queued text"));
	}

	@Test
	public void aRestartedQueueWaitsForItsNextMessage() throws Exception
	{
		int pq = freePort();
		Process q = node("Q", pq);
		// The help text holds "[d]odwan" only once the node console is up.
		awaitConsole(pq, "[d]odwan");
		cmd(pq, "d q a -k rq -desc type=rq");
		cmd(pq, "d ps p -desc type=rq -f " + file("first.txt", "first".getBytes()));
		assertTrue(cmd(pq, "d q g rq").contains("first"));
		cmd(pq, "d shutdown");
		assertTrue(q.waitFor(10, TimeUnit.SECONDS));
		// Q restarts on the same port and the same root, so the queue rq comes back from its
		// stored state.
		q = node("Q", pq);
		try {
			awaitConsole(pq, "[d]odwan");
			FutureTask<String> get = new FutureTask<>(() -> cmd(pq, "d q g rq"));
			new Thread(get).start();
			Thread.sleep(1000);
			// After a second the get is still blocked, because the restarted queue must not hand
			// back "first" again.
			assertFalse(get.isDone());
			cmd(pq, "d ps p -desc type=rq -f " + file("second.txt", "second".getBytes()));
			assertTrue(get.get(10, TimeUnit.SECONDS).contains("second"));
		} finally {
			stop(q);
		}
	}

	@Test
	public void logFilesAreRequestedAndUploaded() throws Exception
	{
		cmd(pb, "d l requested-marker");
		// A asks B for log files whose names match B_.*, and the files appear in A's own log
		// folder.
		cmd(pa, "d req -h B -p B_.*");
		File log = new File(root, "hosts/A/var/log");
		await(() -> {
			for (File f : log.listFiles((d, n) -> n.startsWith("B_")))
				if (new String(Files.readAllBytes(f.toPath())).contains("requested-marker"))
					return true;
			return false;
		});
		File dir = tmp.newFolder();
		int port = freePort();
		FileTransfer receiver = new FileTransfer(port, dir);
		// A daemon thread lets the test end even if the receiver keeps listening.
		Thread t = new Thread(receiver::run);
		t.setDaemon(true);
		t.start();
		// B uploads its logs to the local FileTransfer receiver, which saves them under their own
		// names.
		cmd(pb, "d u 127.0.0.1 " + port);
		await(() -> dir.list((d, n) -> n.startsWith("B_")).length > 0);
	}

	/** Once the node's console answers, turns the node on and adds the UDP channel of the arguments. */
	public static void joinUdp(int port, String channel) throws Exception
	{
		awaitConsole(port, "[d]odwan");
		cmd(port, "d on");
		cmd(port, "d t a udp " + channel);
	}

	/** Whether the node lists each of these peers as reached through a TCP link. */
	public static boolean lists(int port, String... peers) throws Exception
	{
		String listed = cmd(port, "d t p");
		for (String peer : peers)
			if (!listed.contains(" " + peer + " via TCP_Channel"))
				return false;
		return true;
	}

	public static int links(int port) throws Exception
	{
		// Splitting on "TCP_Channel" gives one more piece than there are occurrences, so
		// subtracting one gives the number of TCP links listed.
		return cmd(port, "d t c").split("TCP_Channel").length - 1;
	}

	@Test
	public void nodesOnAGroupHoldOneTcpLinkWhileTheirUdpChannelLasts() throws Exception
	{
		int pc = freePort(), pd = freePort(), group = freePort();
		Process c = node("C", pc), d = node("D", pd);
		// Both nodes join the same multicast group on a free port, so they find each other without
		// being told of each other.
		joinUdp(pc, "-ra ff02::236:1:2:3 -rp " + group);
		joinUdp(pd, "-ra ff02::236:1:2:3 -rp " + group);
		await(() -> lists(pc, "D") && lists(pd, "C"));
		// Each side holds exactly one TCP link to the other, not one link per direction.
		assertEquals(1, links(pc));
		assertEquals(1, links(pd));
		cmd(pc, "d t rem ch%0");
		// Removing C's UDP channel must close the TCP link on both nodes.
		await(() -> links(pc) + links(pd) == 0);
		stop(c, d);
	}

	@Test
	public void aTcpLinkWhoseHandshakeFailsIsReleased() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0)) {
			String remote = "remote=127.0.0.1:" + server.getLocalPort() + ",";
			cmd(pb, "d t a tcp -ra 127.0.0.1 -rp " + server.getLocalPort());
			try (Socket peer = server.accept()) {
				// The fake peer writes two bytes that are not a valid handshake and then reads
				// until B closes its side.
				peer.getOutputStream().write(new byte[] { 0, 1 });
				peer.setSoTimeout(10000);
				InputStream in = peer.getInputStream();
				while (in.read() != -1)
					;
			}
			// B must no longer list a channel to this remote, and a second attempt whose socket is
			// closed at once must be released as well.
			await(() -> !cmd(pb, "d t c").contains(remote));
			cmd(pb, "d t a tcp -ra 127.0.0.1 -rp " + server.getLocalPort());
			server.accept().close();
			await(() -> !cmd(pb, "d t c").contains(remote));
		}
	}

	@Test
	public void aCancelledDocumentIsSeenCancelled() throws Exception
	{
		cmd(pb, "d ps add -k relay -desc type=ca");
		awaitProfile("type=ca");
		String id = publish("type=ca", file("c.txt", "to cancel".getBytes()));
		// B lists the document id once the document has been relayed to it.
		await(() -> cmd(pb, "d ca k").contains(id));
		cmd(pa, "d ca ca " + id);
		// Once cancelled on A, the document appears on B with "*" and a tab before its id.
		await(() -> cmd(pb, "d ca k").contains("*\t" + id));
	}
}
