/*
 * Implements the repository contract with a single HashMap, so every operation is a direct map
 * call plus optional verbose tracing. Nothing is persisted and nothing is synchronized, so callers
 * that share an instance across threads must lock it themselves. The map is protected so
 * subclasses can reach it directly.
 */
package casa.dodwan.util;

import java.util.Collection;
import java.util.HashMap;

// =====================================================================
// MemoryBasedRepository 
// =====================================================================

public class MemoryBasedRepository<KEY_TYPE, OBJ_TYPE> 
   implements Repository<KEY_TYPE, OBJ_TYPE>
{
   // ---------------------------------------------------------------------
   // Attributes 
   // ---------------------------------------------------------------------

   // ------------------------------------------------------------------
   // Public 
   // ------------------------------------------------------------------

   public Verbosity verbosity = new Verbosity();

   // ------------------------------------------------------------------
   // Protected 
   // ------------------------------------------------------------------

   protected HashMap<KEY_TYPE, OBJ_TYPE> map_ = 
      new HashMap<KEY_TYPE, OBJ_TYPE>();

   // ==================================================================
   // Overriden Methods
   // ==================================================================

   @Override
   public void clear () 
   {
      if (verbosity.isEnabled())
         System.out.println("MemoryBasedRepository.clear()");

      map_.clear();
   }

   @Override
   public boolean contains ( KEY_TYPE key ) 
   {
      return map_.containsKey(key);
   }

   @Override
   public void delete ( KEY_TYPE key )
   {
      if (verbosity.isEnabled())
         System.out.println("MemoryBasedRepository.delete("+key+")");

      // Deleting a key that is absent does nothing.
      map_.remove(key);
   }

   @Override
   public OBJ_TYPE get ( KEY_TYPE key )
   {
      if (verbosity.isEnabled())
         System.out.println("MemoryBasedRepository.get("+key+")");

      // Returns null both for an absent key and for a key stored with a null value; contains tells
      // the two apart.
      return map_.get(key);
   }

   @Override
   public Collection<OBJ_TYPE> getElements () 
   {
      if (verbosity.isEnabled())
         System.out.println("MemoryBasedRepository.getElements()");

      // A live view: later puts and deletes show through it, and removing from it removes from the
      // repository.
      return map_.values();
   }

   @Override
   public Collection<KEY_TYPE> getKeys () 
   {
      if (verbosity.isEnabled())
         System.out.println("MemoryBasedRepository.getKeys()");

      // The key set is also a live view of the map.
      return map_.keySet();
   }

   @Override
   public int size () 
   {
      if (verbosity.isEnabled())
         System.out.println("MemoryBasedRepository.size()");

      return map_.size();
   }

   @Override
   public void put ( KEY_TYPE key, OBJ_TYPE elem ) 
   {
      if (verbosity.isEnabled())
         System.out.println("MemoryBasedRepository.put("+key+")");

      // An existing key is overwritten in place, so size does not grow.
      map_.put(key, elem);
   }

}
