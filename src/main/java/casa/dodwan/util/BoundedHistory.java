/*
 * A History that, before each lookup and before toString, uses purgeBefore to drop what lies more
 * than span milliseconds before the current time, so answers only cover that recent window.
 */
package casa.dodwan.util;

public class BoundedHistory<TYPE> extends History<TYPE>
{
  private long span_;

  public BoundedHistory(int maxSize, long span)
  {
    super(maxSize);
    span_ = span;
  }

  public synchronized long lookupFirst(TYPE info)
  {    
    purgeBefore(System.currentTimeMillis()-span_);
    return super.lookupFirst(info);    
  }
  
  public synchronized long lookupLast(TYPE info)
  {  
    purgeBefore(System.currentTimeMillis()-span_);
    return super.lookupLast(info);    
  }

  public String toString()
  {
    purgeBefore(System.currentTimeMillis()-span_);
    return super.toString();
  }
}
