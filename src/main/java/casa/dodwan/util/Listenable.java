/*
 * Keeps a set of listeners that callers and subclasses register and remove; it holds them but
 * never notifies them itself. A LinkedHashSet keeps insertion order and ignores duplicates. Each
 * method locks the instance, and verbosity traces calls prefixed with the object's own string.
 */
package casa.dodwan.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class Listenable<LISTENER>
{
   // ------------------------------------------------------------------
   // Private 
   // ------------------------------------------------------------------

   // Listeners hear in the order they were added: a later one may read what an earlier one stored
   private Set<LISTENER> listeners_ = new LinkedHashSet<LISTENER> ();

   // ------------------------------------------------------------------
   // Public
   // ------------------------------------------------------------------

   public Verbosity verbosity = new Verbosity();

   // ==================================================================
   // Listener Handling Methods
   // ==================================================================

   // ------------------------------------------------------------------
   // Setters 
   // ------------------------------------------------------------------

   public synchronized void addListener(LISTENER listener)
   {
      if (verbosity.isEnabled())
         System.out.println(this+
                            "Listenable.addListener("+listener+")");

      // Adding a listener already present does nothing, and it keeps its original place in the
      // order.
      listeners_.add(listener);
   }

   // ------------------------------------------------------------------
   // Getters
   // ------------------------------------------------------------------

   public synchronized Set<LISTENER> getListeners()
   { 
      if (verbosity.isEnabled())
         System.out.println(this+
                            "Listenable.getListeners()");

      // Returns the live set, not a copy: callers iterating it must hold this object's lock or
      // copy it first, as ListenableSink.write does, or a concurrent add or remove can throw
      // ConcurrentModificationException.
      return listeners_; 
   }

   // ------------------------------------------------------------------
   // Other Methods 
   // ------------------------------------------------------------------

   public synchronized void removeListener(LISTENER listener)
   {
      if (verbosity.isEnabled())
         System.out.println(this+
                            "Listenable.removeListener("+
                            listener+")");

      // Removing a listener that is not registered does nothing.
      listeners_.remove(listener);
   }

}
