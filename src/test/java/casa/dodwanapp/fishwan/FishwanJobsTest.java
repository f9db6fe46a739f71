/*
 * Drives two file-sharing nodes, A for alice and B for bob, each in its own JVM, through the
 * helpers of DodwanJobsTest. The class sets that helper class's static root, so node output and
 * hosts folders fall under its own temporary folder. It starts both nodes and links B to a TCP
 * server on A before the tests run, using an empty console prefix because the root console is the
 * node console. Tests run in name order, so the test that restarts B runs last.
 */
package casa.dodwanapp.fishwan;

import static casa.dodwan.run.DodwanJobsTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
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
 * Users alice on node A and bob on node B, each node a FishwanStandalone started by the README's
 * command; its root console is the node console, with file sharing under "f". The last test
 * restarts B.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FishwanJobsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static int pa, pb;
	static Process a, b;

	static Process node(String host, String uid, int port) throws Exception
	{
		// The node counts as started only once its help text lists "[f]ishwan".
		Process p = app(host, uid, port, "casa.dodwanapp.fishwan.FishwanStandalone");
		awaitConsole(port, "[f]ishwan");
		return p;
	}

	static File file(String name, String content) throws Exception
	{
		File f = new File(tmp.newFolder(), name);
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		DodwanJobsTest.root = tmp.newFolder();
		pa = freePort();
		pb = freePort();
		a = node("A", "alice", pa);
		b = node("B", "bob", pb);
		connect(pa, pb, "");
	}

	@AfterClass
	public static void shutdown() throws Exception
	{
		stop(a, b);
	}

	@Test
	public void aFileForBobLandsInItsReceptionFolderAndHistory() throws Exception
	{
		// bob's reception folder lies under the home folder that app gives node B.
		File got = new File(DodwanJobsTest.root, "homeB/DoDWAN-Files/report.txt");
		// The destination ",bob@B," names user bob on node B.
		cmd(pa, "f p -d filedst=,bob@B, -f " + file("report.txt", "for bob"));
		File history = new File(DodwanJobsTest.root, "hosts/B/var/filesharing/reception.history");
		// The history line is written field by field once the file is saved.
		await(() -> got.length() == 7 && history.exists() && new String(Files.readAllBytes(history.toPath())).endsWith("\n"));
		String line = new String(Files.readAllBytes(history.toPath()));
		// A history line starts with an id beginning "A_" and holds the name, a 1, the size 7 and
		// the folder it was saved in, all separated by semicolons.
		assertTrue(line.startsWith("A_") && line.contains(";report.txt;1;7;" + got.getParent() + ";"));
	}

	@Test
	public void aDocumentWithoutFileNameIsAFailureLogged() throws Exception
	{
		File dir = tmp.newFolder();
		cmd(pb, "f sub -k blues -d genre=blues -p " + dir);
		// Publishing through the node console with only the service type and a genre leaves out a
		// file name, so B's save fails and logs "null" as the name.
		cmd(pa, "ps p -desc _stype=service/filesharing;genre=blues -f " + file("blues.txt", "blues"));
		File out = new File(DodwanJobsTest.root, "B.out");
		await(() -> new String(Files.readAllBytes(out.toPath())).contains("Failed to save file null in " + dir));
	}

	@Test
	public void subscriptionsSaveMatchingFilesAndSurviveARestart() throws Exception
	{
		File dir = tmp.newFolder();
		cmd(pb, "f sub -k music -d genre=jazz -p " + dir);
		// The subscription is listed under the key "fishwan:music".
		assertTrue(cmd(pb, "f k").contains("fishwan:music"));
		cmd(pa, "f p -d genre=rock -f " + file("rock.txt", "rock"));
		cmd(pa, "f p -d genre=jazz -f " + file("jazz.txt", "jazz"));
		await(() -> new File(dir, "jazz.txt").length() == 4);
		// Only the jazz file matches, and the rock file was published before it, so its absence
		// shows it was filtered out.
		assertFalse(new File(dir, "rock.txt").exists());

		cmd(pb, "shutdown");
		assertTrue(b.waitFor(10, TimeUnit.SECONDS));
		// B is restarted on the same port and root, so its stored subscription can come back.
		b = node("B", "bob", pb);
		String show = cmd(pb, "f sh fishwan:music");
		assertTrue(show.contains("genre=jazz") && show.contains("path=" + dir));
		assertTrue(cmd(pb, "f rem music").contains("music: done"));
		assertFalse(cmd(pb, "f k").contains("fishwan:music"));
		// Removing the subscription also deletes its stored file.
		assertFalse(new File(DodwanJobsTest.root, "hosts/B/var/filesharing/subscriptions/music").exists());
	}
}
