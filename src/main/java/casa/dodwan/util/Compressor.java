package casa.dodwan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses a byte region into zlib data with Deflater and restores it with Inflater. Each
 * collects output in 1024-byte chunks into a growing ByteArrayOutputStream. main measures speed
 * and compression ratio on random data and compares byte checksums before and after.
 */
public class Compressor
{
  // Compress the bytes of the specified region
  public static byte[] compress(byte[] data, int offset, int length) throws Exception
  {
    // BEST_SPEED favours throughput over ratio.
    Deflater deflater = new Deflater(Deflater.BEST_SPEED);

    deflater.setInput(data, offset, length);
    // finish marks the end of input, so deflate writes the final block and finished() can become
    // true. Without it the loop below would never end.
    deflater.finish();
    
    // The starting capacity is the whole input array's length, and the stream grows if the output
    // is larger.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
    byte[] buf = new byte[1024];

    while(!deflater.finished())
    {
      int count = deflater.deflate(buf);

      baos.write(buf, 0, count);
    }
    try { baos.close(); } catch(IOException e) { e.printStackTrace(); }
    return baos.toByteArray();
  }

  // Uncompress the bytes of the specified region
  public static byte[] uncompress(byte[] data, int offset, int length) throws Exception
  {
    Inflater inflater = new Inflater();

    inflater.setInput(data, offset, length);

    ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
    byte[] buf = new byte[1024];


    // finished() turns true at the end of the zlib stream. Any bytes after it in the region are
    // ignored.
    while(!inflater.finished())
    {
      int count = inflater.inflate(buf);

      // Input used up before the end of the stream: the data is truncated.
      if(count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
        throw new DataFormatException("truncated zlib data");
      baos.write(buf, 0, count);
    }
    try { baos.close(); }
    catch(IOException e) { e.printStackTrace(); }
    // end frees the Inflater's native memory once all output is collected.
    inflater.end();
    return baos.toByteArray();
  }

  // Compress the bytes
  public static byte[] compress(byte[] data) throws Exception
  {
    return compress(data, 0, data.length);
  }

  // Uncompress the bytes
  public static byte[] uncompress(byte[] data) throws Exception
  {
    return uncompress(data, 0, data.length);
  }
//  ----------------------------------------------------------------------------
  public static void main(String[] args) throws Exception
  {
    Random r = new Random(System.currentTimeMillis());
    // Random bytes have almost no redundancy, so this is a hard case and the ratio stays close to
    // 1.
    byte[] tab = new byte[10000000];
    r.nextBytes(tab);

    for(int cnt=1; cnt < 10; cnt++)
    {
      // A byte sum wraps modulo 256, so this is only a cheap check that the round trip gave the
      // same data.
      byte checksum = 0;
      // cnt runs 1 to 9, so the region grows from 1000000 to 9000000 bytes of the 10000000-byte
      // table.
      int bufsize = cnt * 1000000;

      for(int i=0; i < bufsize; i++)
        checksum += tab[i];

      long tzs = System.currentTimeMillis();
      byte[] tz = compress(tab, 0, bufsize);
      long tze = System.currentTimeMillis();
      // Input size over output size. For example, 1000000 bytes deflated to 1000400 gives about
      // 0.9996, below 1 when the data does not shrink.
      float ratio = (float)bufsize / (float)tz.length;
      // Bytes per millisecond, which is the same as decimal kB/s. For example, 3000000 bytes in 60
      // ms gives 50000.
      // A run under one millisecond counts as one.
      int cpSpeed = bufsize/(int)Math.max(1, tze-tzs);

      tzs = System.currentTimeMillis();
      byte[] t = uncompress(tz);
      tze = System.currentTimeMillis();
      int decpSpeed = bufsize/(int)Math.max(1, tze-tzs);

      byte checksum2 = 0;
      for(int i=0; i < t.length; i++)
        checksum2 += t[i];
      if(checksum != checksum2)
        System.out.println("Invalid checksum!");
      System.out.println("Cnt="+cnt+"\tDeflate: "+cpSpeed+" kBps\tratio="+ratio+"\tInflate: "
            +decpSpeed+" kBps");
        
    }
  }
}
