/*
 * Tests the on-disk cache. Documents put in a CacheService's folder are found again by a new
 * CacheService on the same folder, cancelled marks are kept, and an expired descriptor is dropped
 * along with its payload file. The file also tests the cache console's commands and the uncompress
 * tool, which prints a descriptor file. dir() points the system paths at the temporary root before
 * each test.
 */
package casa.dodwan.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.uncompress;

public class CacheJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir() throws Exception
	{
		// The paths are set before the folder is made so that everything the cache writes stays
		// under the temporary root.
		SystemEnvironment.setPathsAsJvmEnv(tmp.getRoot().getPath());
		return tmp.newFolder("cache");
	}

	private Descriptor publish(Cache cache, String id, String text) throws Exception
	{
		Descriptor d = Descriptor.fromAttributes("_stype=text");
		d.setDocumentId(id);
		// The threshold of 2 splits the payload into 2-byte fragments. "hello" has 5 bytes, so it
		// makes 3 fragments, which is the 3/3 the console shows.
		MessageSAR.publish(d, text.getBytes(), 2, cache);
		return d;
	}

	@Test
	public void documentsSurviveRestart() throws Exception
	{
		File dir = dir();
		CacheService service = new CacheService(dir);
		publish(service.cache, "kept", "hello");
		publish(service.cache, "cancelled", "y");
		service.cache.cancel("cancelled");
		// an expired document written by an earlier run
		Descriptor old = Descriptor.fromAttributes("_docid=old;_nbfrag=1");
		// The deadline is one second in the past, so the reopened cache treats the document as
		// expired.
		old.setDeadline(new Date(System.currentTimeMillis() - 1000));
		// The descriptors/ID and payloads/ID-N files are the layout the reopened cache reads.
		new DescriptorZipBufferizer().toFile(old, new File(dir, "descriptors/old"));
		Files.write(new File(dir, "payloads/old-0").toPath(), new byte[] { 1 });

		// A second service on the same folder stands for a restart.
		Cache cache = new CacheService(dir).cache;
		assertEquals("hello", new String(MessageSAR.getAsBytes("kept", cache)));
		assertEquals("text", cache.getDescriptor("kept").getServiceType());
		assertTrue(cache.isCancelled("cancelled"));
		assertFalse(cache.contains("old"));
		assertFalse(new File(dir, "payloads/old-0").exists());
		// Two keys remain, "kept" and "cancelled"; the expired "old" is gone.
		assertEquals(2, cache.getKeys().size());
	}

	private String run(CacheServiceConsole console, String command)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each command is split on spaces and run with a null second argument. The command's
		// output goes into the byte buffer.
		console.processCommand(command.split(" "), null, new PrintStream(bytes, true));
		return bytes.toString();
	}

	@Test
	public void consoleCommands() throws Exception
	{
		CacheService service = new CacheService(dir());
		CacheServiceConsole console = new CacheServiceConsole(service);
		publish(service.cache, "d1", "hello");
		publish(service.cache, "d2", "hi");

		String keys = run(console, "k");
		// A key row holds a tab, the size 5, the id and the fragment count 3/3. "Uh oh" must not
		// appear.
		assertTrue(keys, keys.contains("\t5\td1\t3/3"));
		assertFalse(keys.contains("Uh oh"));
		assertTrue(run(console, "sh d1").contains("_docid=d1"));
		File out = new File(tmp.getRoot(), "out");
		run(console, "sa d1 " + out);
		assertEquals("hello", new String(Files.readAllBytes(out.toPath())));
		run(console, "ca d1");
		// After the ca command, the size column of d1 shows "*".
		assertTrue(run(console, "k").contains("\t*\td1"));
		run(console, "rem d1");
		assertFalse(service.cache.contains("d1"));
		run(console, "cl");
		assertEquals(0, service.cache.getNbElements());
	}

	@Test
	public void uncompressPrintsADescriptorFile() throws Exception
	{
		File dir = dir();
		publish(new Cache(dir), "d1", "hello");
		// System.out is swapped because uncompress prints there. The finally block restores it
		// even if uncompress throws.
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			uncompress.main(new String[] { new File(dir, "descriptors/d1").getPath() });
		} finally {
			System.setOut(saved);
		}
		assertTrue(bytes.toString(), bytes.toString().contains("_docid=d1"));
		assertTrue(bytes.toString().contains("_stype=text"));
	}
}
