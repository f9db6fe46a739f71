/*
 * Checks the Preswan nodes end to end: start launches alice's node A and bob's node B as separate
 * processes under one temporary root, and every test drives them by console commands through cmd.
 * Tests then check either the console reply or the card files that card reads from a node's
 * contacts folder. The tests run in name order and share the two nodes, so cards made by one test
 * remain for the next. presenceListsTheOtherUserUntilItStops stops B,
 * preswanConsoleSuspendsAndResumesTheService uses only A, and savedCardsAreReloadedUnchanged comes
 * last and restarts A.
 */
package casa.dodwanapp.preswan;

import static casa.dodwan.run.DodwanJobsTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import casa.dodwan.run.DodwanJobsTest;

/**
 * Users alice on node A and bob on node B, each node a PreswanStandalone started by the README's
 * command and driven through its console (contacts "co", crypto "cr", presence "p"). The last
 * tests stop B, then restart A.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreswanJobsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Console ports of A and B, given to node when each process starts and to cmd for every
	 * command.
	 */
	static int pa, pb;
	/**
	 * a is replaced when savedCardsAreReloadedUnchanged restarts A, so shutdown stops the running
	 * process.
	 */
	static Process a, b;

	static Process node(String host, String uid, int port) throws Exception
	{
		return app(host, uid, port, "casa.dodwanapp.preswan.PreswanStandalone");
	}

	static File contacts(String host)
	{
		// Resolved against DodwanJobsTest.root, so it is only valid after start has set that root.
		return new File(DodwanJobsTest.root, "hosts/" + host + "/var/contacts");
	}

	/** The saved card of fn on host, its lines unfolded, or "". */
	static String card(String host, String fn) throws Exception
	{
		// Returns the first file holding an FN line equal to fn with CRLF on both sides, so
		// "bob@B" does not match "bob@Bx". Removing every CRLF followed by a space joins folded
		// lines, e.g. "NOTE:ab\r\n c" becomes "NOTE:abc".
		for (File f : contacts(host).listFiles()) {
			String text;
			try {
				text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			} catch (java.nio.file.NoSuchFileException e) {
				// A file listed here may be removed before it is read, and is then skipped.
				continue; // being saved again
			}
			if (text.contains("\r\nFN:" + fn + "\r\n"))
				return text.replace("\r\n ", "");
		}
		// An empty result rather than null keeps callers' contains checks false, so await keeps
		// polling until the card shows up.
		return "";
	}

	static String line(String card, String name)
	{
		// Matches by prefix, so callers pass "N:" to avoid NOTE and NICKNAME. The returned line
		// keeps its name, and the result is null when no line matches.
		for (String l : card.split("\r\n"))
			if (l.startsWith(name))
				return l;
		return null;
	}

	static String vcard(String fn, String rev, String... lines)
	{
		// Builds a "co i -v" import command with LF between lines and REV as a timestamp, e.g.
		// vcard("x", rev, "NOTE:a") gives BEGIN, VERSION, FN:x, REV, NOTE:a, END.
		return "co i -v BEGIN:VCARD\nVERSION:4.0\nFN:" + fn + "\nREV;VALUE=timestamp:" + rev + "\n" + String.join("\n", lines)
				+ "\nEND:VCARD";
	}

	@BeforeClass
	public static void start() throws Exception
	{
		DodwanJobsTest.root = tmp.newFolder();
		pa = freePort();
		pb = freePort();
		a = node("A", "alice", pa);
		b = node("B", "bob", pb);
		// presence only follows the neighbours found once Preswan is up
		awaitConsole(pa, "[p]reswan");
		awaitConsole(pb, "[p]reswan");
		// The link between the nodes goes through the "d " console, and only once both consoles
		// have answered.
		connect(pa, pb, "d ");
	}

	@AfterClass
	public static void shutdown() throws Exception
	{
		stop(a, b);
	}

	@Test
	public void contactsConsoleMakesCardsAndEachNodeGetsTheOthersCard() throws Exception
	{
		// Each node receives the other's card with no command, so the test waits until both copies
		// have arrived.
		await(() -> card("A", "bob@B").contains("NICKNAME:bob") && card("B", "alice@A").contains("NICKNAME:alice"));
		assertTrue(cmd(pa, "co u -i carol -h C").contains("User created (UID="));
		assertTrue(cmd(pa, "co g -i friends -s 5").contains("Private group created"));
		assertTrue(cmd(pa, "co g -i club").contains("Public group created"));
		assertTrue(cmd(pa, vcard("dave@D", "20260101T101010.000+0000", "NICKNAME:dave")).contains("\"dave@D\" added."));
		// Groups and users come out in sorted order, each kind on its own line.
		assertTrue(cmd(pa, "co l").contains("Groups: club friends\nUsers: alice@A bob@B carol@C dave@D\n"));
		String friends = cmd(pa, "co e -n friends");
		assertTrue(friends.contains("KIND;TYPE=PRIVATE:group") && friends.contains("KEY;MEDIATYPE=application/casa-crypto"));
		// The saved card of a private group keeps "keystore" as its KEY value, while the export
		// above gives the crypto media type.
		assertTrue(line(card("A", "friends"), "KEY;").endsWith(":keystore"));
		String rev = line(card("A", "alice@A"), "REV");
		// "co m" changes alice's key, which gives her card a new REV, and B must then receive that
		// same REV.
		assertTrue(cmd(pa, "co m").contains("My key changed"));
		String newRev = line(card("A", "alice@A"), "REV");
		assertNotEquals(rev, newRev);
		await(() -> newRev.equals(line(card("B", "alice@A"), "REV")));
	}

	@Test
	public void cryptoConsoleListsTheKeyAliases() throws Exception
	{
		cmd(pa, "co g -i crew -s 7");
		String aliases = cmd(pa, "cr li");
		// An alias is the card's UID value: substring(4) drops the four characters of "UID:". Each
		// alias must appear on a line of its own.
		for (String fn : new String[] { "alice@A", "crew" })
			assertTrue(aliases.contains(line(card("A", fn), "UID:").substring(4) + "\n"));
	}

	@Test
	public void mergeByRevKeepsTheNewerCardWithTheOldersPhotoAndName() throws Exception
	{
		cmd(pa, vcard("erin@E", "20260101T101010.000+0000", "N:;Erin;;;", "PHOTO:data:image/png;base64,iVBORw0KGgo=", "NOTE:first"));
		// The PHOTO is saved but left out of the export.
		assertFalse(cmd(pa, "co e -n erin@E").contains("PHOTO"));
		// The March REV is newer than the January one, so its NOTE wins, while N and PHOTO, which
		// it lacks, are kept from the older card.
		cmd(pa, vcard("erin@E", "20260301T101010.000+0000", "NOTE:newer"));
		String card = card("A", "erin@E");
		assertEquals("REV;VALUE=timestamp:20260301T101010.000+0000", line(card, "REV"));
		assertEquals("NOTE:newer", line(card, "NOTE"));
		assertEquals("N:;Erin;;;", line(card, "N:"));
		assertNotNull(line(card, "PHOTO:data:image/png"));
		// A February REV is older than the stored March one, so this import leaves NOTE unchanged.
		cmd(pa, vcard("erin@E", "20260201T101010.000+0000", "NOTE:older"));
		assertEquals("NOTE:newer", line(card("A", "erin@E"), "NOTE"));
	}

	@Test
	public void importedCardsWithoutRevAreAddedAndMerged() throws Exception
	{
		assertTrue(cmd(pa, "co i -v BEGIN:VCARD\nVERSION:4.0\nFN:fay@F\nNOTE:first\nEND:VCARD").contains("\"fay@F\" added."));
		// A card with REV that follows one without REV is still reported as added, and its NOTE
		// replaces the first one.
		assertTrue(cmd(pa, vcard("fay@F", "20260101T101010.000+0000", "NOTE:newer")).contains("\"fay@F\" added."));
		assertEquals("NOTE:newer", line(card("A", "fay@F"), "NOTE"));
		assertTrue(cmd(pa, "co i -v BEGIN:VCARD\nVERSION:4.0\nKIND:group\nFN:band\nEND:VCARD").contains("\"band\" added."));
	}

	@Test
	public void presenceListsTheOtherUserUntilItStops() throws Exception
	{
		// Present users are marked with "* ". After B stops, A still lists bob, with two spaces
		// instead, and its present set becomes empty.
		await(() -> cmd(pa, "p st").contains("* id=B\tuid=bob") && cmd(pb, "p st").contains("* id=A\tuid=alice"));
		assertTrue(cmd(pa, "p st").contains("Present users : [bob@B]"));
		cmd(pb, "d shutdown");
		// B must have exited within ten seconds before A's view is checked.
		assertTrue(b.waitFor(10, TimeUnit.SECONDS));
		await(() -> cmd(pa, "p st").contains("Present users : []"));
		assertTrue(cmd(pa, "p st").contains("  id=B\tuid=bob"));
	}

	@Test
	public void preswanConsoleSuspendsAndResumesTheService() throws Exception
	{
		// The replies only show that both commands are known, so their effect is checked in A's
		// output file.
		assertFalse(cmd(pa, "p sus").contains("Unknown command"));
		assertFalse(cmd(pa, "p res").contains("Unknown command"));
		File out = new File(DodwanJobsTest.root, "A.out");
		await(() -> {
			String text = new String(Files.readAllBytes(out.toPath()));
			int s = text.indexOf("preswan#Preswan.suspend()");
			// The resume trace must come after the suspend trace, which catches a wrong order.
			return s >= 0 && text.indexOf("preswan#Preswan.resume()", s) > s;
		});
	}

	@Test
	public void savedCardsAreReloadedUnchanged() throws Exception
	{
		// File name mapped to its set of CRLF lines, so line order does not matter but any
		// changed, added or lost line does.
		Map<String, HashSet<String>> saved = new HashMap<String, HashSet<String>>();
		for (File f : contacts("A").listFiles())
			saved.put(f.getName(), new HashSet<String>(Arrays.asList(new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\r\n"))));
		String names = cmd(pa, "co l");
		cmd(pa, "d shutdown");
		assertTrue(a.waitFor(10, TimeUnit.SECONDS));
		// A restarts with the same host, user and port, so its saved contacts are read back from
		// the same folder.
		a = node("A", "alice", pa);
		awaitConsole(pa, "[p]reswan");
		assertEquals(names, cmd(pa, "co l"));
		for (File f : contacts("A").listFiles())
			assertEquals(f.getName(), saved.get(f.getName()),
					new HashSet<String>(Arrays.asList(new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\r\n"))));
		// Counting the files as well catches a saved card that was not reloaded.
		assertEquals(saved.size(), contacts("A").list().length);
	}
}
