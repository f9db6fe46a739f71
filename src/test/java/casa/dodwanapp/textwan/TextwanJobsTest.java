/*
 * Tests Textwan in two ways: three in-process checks of TextsArchiver and VoiceEntry, and one run
 * with two processes. In that run, B is TextwanStandalone and A is this class's main, which sends
 * one text as soon as it starts. The fields a and b are set only by that run, and shutdown stops
 * them.
 */
package casa.dodwanapp.textwan;

import static casa.dodwan.run.DodwanJobsTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.run.Dodwan;
import casa.dodwan.run.DodwanJobsTest;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TCPConsole;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsService;

/**
 * Node B, bob's, is a TextwanStandalone started by the README's command; node A, alice's, is
 * {@link #main}.
 */
public class TextwanJobsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Process a, b;

	/**
	 * Node A: the start of TextwanStandalone, then a text from the local user to args[0] with
	 * body args[1], sent as the Android app sends it.
	 */
	public static void main(String[] args) throws Exception
	{
		// Sets up the console and both services before the text is built, since the entry's source
		// is the local full name from ContactsEnvironment.
		Dodwan dodwan = new Dodwan();
		TCPConsole console = new TCPConsole("d", "[d]odwan", dodwan.console(), DodwanEnvironment.getInstance().console_port);
		new ContactsService(dodwan, console);
		new TextwanStandalone(dodwan, console);
		TextEntry entry = new TextEntry();
		entry.setSource(ContactsEnvironment.getInstance().getMyFullName());
		entry.setDestination(args[0]);
		entry.setBody(args[1]);
		// The text goes out through the Textwan sender, and doWait then keeps A running so it can
		// reach B.
		Textwan.getInstance().textwanSender.send(entry);
		dodwan.doWait();
	}

	@AfterClass
	public static void shutdown() throws Exception
	{
		stop(a, b);
	}

	@Test
	public void entriesOfTheSameEmissionDateAllLoadFromTheArchive() throws Exception
	{
		// an archive of host C in this process
		SystemEnvironment.setHostAsJvmEnv("C");
		SystemEnvironment.setPathsAsJvmEnv(tmp.newFolder().getPath());
		TextsArchiver archiver = new TextsArchiver();
		// Both entries share one Date, the case this test checks, and both must load back.
		Date date = new Date();
		TextEntry text = new TextEntry(date, null, "alice@A", "carol@C", "t1");
		text.setBody("hi");
		archiver.addEntry(text);
		// The voice entry's file is an empty temporary file, and 2000 is its duration.
		archiver.addEntry(new VoiceEntry(date, null, "alice@A", "carol@C", "v1", tmp.newFile(), 2000));
		archiver.loadEntries();
		assertEquals(2, archiver.getEntries().size());
	}

	@Test
	public void aVoiceEntryShowsItsWholeDuration() throws Exception
	{
		// 3723000 ms is 3723 s, which is 62 minutes and 3 seconds, so minutes are not folded into
		// hours.
		assertEquals("62:03", new VoiceEntry(new Date(), null, "alice@A", "bob@B", "v2", null, 3723000).bodyToString());
	}

	@Test
	public void theSizeOfAVoiceEntryLeavesItsFileClosed() throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), new byte[5]);
		assertEquals(5, new VoiceEntry(new Date(), null, "alice@A", "bob@B", "v3", f, 2000).getSize());
		// /proc/self/fd lists the open descriptors of this JVM on Linux; none may resolve to f
		// once getSize has returned.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(f.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void aTextToBobIsArchivedOnceInItsTextwanFolder() throws Exception
	{
		// A fresh root, so B's textwan folder starts empty.
		DodwanJobsTest.root = tmp.newFolder();
		int pa = freePort(), pb = freePort();
		b = app("B", "bob", pb, "casa.dodwanapp.textwan.TextwanStandalone");
		// main receives "bob@B" as args[0] and "hello bob" as args[1].
		a = app("A", "alice", pa, TextwanJobsTest.class.getName(), "bob@B", "hello bob");
		awaitConsole(pa, "[t]extwan");
		awaitConsole(pb, "[t]extwan");
		connect(pa, pb, "d ");
		File dir = new File(DodwanJobsTest.root, "hosts/B/textwan");
		await(() -> dir.list().length > 0);
		// After the first file appears, waiting one more second gives a second copy time to show
		// up before the count must be exactly 1.
		Thread.sleep(1000);
		String[] files = dir.list();
		assertEquals(1, files.length);
		// The file name begins with the sender's full name and host.
		assertTrue(files[0].startsWith("alice@A-A_"));
		String text = new String(Files.readAllBytes(new File(dir, files[0]).toPath()), "UTF-8");
		// The archived file stores each field as a key=value line.
		assertTrue(text.contains("text=hello bob\n") && text.contains("received=true\n") && text.contains("dest=bob@B\n"));
	}
}
