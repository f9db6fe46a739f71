package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// =====================================================================
// History
// =====================================================================

/**
 * This class stores the history of the last values recorded, together
 * with their recording times. The size of this history is given at
 * construction time. The history is maintained in a circular manner :
 * the memory space allocated for this history is statically allocated,
 * and when a new entry is to be stored, it writes over the oldest item
 * in the list.
 */

public class History<TYPE>
{
   // ==================================================================
   // Attributes 
   // ==================================================================

   // ------------------------------------------------------------------
   // Public 
   // ------------------------------------------------------------------

   public Verbosity verbosity = new Verbosity();

   // ------------------------------------------------------------------
   // Private 
   // ------------------------------------------------------------------
   
   private int size_      ;  // number of slots used by the history
   /**
    * Live entries run from tail_ (oldest) up to head_ - 1 (newest), modulo size_. head_ is the
    * next slot to write, and head_ == tail_ means empty.
    */
   private Object  [] values_;
   private long[] recordingTimes_;
   private int head_;
   private int tail_;

   // ==================================================================
   // Main
   // ==================================================================

   public static void main ( String[] args ) throws Exception
   {
      // Interactive check: lines typed are recorded until "quit", then typed lines are looked up
      // until "quit" again.
      History h = new History<String>(20);

      String s = "help";
      BufferedReader br=
         new BufferedReader(new InputStreamReader(System.in));

      while (!s.equals("quit")) {
         System.out.print("\n% ");
         s = br.readLine();
         
         h.put(s);

         System.out.print(h);
      }


      s = "";
      while (!s.equals("quit")) {
         System.out.print("\n? ");
         s = br.readLine();
         long now = System.currentTimeMillis();
         
         long t1= h.lookupFirst(s);
         long t2= h.lookupLast(s);
         System.out.print("String '"+s+"' ");
         if (t1 == -1)
            System.out.println("is not in history");
         else
            if (t1 == t2)
               System.out.println("was seen once "+
                                  (now-t1)/1000+
                                  " seconds ago");
            else 
               System.out.println("was first seen "+
                                  (now-t1)/1000+
                                  " seconds ago, and last seen "+
                                  (now-t2)/1000+
                                  " seconds ago");
      }

   }

   // ==================================================================
   // Constructor 
   // ==================================================================

   public History ( int size )
   {
      // One slot stays free, to tell a full history from an empty one
      size_ = size + 1;
      // With History(20), size_ is 21, so at most 20 entries are held at once.
      values_ = new Object[size_];
      recordingTimes_ = new long[size_];

      head_ = 0;
      tail_ = 0;
   }

   // ==================================================================
   // Other Methods
   // ==================================================================

   public synchronized long lookupFirst ( TYPE value )
   {
      // -1 means the value is absent; otherwise this is the time of its oldest recording. value
      // must not be null once the history holds entries.
      long res = -1;

      int current = tail_;
      while (current != head_ && res == -1) {
         if (value.equals(values_[current])) 
            res = recordingTimes_[current];
         current = (current+1) % size_;
      }

      if (verbosity.isEnabled())
         System.out.println("History.lookupFirst('"+value+"'): "+res);

      return res;
   }

   public synchronized long lookupLast ( TYPE value )
   {
      long res = -1;

      if (verbosity.isEnabled())
         System.out.println("History.lookupLast('"+value+"')");

      if (head_ != tail_) {
         // Start at the newest entry and walk backwards. Adding size_ before the modulo keeps the
         // index non-negative: head_ 0 with size_ 21 gives 20.
         int current = (head_+size_-1) % size_;
         // The stop index is the slot before tail_, so the oldest entry at tail_ is still checked.
         while (current != ((tail_+size_-1)%size_) && res == -1) {
            if (value.equals(values_[current])) 
               res = recordingTimes_[current];
            current = (current+size_-1) % size_;
         }
      }

      if (verbosity.isEnabled())
         System.out.println("History.lookupLast('"+value+"'): "+res);

      return res;
   }

   /**
    * Drops the newest entries recorded after date. It stops at the first entry it keeps, since put
    * stamps entries in order from tail_ to head_.
    */
   public synchronized void purgeAfter ( long date )
   {
      if (verbosity.isEnabled())
         System.out.println("History.purgeAfter('"+date+"')");
      
      // garder seulement les entrees ayant date si inferieure ou
      // egale a date

      while (tail_ != head_ && recordingTimes_[(head_+size_-1)%size_] > date) {
         // Step head_ back one slot, wrapping from 0 to size_ - 1.
         head_=(head_>0)?head_-1:size_-1;
      }
   }

   /**
    * Drops the oldest entries recorded before date. An entry stamped exactly at date is kept.
    */
   public synchronized void purgeBefore ( long date )
   {
      if (verbosity.isEnabled())
         System.out.println("History.purgeBefore('"+date+"')");
      
      // garder seulement les entrees ayant date si superieure ou
      // egale a date

      while (tail_ != head_ && recordingTimes_[tail_] < date) {
         tail_ = (tail_+1) % size_;
      }
   }

   public synchronized void put ( TYPE value )
   {
      if (verbosity.isEnabled())
         System.out.println("History.put('"+ value+"')");

      long now = System.currentTimeMillis();
      // The stamp is wall-clock milliseconds at insertion, and that is what the lookups return.
      recordingTimes_[head_] = now;
      values_[head_] = value;
      head_ = (head_+1) % size_;
      // if the queue is full then: 
      // - we replace the oldest value by the new one
      // - we "forget" the oldest value now stored at tail_
      if (head_ == tail_) {
         // efface la vieille date
         tail_ = (tail_+1) % size_;
         if (verbosity.isEnabled())
            System.out.println("History.put('"+
                               value+
                               "'): "+
                               "WARNING: a non-obsolete entry "+
                               "has been overwritten");

      }
      if (verbosity.isEnabled()) {
         System.out.println("History.put('"+ value+"') done");
         System.out.println(this);
      }
   }
   
   /**
    * Lists entries from oldest to newest with their age in whole seconds; 2500 ms ago prints 2.
    */
   private synchronized String queueToString ()
   {
      long now = System.currentTimeMillis();
      String res = "";
      int current = tail_;
      while (current != head_) {
         res += 
            "['"+values_[current]+"', "+
            (now-recordingTimes_[current])/1000+"] ";
         current = (current+1)%size_;
      }
      return res;
   }

   @Override
   public String toString ()
   {
      // size here is one more than the constructor argument, because of the spare slot.
      return 
         "History("+
         "size= "+size_+
         ", head= "+head_+
         ", tail= "+tail_+
         ", queue= "+queueToString();
   }
}
