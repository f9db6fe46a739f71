/*
 * A sink that first hands each element to every registered listener, in registration order, and
 * then passes it to an optional downstream sink. Listener registration comes from Listenable, and
 * setSink replaces the downstream sink.
 */
package casa.dodwan.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListenableSink<DOCTYPE> 
   extends Listenable<SinkListener<DOCTYPE>> 
   implements Sink<DOCTYPE>
{
   // ------------------------------------------------------------------
   // Private 
   // ------------------------------------------------------------------

   private Sink<DOCTYPE> sink_ = null;

   // ==================================================================
   // Constructor
   // ==================================================================

   public ListenableSink ( Sink<DOCTYPE> sink ) throws Exception
   {
      sink_ = sink;
   }

   // ==================================================================
   // Specific Methods
   // ==================================================================

   public void setSink ( Sink<DOCTYPE> sink )
   {
      sink_ = sink;
   }

   // ==================================================================
   // Overriden Methods
   // ==================================================================

   @Override
   public void write(DOCTYPE element) throws Exception
   {
      // A copy, so that listeners may be added or removed while the element is written
      Set<SinkListener<DOCTYPE>> listeners;
      // Locks the same monitor as Listenable's synchronized methods, so the copy is taken while no
      // add or remove is in progress.
      synchronized (this) {
         listeners = new LinkedHashSet<SinkListener<DOCTYPE>>(getListeners());
      }
      Iterator<SinkListener<DOCTYPE>> iter = listeners.iterator();
      while (iter.hasNext()) {
         SinkListener<DOCTYPE> listener = iter.next();
         // An exception from a listener stops delivery here: later listeners and the downstream
         // sink do not receive the element.
         listener.write(element);
      }

      // With a null sink, the element goes only to the listeners.
      if (sink_ != null)
         sink_.write(element);
   }
}
