package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Converts objects of type E to and from bytes. Subclasses supply the three abstract conversions.
 * The whole-array and file helpers all route through them. fromFile reads the file into one array
 * and decodes it, and toFile writes the single array produced by toBuffer(object).
 */
public abstract class Bufferizer<E>
{
  public abstract byte[] toBuffer(E object) throws BufferAccessException;

  public abstract int toBuffer(E object, byte[] buffer, int index) throws BufferAccessException;

  public abstract E fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException;

  public E fromBuffer(byte[] buffer) throws BufferAccessException
  {
    return fromBuffer(buffer, 0, buffer.length);
  }

  public E fromFile(File file) throws BufferAccessException, IOException
  {
    InputStream fis = new FileInputStream(file);
    // The buffer is sized to the whole file, so the file's size must fit in an int.
    int length = (int)file.length();
    byte[] buffer = new byte[length];
        
    fis.read(buffer, 0, length);
    fis.close();
    return fromBuffer(buffer, 0, length);  
  }

  public E fromFile(String filename) throws BufferAccessException, IOException
  {
    return fromFile(new File(filename));
  }

  public void toFile(E object, File file) throws BufferAccessException, IOException
  {
    // Opening a PrintStream on a File creates the file or truncates it, so earlier content is
    // replaced.
    PrintStream ps = new PrintStream(file);

    ps.write(toBuffer(object));
    ps.flush();
    ps.close();        
  }

  public void toFile(E object, String filename) throws BufferAccessException, IOException
  {
    toFile(object, new File(filename));
  }
}
