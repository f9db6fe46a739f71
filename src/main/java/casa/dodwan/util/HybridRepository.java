/*
 * Keeps repository entries both on disk, through FileBasedRepository, and in an in-memory map that
 * answers all reads. put, clear and delete change the superclass first and then the map. contains,
 * get, getElements, getKeys and size look only at the map, so an entry on disk is not visible
 * until it is put or loaded. load fills the map alone, without writing to disk.
 */
package casa.dodwan.util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

// =====================================================================
// HybridRepository 
// =====================================================================

public class HybridRepository<OBJ_TYPE> extends FileBasedRepository<OBJ_TYPE>
{
   // ------------------------------------------------------------------
   // Public 
   // ------------------------------------------------------------------

   public Verbosity verbosity = new Verbosity();

   // ------------------------------------------------------------------
   // Protected
   // ------------------------------------------------------------------

   protected HashMap<String, OBJ_TYPE> map_ = 
      new HashMap<String, OBJ_TYPE>();

   // ==================================================================
   // Constructor
   // ==================================================================

   public HybridRepository ( File directory, Bufferizer<OBJ_TYPE> b )
   {
      super(directory, b);
   }

   // ==================================================================
   // Specific Methods
   // ==================================================================

   private void initialize()
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.initialize()");

      // super is needed here because this class overrides getKeys and get to read the map, not the
      // files, and the files are the source being loaded.
      Collection<String> keys = super.getKeys();
      Iterator<String> iter = keys.iterator();
      while (iter.hasNext()) {
         String key = iter.next();
         if (verbosity.isEnabled())
            System.out.println("  Loading "+key+" from filesystem");
         OBJ_TYPE value = super.get(key);
         map_.put(key, value);
      }
   }

   // ==================================================================
   // Overriden Methods
   // ==================================================================

   @Override
   public void clear () 
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.clear()");

      super.clear();
      map_.clear();
   }

   @Override
   public boolean contains ( String key ) 
   {
      // Answers from the map only, so a key stored on disk but never loaded reports false.
      return map_.containsKey(key);
   }

   @Override
   public void delete ( String key )
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.delete("+key+")");

      // Keys absent from the map are ignored, so a file on disk that was never loaded is not
      // deleted by this call.
      if (map_.containsKey(key)) {
         super.delete(key);
         map_.remove(key);
      }
   }

   @Override
   public OBJ_TYPE get ( String key )
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.get("+key+")");

      return map_.get(key);
   }

   @Override
   public Collection<OBJ_TYPE> getElements () 
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.getElements()");

      // Returns the map's live view: later puts and deletes show through it, and removing through
      // it changes the map but not the disk.
      return map_.values();
   }

   @Override
   public Collection<String> getKeys () 
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.getKeys()");

      // Also a live view of the map, with the same behaviour as getElements.
      return map_.keySet();
   }

   @Override
   public int size () 
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.size()");

      return map_.size();
   }

   @Override
   public void put ( String key, OBJ_TYPE value ) 
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.put("+key+")");

      // Disk first: if the superclass write throws, the map is left unchanged, so memory never
      // holds an entry that failed to be stored.
      super.put(key, value);
      map_.put(key, value);
   }

   // ------------------------------------------------------------------
   // To be used instead of "put" to avoid writing to disk 
   // ------------------------------------------------------------------

   public void load ( String key, OBJ_TYPE value )
   {
      if (verbosity.isEnabled())
         System.out.println("HybridRepository.load("+key+")");

      // Only the map changes; because the key is now in the map, a later delete will also call the
      // superclass delete for it.
      map_.put(key, value);
   }
}
