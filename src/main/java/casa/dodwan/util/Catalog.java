/*
 * Maps sensor names to BitSets of fragment indices and combines catalogs like sets. add ORs the
 * other catalog's fragments in. remove(Catalog) subtracts them and drops sensors left empty.
 * retainAll keeps only the listed sensors. clone copies each BitSet, whereas put and add store the
 * given BitSet itself.
 */
package casa.dodwan.util;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Catalog
{
  private Map<String, BitSet> map_ = new HashMap<String, BitSet>();
  
  public Catalog()
  {
  }

  public int size()
  {
    return map_.size();
  }
  
  public void clear()
  {
    map_.clear();
  }
  
  public boolean isEmpty()
  {
    return map_.isEmpty();
  }

  public boolean isEmpty(String sensor)
  {
    // The sensor must already be present. For an unknown sensor get returns null and the call
    // throws NullPointerException.
    return map_.get(sensor).isEmpty();
  }

  public Set<String> keySet()
  {
    return map_.keySet();
  }

  public boolean contains(String sensor)
  {
    return map_.containsKey(sensor);
  }

  public void put(String sensor)
  {
    // Replaces any fragments already recorded for the sensor with an empty set.
    BitSet fragments = new BitSet();
        
    map_.put(sensor, fragments);  
  }

  public void put(String sensor, BitSet fragments)
  {
    map_.put(sensor, fragments);  
  }

  public void set(String sensor, int idx)
  {
    if(map_.containsKey(sensor))
      map_.get(sensor).set(idx);
    else
    {
      BitSet fragments = new BitSet();

      fragments.set(idx);
      map_.put(sensor, fragments);
    }
  }

  /**
   * Clearing a bit of an unknown sensor still registers it with an empty set, so contains(sensor)
   * then returns true.
   */
  public void clear(String sensor, int idx)
  {
    if(map_.containsKey(sensor))
      map_.get(sensor).clear(idx);
    else
    {
      BitSet fragments = new BitSet();
      map_.put(sensor, fragments);
    }
  }

  public BitSet getFragments(String sensor)
  {
    return map_.get(sensor);
  }

  public Object clone()
  {
    Catalog c = new Catalog();
    
    // Each BitSet is cloned, so changing the copy leaves this catalog untouched.
    for(String sensor: map_.keySet())
      c.put(sensor, (BitSet)(map_.get(sensor)).clone());
    
    return c;
  }

  public void add(Catalog toBeAdded)
  {
    if(toBeAdded != null)
      for(String sensor: toBeAdded.map_.keySet())
        if(!map_.containsKey(sensor))
          map_.put(sensor, toBeAdded.map_.get(sensor));
        else
          map_.get(sensor).or(toBeAdded.map_.get(sensor));
  }
  
  public void remove(String sensor)
  {
    map_.remove(sensor);
  }

  public void remove(Collection<String> sensors)
  {
    for(String sensor:sensors)
      map_.remove(sensor);
  }

  public void remove(Catalog toBeRemoved)
  {
    if(toBeRemoved != null)
      for(String sensor: toBeRemoved.map_.keySet())
        if(map_.containsKey(sensor))
        {
          // Clears the bits set in the other catalog: {0,2,4,6} minus {0,1,2,3} leaves {4,6}. A
          // sensor whose set becomes empty is dropped.
          map_.get(sensor).andNot(toBeRemoved.map_.get(sensor));
          if(map_.get(sensor).isEmpty())
            map_.remove(sensor);
        }
  }

  public void retainAll(Collection<String> sensors)
  {
    if(sensors != null)
    {
      // Names are collected first and removed afterwards. Removing from map_ while iterating its
      // key set would throw ConcurrentModificationException.
      Set<String> obsoleteSensors = new HashSet<String>();
      
      for(String sensor : map_.keySet())
        if(!sensors.contains(sensor))
          obsoleteSensors.add(sensor);
      remove(obsoleteSensors);
    }
  }

  public String toString()
  {
    String s = "";
    boolean first = true;
    
    for(String sensor: map_.keySet())
    {
      BitSet fragments = map_.get(sensor);
            
      if(first == false)
        s += ",";
      else
        first = false;
      
      s+= sensor + "[";
      // length() is the highest set bit plus one. So {1,3} prints "0101", trailing zeros are not
      // shown, and an empty set prints "[]".
      for(int i=0; i < fragments.length(); i++)
        if(fragments.get(i) == true)
          s+= "1";
        else
          s+= "0";
      s+= "]";
    }
    
    return s;
  }

  /**
   * Runs clone, add, remove and retainAll on two sample catalogs and prints each result.
   */
  public static void main(String[] args)
  {
    Catalog c1 = DataFormatting.splitToCatalog("b1[01010101],b2[1010101]", ",");
    Catalog c2 = DataFormatting.splitToCatalog("b3[1111111],b2[1111]", ",");
    Catalog c3;
    
    System.out.println("c1\t\t\t= "+c1);
    System.out.println("c2\t\t\t= "+c2);
    c3 = (Catalog)(c1.clone());
    System.out.println("c3\t\t\t= "+c3);
    c3.add(c2);
    System.out.println("c3.add(c2)\t\t= "+c3);
    c3.remove(c1);
    System.out.println("c3.remove(c1)\t\t= "+c3);
    c3.retainAll(c1.keySet());
    System.out.println("c3.retainAll(c1)\t= "+c3);    
  }
}
