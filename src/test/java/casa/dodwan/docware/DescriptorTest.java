/*
 * Tests Descriptor. Pattern values match whole attribute values, with "|" giving alternatives and
 * ".*" as a regex wildcard. Matching is directional. The attribute string form parses back to
 * itself. Both bufferizers, and a message buffer, keep every attribute, including awkward
 * characters. A truncated zip descriptor file is refused with BufferAccessException.
 */
package casa.dodwan.docware;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.BufferAccessException;

public class DescriptorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Descriptor doc(String attributes)
	{
		return Descriptor.fromAttributes(attributes);
	}

	@Test
	public void patternValuesMatchWholeValues()
	{
		Descriptor pattern = new Descriptor();
		// The pattern "host|ANY" accepts either whole value. "host2" fails, and so does a
		// descriptor with no _dst at all.
		pattern.setDestination("host|ANY");
		assertTrue(doc("_dst=host").matches(pattern));
		assertTrue(doc("_dst=ANY").matches(pattern));
		assertFalse(doc("_dst=host2").matches(pattern));
		assertFalse(doc("_stype=x").matches(pattern));
		// The descriptor value ",g2,g1," matches the alternative ".*,g1,.*". The commas around
		// each entry keep g1 from matching a longer name.
		assertTrue(doc("gid=,g2,g1,").matches(doc("gid=.*,u1,.*|.*,g1,.*")));
	}

	@Test
	public void aSubscriptionSatisfiesTheServicePattern()
	{
		// Fishwan.getKeys: a subscription pattern with more attributes satisfies servicePattern_,
		// not the other way round.
		Descriptor service = doc("_stype=service/filesharing");
		Descriptor subscription = doc("_stype=service/filesharing;filedst=.*,u1,.*");
		assertTrue(subscription.matches(service));
		assertFalse(service.matches(subscription));
		Descriptor other = doc("_stype=text");
		other.setDocumentId("b");
		subscription.setDocumentId("a");
		// getMatchingKeys returns the ids of the listed descriptors that match the service. That
		// is only "a", because other's _stype is text.
		assertEquals(Arrays.asList("a"), service.getMatchingKeys(Arrays.asList(subscription, other)));
	}

	@Test
	public void consoleFormRoundTrips()
	{
		Descriptor d = doc("_stype=logging/.*;_dst=h1|ANY;x=a=b");
		// Attributes are split on ";", and only the first "=" separates a name from its value, so
		// x keeps "a=b".
		assertEquals("a=b", d.getAttribute("x"));
		assertEquals(d.toString(), doc(d.toString()).toString());
		try {
			// An empty attribute string is rejected with IllegalArgumentException.
			Descriptor.fromAttributes("");
			fail();
		} catch (IllegalArgumentException e) { }
	}

	@Test
	public void filesGiveBackEveryAttribute() throws Exception
	{
		Descriptor d = new Descriptor();
		d.setUniqueDocumentId();
		d.setDeadline(new Date(1234567890123L));
		d.setNbFragments(3);
		// These values hold spaces, a colon, "=", "#", a backslash, a newline and non-ASCII
		// characters. Each must survive both file formats unchanged.
		d.setAttribute("_path", "/home/a b/c:d=e #f");
		d.setAttribute("title", " lead\\ing\nline two é€");
		d.setAttribute("_cancelled", "true");
		for (casa.dodwan.util.Bufferizer<Descriptor> b : Arrays.asList(new DescriptorBufferizer(), new DescriptorZipBufferizer())) {
			File f = tmp.newFile();
			b.toFile(d, f);
			assertEquals(d.toString(), b.fromFile(f).toString());
		}
		// A message encoded to a buffer and read back keeps both the descriptor and the payload
		// bytes.
		Message m = new MessageBufferizer().fromBuffer(new MessageBufferizer().toBuffer(new Message(d, new byte[] { 1, 2 })));
		assertEquals(d.toString(), m.getDescriptor().toString());
		assertArrayEquals(new byte[] { 1, 2 }, m.getPayload());
	}

	/**
	 * The timeout makes a read that never ends on a truncated file count as a failure.
	 */
	@Test(timeout = 5000)
	public void truncatedZipFileIsRefused() throws Exception
	{
		byte[] z = new DescriptorZipBufferizer().toBuffer(doc("a=b"));
		// Both an empty file and the first half of a valid zip buffer must raise
		// BufferAccessException.
		for (byte[] bad : new byte[][] { new byte[0], Arrays.copyOf(z, z.length / 2) }) {
			File f = tmp.newFile();
			Files.write(f.toPath(), bad);
			try {
				new DescriptorZipBufferizer().fromFile(f);
				fail();
			} catch (BufferAccessException e) { }
		}
	}
}
