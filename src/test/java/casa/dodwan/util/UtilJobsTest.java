/*
 * Covers the command-line jobs and helpers of the util package with local resources only. Output
 * of main methods is captured by swapping System.out for the length of a call. Other tests cover
 * the Compressor round trip and its failures, MD5 hex digests, a FileTransfer receiver on a daemon
 * thread fed by sendFile or by raw bytes, UDP datagram lengths from sendUDP, and minute
 * conversions in TimeParser.
 */
package casa.dodwan.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.DataFormatException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import casa.dodwan.net.sendUDP;

public class UtilJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String stdout(Runnable job)
	{
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is restored in finally, so later tests print normally even if the job throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			System.setOut(saved);
		}
		return bytes.toString();
	}

	@Test
	public void uncompressPrintsInflatedFile() throws Exception
	{
		File z = tmp.newFile();
		Files.write(z.toPath(), Compressor.compress("src=a\nfile=b\n".getBytes()));
		String out = stdout(() -> {
			try { uncompress.main(new String[] { z.getPath() }); } catch (Exception e) { throw new RuntimeException(e); }
		});
		assertTrue(out.startsWith("src=a\nfile=b\n"));
	}

	@Test(timeout = 5000)
	public void uncompressRefusesTruncatedAndForeignData() throws Exception
	{
		byte[] z = Compressor.compress(new byte[5000]);
		// Half of a valid stream, no bytes at all and plain text must each throw
		// DataFormatException, and the timeout catches a decoder that would hang instead.
		for (byte[] bad : new byte[][] { java.util.Arrays.copyOf(z, z.length / 2), new byte[0], "junk".getBytes() }) {
			try {
				Compressor.uncompress(bad);
				fail();
			} catch (DataFormatException e) { }
		}
	}

	@Test
	public void md5KeepsLeadingZeros() throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), "27".getBytes());
		// The digest of both the file and the byte array must start with a 0, so the hex form
		// keeps leading zero digits.
		assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", MD5sum.digest(f.getPath()));
		assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", MD5sum.digest("27".getBytes()));
	}

	@Test(timeout = 10000)
	public void fileTransferReceivesSentFile() throws Exception
	{
		File dir = tmp.newFolder();
		FileTransfer receiver = new FileTransfer(0, dir);
		// Port 0 lets the receiver pick a free port, which is then read from its socket.
		int port = receiver.socket_.getLocalPort();
		Thread t = new Thread(receiver::run);
		t.setDaemon(true);
		t.start();
		// A file name with a non-ASCII letter checks that the name reaches the receiver unchanged.
		File f = new File(tmp.newFolder(), "café.txt");
		Files.write(f.toPath(), "some log lines\n".getBytes());
		FileTransfer.sendFile(f, new InetSocketAddress("127.0.0.1", port));
		File got = new File(dir, "café.txt");
		// Waits until the whole file is written, since the file may exist before all its bytes
		// arrive.
		while (!got.exists() || got.length() < f.length())
			Thread.sleep(50);
		assertEquals("some log lines\n", new String(Files.readAllBytes(got.toPath())));
	}

	@Test(timeout = 10000)
	public void fileTransferReadsAHeaderThatArrivesInPieces() throws Exception
	{
		File dir = tmp.newFolder();
		FileTransfer receiver = new FileTransfer(0, dir);
		Thread t = new Thread(receiver::run);
		t.setDaemon(true);
		t.start();
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", receiver.socket_.getLocalPort())) {
			// The header is sent as two bytes 0 and 8 and then a name whose first two letters come
			// 300 ms before the other six, so the name is "name.txt" and the remaining 9 bytes
			// "some text" are its content.
			s.getOutputStream().write(new byte[] { 0, 8, 'n', 'a' });
			Thread.sleep(300);
			s.getOutputStream().write("me.txtsome text".getBytes());
		}
		File got = new File(dir, "name.txt");
		while (!got.exists() || got.length() < 9)
			Thread.sleep(50);
		assertEquals("some text", new String(Files.readAllBytes(got.toPath())));
	}

	@Test(timeout = 10000)
	public void sendUDPSendsDatagramsOfGrowingLength() throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket(0)) {
			sendUDP.main(new String[] { "-a", "127.0.0.1", "-p", "" + socket.getLocalPort(), "-r", "1", "-w", "0",
					"-min", "5", "-max", "10", "-step", "5" });
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			socket.receive(p);
			// With a minimum of 5, a maximum of 10 and a step of 5, the lengths are 5 and then 10.
			assertEquals(5, p.getLength());
			socket.receive(p);
			assertEquals(10, p.getLength());
		}
	}

	@Test
	public void timeParserReadsBothForms()
	{
		// "1:02:03" is days, hours, minutes: 3 + 60 × (2 + 24 × 1) = 1563 minutes, and the same
		// 1563 formats back as "01:02:03".
		assertEquals(3 + 60 * (2 + 24 * 1), TimeParser.from_dd_hh_mm("1:02:03"));
		// "2d3h" gives 60 × (3 + 24 × 2) = 3060 minutes.
		assertEquals(60 * (3 + 24 * 2), TimeParser.from_dd_hh_mm("2d3h"));
		assertEquals("01:02:03", TimeParser.to_dd_hh_mm(1563));
	}
}
