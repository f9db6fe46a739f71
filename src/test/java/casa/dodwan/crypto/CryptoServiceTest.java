/*
 * Exercises CryptoService with keys under a temporary path. It covers signed and encrypted packets
 * from alice to bob for text and streams, group keys regenerated from a seed, signature checks on
 * altered bytes, and streams split in two. It also covers the keystore password and the default
 * key sizes. setUp runs once for the class and creates state that every test shares: the key pairs
 * of alice and bob, and alice's public key under the alias "alice.pub", which each check uses as
 * the sender key.
 */
package casa.dodwan.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

import casa.dodwan.util.SystemEnvironment;

public class CryptoServiceTest
{
	/**
	 * This singleton is shared by every test, so aliases added by one test stay visible to the
	 * others.
	 */
	private static CryptoService crypto;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The paths are set before getInstance so the service keeps its keys under the new
		// temporary folder.
		SystemEnvironment.setPathsAsJvmEnv(Files.createTempDirectory("crypto").toString());
		crypto = CryptoService.getInstance();
		crypto.makeKeyPair("alice");
		crypto.makeKeyPair("bob");
		// the receiver knows the sender by the public key of its card
		crypto.parsePublicKey("alice.pub", crypto.publicKeyToString("alice"));
	}

	@Test
	public void textAndFilePacketsAreReadBackAndChecked() throws Exception
	{
		// The packet goes through encode and then decode before the check, so the encoded form
		// must give back the same bytes.
		byte[] packet = crypto.decode(crypto.encode(crypto.makePacket("alice", new String[] { "bob" }, "hello bob")));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		assertTrue(crypto.getMessageAndCheck(packet, "alice.pub", new String[] { "bob" }, text));
		assertEquals("hello bob", text.toString("UTF-8"));

		byte[] data = new byte[100000];
		// The fixed seed 1 makes the 100000 bytes the same on each run.
		new java.util.Random(1).nextBytes(data);
		ByteArrayOutputStream fpacket = new ByteArrayOutputStream();
		crypto.makePacket("alice", new String[] { "bob" }, new ByteArrayInputStream(data), fpacket);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		assertTrue(crypto.getMessageAndCheck(new ByteArrayInputStream(fpacket.toByteArray()), file, "alice.pub", new String[] { "bob" }));
		assertArrayEquals(data, file.toByteArray());

		ByteArrayOutputStream aliases = new ByteArrayOutputStream();
		// The console command "li" lists the aliases, and "alice.pub" from setUp must be among
		// them.
		crypto.console().processCommand(new String[] { "li" }, null, new PrintStream(aliases, true));
		assertTrue(aliases.toString().contains("alice.pub"));
	}

	@Test
	public void groupKeyFromTheSameSeedDecryptsTheOthersPacket() throws Exception
	{
		crypto.makeSecretKey("g1", 42L);
		byte[] packet = crypto.makePacket("alice", new String[] { "g1" }, "to the group");
		// Dropping g1 and making it again from seed 42 must give a key that opens the packet made
		// with the first g1.
		crypto.removeAlias("g1");
		crypto.makeSecretKey("g1", 42L);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		assertTrue(crypto.getMessageAndCheck(packet, "alice.pub", new String[] { "g1" }, text));
		assertEquals("to the group", text.toString("UTF-8"));
	}

	@Test
	public void signatureCheckFailsOnAlteredData() throws Exception
	{
		// With null recipients the packet is only signed. Flipping the lowest bit of its last byte
		// must make the check return false rather than throw.
		byte[] packet = crypto.makePacket("alice", null, "pay 10");
		assertTrue(crypto.getMessageAndCheck(packet, "alice.pub", null, new ByteArrayOutputStream()));
		packet[packet.length - 1] ^= 1;
		assertFalse(crypto.getMessageAndCheck(packet, "alice.pub", null, new ByteArrayOutputStream()));
	}

	/** The bytes of b as a stream that arrives in two parts, split at index at. */
	private static InputStream inTwoParts(byte[] b, int at)
	{
		// SequenceInputStream drains the first stream before the second, so no single read returns
		// bytes from both sides of index at.
		return new SequenceInputStream(new ByteArrayInputStream(b, 0, at), new ByteArrayInputStream(b, at, b.length - at));
	}

	@Test
	public void streamsThatArriveInPartsGiveWholePacketsAndAreReadWhole() throws Exception
	{
		byte[] data = new byte[10000];
		new java.util.Random(2).nextBytes(data);
		ByteArrayOutputStream fpacket = new ByteArrayOutputStream();
		// The 10000 data bytes reach makePacket as 6000 bytes and then 4000 bytes.
		crypto.makePacket("alice", new String[] { "bob" }, inTwoParts(data, 6000), fpacket);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		assertTrue(crypto.getMessageAndCheck(new ByteArrayInputStream(fpacket.toByteArray()), file, "alice.pub", new String[] { "bob" }));
		assertArrayEquals(data, file.toByteArray());

		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// With no sender and no recipients, the packet must still give back the data unchanged.
		crypto.makePacket(null, null, inTwoParts(data, 6000), plain);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		crypto.getMessageAndCheck(plain.toByteArray(), null, null, message);
		assertArrayEquals(data, message.toByteArray());

		// the packet arrives as its signature field, then the rest
		byte[] packet = fpacket.toByteArray();
		file.reset();
		// Bytes 1 to 4 of the packet hold a big-endian int, the length of the signature field.
		// Splitting at 5 plus that int makes the first part the leading byte, the length and the
		// signature. For example, an int of 256 splits at 261.
		assertTrue(crypto.getMessageAndCheck(inTwoParts(packet, 5 + ByteBuffer.wrap(packet, 1, 4).getInt()), file, "alice.pub", new String[] { "bob" }));
		assertArrayEquals(data, file.toByteArray());
	}

	@Test
	public void aKeyStoreReadsItsFileWithItsOwnPasswordOnceItIsRight() throws Exception
	{
		CryptoEnvironment env = new CryptoEnvironment();
		env.setPassword("not the password");
		// This KeyStore reads through env, which at first has a wrong password, so aliases() must
		// throw GeneralSecurityException.
		KeyStore keyStore = new KeyStore(env, new CertGenerator());
		try {
			keyStore.aliases();
			fail("the keystore was read with a wrong password");
		} catch (GeneralSecurityException e) {
		}
		// The same KeyStore object reads its file once its environment holds the right password.
		env.setPassword(CryptoEnvironment.getInstance().getPassword());
		assertTrue(keyStore.aliases().contains("alice"));
	}

	@Test
	public void defaultKeySizesResistBruteForce() throws Exception
	{
		// A key pair made with a null alias has a 2048-bit modulus. The default Blowfish size
		// gives a key of 16 encoded bytes, which is 128 bits.
		assertEquals(2048, ((RSAPublicKey) crypto.makeKeyPair(null).getPublic()).getModulus().bitLength());
		assertEquals(16, crypto.makeSecretKey(null, CryptoEnvironment.getInstance().getDefaultKeySize("Blowfish"), "Blowfish").getEncoded().length);
	}
}
