/*
 * Passes each written element on to a single sink only when the selector accepts it, and acts as
 * both a sink and a sink listener so it can sit inside a chain of sinks. The sink and selector are
 * set at construction, and the setters can swap either one later. A null selector lets every
 * element through. When verbosity is on, each decision is printed to standard output.
 */
package casa.dodwan.util;

// =====================================================================
// Filter
// =====================================================================

/**
 * This class allows to filter messages.
 * Messages that match the selector ar written to the sink.
 */

public class Filter<E> implements Sink<E>, SinkListener<E>
{
   // ==================================================================
   // Attributes 
   // ==================================================================

   // ------------------------------------------------------------------
   // Private 
   // ------------------------------------------------------------------

   private Selector<E> selector_  ;  // filter
   /**
    * The only destination for selected elements; getSink and setSink let the filter be re-pointed
    * at run time.
    */
   private Sink<E>     sink_      ;  // default destination

   // ------------------------------------------------------------------
   // Public 
   // ------------------------------------------------------------------

   public Verbosity verbosity = new Verbosity();

   // ==================================================================
   // Constructors
   // ==================================================================

   public Filter ( Sink<E> sink, Selector<E> selector )
   {
      setSink(sink);
      setSelector(selector);
   }

   // ==================================================================
   // Getters
   // ==================================================================

   public Selector<E> getSelector ()
   {
      return selector_;
   }

   public Sink<E> getSink ()
   {
      return sink_;
   }

   // ==================================================================
   // Setters
   // ==================================================================

   public void setSelector ( Selector<E> selector )
   {
      selector_ = selector;
   }

   public void setSink ( Sink<E> sink )
   {
      sink_ = sink;
   }

   // ==================================================================
   // Other methods 
   // ==================================================================

   @Override
   public void write ( E m ) throws Exception
   {
      // Starts as true so that with no selector every element passes; only a selector that has
      // been set can reject one.
      boolean selection = true;

      if (selector_ != null)
         selection = selector_.isMatchedBy(m);

      // The trace is printed after the match is computed, so it shows the decision about to be
      // applied.
      if (verbosity.isEnabled()) {
         System.out.println("Filter.write()"+
                            m+")");
         System.out.println("  Selector is matched: "+
                            selection);
      }

      // A rejected element is dropped with no other destination; a selected one requires a
      // non-null sink here.
      if (selection)
         sink_.write(m);
   }
}
