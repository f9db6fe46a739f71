/*
 * Unit tests of the vCard reader and writer, all run in one process. They cover VCardTest.main
 * printing, round trips through save and load with escapes and folded lines, and the
 * ParseException messages for a card without FN or without an end. They also check how
 * VCardElement parses groups, escaped parameters, newlines, lower-case names and names outside the
 * table.
 */
package casa.dodwanapp.vcard;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCardTestTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File card(String... lines) throws Exception
	{
		File f = tmp.newFile();
		// Every line ends in CRLF, the last one included.
		Files.write(f.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes("UTF-8"));
		return f;
	}

	private Set<String> lines(VCard card)
	{
		// A sorted set of the LF-split lines makes the round-trip comparison ignore element order.
		return new TreeSet<String>(Arrays.asList(card.toString().split("\n")));
	}

	@Test
	public void printsTheCardAndRefusesOneWithoutFN() throws Exception
	{
		File f = card("BEGIN:VCARD", "VERSION:4.0", "FN:Alice Martin", "NICKNAME:alice", "END:VCARD");
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Captures what main prints; the finally block restores System.out even when main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			VCardTest.main(new String[] { f.getPath() });
		} finally {
			System.setOut(saved);
		}
		assertTrue(bytes.toString().contains("FN:Alice Martin\n"));
		try {
			VCardTest.main(new String[] { card("BEGIN:VCARD", "VERSION:4.0", "N:Martin;Alice;;;", "END:VCARD").getPath() });
			fail();
		} catch (ParseException e) {
			assertEquals("VCard FN missing", e.getMessage());
		}
	}

	@Test
	public void writeThenReadKeepsEscapedValuesAndFoldedLines() throws Exception
	{
		StringBuilder key = new StringBuilder();
		// Thirty copies of a 10-character chunk give a 300-character KEY, long enough to need
		// folding.
		for (int i = 0; i < 30; i++) key.append("MIIBIjANBg");
		// Escaped commas stay in values, so "ali,al\\,ice" splits into [ali, al,ice]; "\\N"
		// becomes a newline and "\\;" a semicolon.
		VCard in = VCard.load(new StringReader(String.join("\r\n", "BEGIN:VCARD", "VERSION:4.0",
				"FN:Martin\\, Alice", "N:Martin;Alice;;Dr.;PhD\\, MSc", "NICKNAME:ali,al\\,ice",
				"EMAIL;TYPE=home,work:alice@example.org", "NOTE:one\\Ntwo\\; three",
				"KEY;ALIAS=abc:" + key, "END:VCARD")));
		assertEquals("Martin, Alice", in.getFN());
		assertEquals("[ali, al,ice]", in.getElement("NICKNAME").getValue().toString());
		assertEquals("one\ntwo; three", in.getElement("NOTE").getValue());
		StringWriter w = new StringWriter();
		in.save(w);
		for (String line : w.toString().split("\r\n"))
			assertTrue(line.length() <= 75);
		VCard out = VCard.load(new StringReader(w.toString()));
		assertEquals(lines(in), lines(out));
		assertEquals(key.toString(), out.getElement("KEY").getValue());
		assertEquals("[home, work]", out.getElement("EMAIL").getParam("TYPE").getValues().toString());
	}

	@Test
	public void aCardEndingAfterItsVersionIsRefused() throws Exception
	{
		try {
			// The card stops after VERSION, with no END:VCARD line.
			VCard.load(new StringReader("BEGIN:VCARD\r\nVERSION:4.0\r\n"));
			fail();
		} catch (ParseException e) {
			assertEquals("VCard suffix missing", e.getMessage());
		}
	}

	@Test
	public void aDotInAParamIsNoGroup() throws Exception
	{
		// The dot inside the ALIAS value must not be read as a group prefix of the name.
		VCardElement<?> key = VCardElement.parse("KEY;ALIAS=6ea8-alice.example.org:keystore");
		assertEquals("KEY", key.getName());
		assertNull(key.getGroup());
		assertEquals("6ea8-alice.example.org", key.getParamValue("ALIAS"));
	}

	@Test
	public void anEscapedColonInAParamIsNoValue() throws Exception
	{
		// The escaped colon belongs to the parameter, so only "lunch" after the unescaped colon is
		// the value.
		assertEquals("lunch", VCardElement.parse("NOTE;X-AT=10\\:30:lunch").getValue());
	}

	@Test
	public void aLowerCaseEscapedNewlineIsANewline() throws Exception
	{
		assertEquals("one\ntwo", VCardElement.parse("NOTE:one\\ntwo").getValue());
	}

	@Test
	public void anElementSetUnderALowerCaseNameIsFound() throws Exception
	{
		VCard card = new VCard();
		// Set as "note", the element must be found under "NOTE".
		card.setElement(VCardElement.parse("note:hi"));
		assertEquals("hi", card.getElement("NOTE").getValue());
	}

	@Test
	public void anElementNotInTheTableHasAName() throws Exception
	{
		// A name absent from the description table falls back to the name "Other".
		assertEquals("Other", VCardElementDescription.getInstance("X-SKYPE").getName());
	}
}
