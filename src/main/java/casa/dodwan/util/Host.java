/*
 * Groups per-host state as plain public fields with no locking, except busy, which is an
 * AtomicBoolean so it can be tested and set atomically from several threads.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

// =====================================================================
// Host
// =====================================================================
public class Host{

  // ==================================================================
  // Attributes
  // ==================================================================
  
  public int pid = -1;
  public String id;
  public Catalog canProvide = new Catalog();
  public Catalog duplicates = new Catalog();
  public Catalog couldUse = new Catalog();
  public String expected = null;
  public Set<Descriptor> profile = new HashSet<Descriptor>();
  public long lastAnnounce = 0L;
  public int helloCnt = 0;
  public int lastAckedPid = 0;
  public AtomicBoolean busy = new AtomicBoolean(false);
  
  public Host(String id){
    this.id = id;
    // lastAnnounce starts at the construction time rather than 0, so a fresh host reads as having
    // just announced.
    lastAnnounce = System.currentTimeMillis();
  }
  
}
