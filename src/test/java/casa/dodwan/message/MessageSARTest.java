/*
 * Exercises the segmentation and reassembly helpers against a real cache. Documents are published
 * into the cache in fragments, then read back as bytes or as a file, and the payload files written
 * on disk are checked. A cache listener records each document that becomes complete. Further tests
 * cover the empty payload, a document with a fragment missing, and a receiver that passes on only
 * the descriptors that match its pattern.
 */
package casa.dodwan.message;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import casa.dodwan.cache.Cache;
import casa.dodwan.cache.CacheListener;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

public class MessageSARTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void publishedDocumentsComeBackWhole() throws Exception
	{
		File dir = tmp.newFolder();
		Cache cache = new Cache(dir);
		final List<String> complete = new ArrayList<String>();
		// Only messageComplete records anything, so the list ends up holding the documents in the
		// order they completed.
		cache.addListener(new CacheListener() {
			public void addDescriptor(Descriptor desc) { }
			public void addPayload(String docId, int fragId) { }
			public void remove(String docId) { }
			public void update(Descriptor desc) { }
			public void cancel(String docId) { }
			public void messageComplete(Descriptor desc) { complete.add(desc.getDocumentId()); }
		});

		Descriptor text = new Descriptor();
		MessageSAR.publish(text, "hello".getBytes(), 1024, cache);
		assertEquals("hello", new String(MessageSAR.getAsBytes(text.getDocumentId(), cache)));
		// Publishing sets the descriptor's date, not just its fragments.
		assertNotNull(text.getDate());

		File in = tmp.newFile();
		byte[] bytes = new byte[10000];
		new java.util.Random(1).nextBytes(bytes);
		Files.write(in.toPath(), bytes);
		Descriptor file = new Descriptor();
		// The 10000 bytes split at 4096 give fragments of 4096, 4096 and 1808 bytes, so there are
		// three fragments and the last one, index 2, is stored as the payload file ending in "-2".
		MessageSAR.publish(file, in, 4096, cache);
		assertEquals(3, file.getNbFragments());
		assertEquals(1808, new File(dir, "payloads/" + file.getDocumentId() + "-2").length());
		File out = tmp.newFile();
		MessageSAR.getAsFile(file.getDocumentId(), out, cache);
		assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
		assertArrayEquals(bytes, MessageSAR.getAsBytes(file.getDocumentId(), cache));

		// Both documents completed, each only once, text first and then the file.
		assertEquals(java.util.Arrays.asList(text.getDocumentId(), file.getDocumentId()), complete);
	}

	@Test
	public void emptyPayloadIsOneFragmentAndIncompleteDocumentsAreRefused() throws Exception
	{
		// This cache gets a null folder, and this test needs no payload files on disk.
		Cache cache = new Cache(null);
		Descriptor empty = new Descriptor();
		// An empty payload with a fragment size of 0 still yields one complete fragment.
		MessageSAR.publish(empty, new byte[0], 0, cache);
		assertEquals(1, empty.getNbFragments());
		assertTrue(cache.isComplete(empty.getDocumentId()));
		assertEquals(0, MessageSAR.getAsBytes(empty.getDocumentId(), cache).length);

		Descriptor partial = new Descriptor();
		partial.setDocumentId("partial");
		partial.setNbFragments(2);
		// The descriptor announces two fragments but only fragment 0 is stored, so reading it back
		// must throw.
		cache.addDescriptor(partial);
		cache.addPayload("partial", 0, new byte[] { 1 });
		try {
			MessageSAR.getAsBytes("partial", cache);
			fail();
		} catch (Exception e) { }
	}

	@Test
	public void receiverFiltersOnItsPattern() throws Exception
	{
		final List<Descriptor> got = new ArrayList<Descriptor>();
		MessageReceiver r = new MessageReceiver(Descriptor.fromAttributes("_stype=text"), new Processor<Descriptor>() {
			public void process(Descriptor d) { got.add(d); }
		});
		// "texts" must not match "text", while a descriptor with extra attributes still matches,
		// so exactly one reaches the processor.
		r.write(Descriptor.fromAttributes("_stype=texts"));
		r.write(Descriptor.fromAttributes("_stype=text;a=b"));
		assertEquals(1, got.size());
		// A receiver with a null processor must accept a matching descriptor without throwing.
		new MessageReceiver(Descriptor.fromAttributes("_stype=text"), null).write(Descriptor.fromAttributes("_stype=text"));
	}
}
