/*
 * Checked exception for failed reads or writes of byte buffers.
 */
package casa.dodwan.util;

public class BufferAccessException extends Exception
{
  public BufferAccessException() { super(); }

  public BufferAccessException(String message) { super(message); }
}
