/*
 * Fans each datum out to every registered virtual socket. Sockets join through addSocket and leave
 * through removeSocket, and write delivers to each of them in turn. All three methods synchronize
 * on the hub, so the set cannot change during a delivery, and a slow receiver holds up
 * registration and other writes until it returns.
 */
package casa.dodwan.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// =====================================================================
// Hub 
// =====================================================================

  /**
   * This is a box that allows 1 (or more) Plugs to communicate with
   * N Sockets.
   */

public class Hub<E>
{
   // ==================================================================
   // Attributes
   // ==================================================================

   // ------------------------------------------------------------------
   // Private
   // ------------------------------------------------------------------

   private Set<VirtualSocket<E>> sockets_ = new HashSet<VirtualSocket<E>>();

   // ------------------------------------------------------------------
   // Public
   // ------------------------------------------------------------------

   public Verbosity verbosity = new Verbosity();

   // ==================================================================
   // Other Methods
   // ==================================================================

   public synchronized void addSocket ( VirtualSocket<E> vs )
   {
      if (verbosity.isEnabled())
         System.out.println("Provider.addSocket("+vs+")");

      // The set is a HashSet, so adding the same socket twice keeps one entry, and delivery order
      // is unspecified.
      sockets_.add(vs);
   }

   public synchronized void removeSocket ( VirtualSocket<E> vs )
   {
      if (verbosity.isEnabled())
         System.out.println("Provider.removeSocket("+vs+")");

      sockets_.remove(vs);
   }

   public synchronized void write ( E datum )
   { 
      if (verbosity.isEnabled())
         System.out.println("Hub.write("+datum+")");

      Iterator<VirtualSocket<E>> iter=sockets_.iterator();
      while (iter.hasNext()) {
         VirtualSocket<E> vs=iter.next();
         // A failure in one socket is printed and skipped so the remaining sockets still receive
         // the datum; write never propagates an exception from receive.
         try {
            vs.receive(datum);
         } catch (Exception e) {
            System.out.println("Hub.write(): "+e);
         }
      }
   }
}
