/*
 * Objects that write themselves into a byte array at an index and rebuild themselves from a region
 * of one.
 */
package casa.dodwan.util;

public interface Bufferizable
{
  public abstract int toBuffer(byte[] buffer, int index) throws BufferAccessException;
  public abstract void fromBuffer(byte[] buffer, int index, int length) throws BufferAccessException;
}
