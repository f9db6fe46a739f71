/*
 * Connects applications to the message cache: publications are split by MessageSAR into the cache,
 * and complete messages reported back by the cache are handed to the subscription receivers
 * through one dispatcher. Each subscription is held by key in map_ and as a sink of receivers_,
 * and its pattern is added to the gossiping service's local profile; add and remove keep all three
 * in step. An optional reception history makes each message id delivered once. The service starts
 * suspended, so publish and delivery do nothing until resume is called on an enabled service.
 */
package casa.dodwan.pubsub;

import casa.dodwan.cache.CacheListener;
import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.gossip.GossipingService;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PubSubService extends Service implements CacheListener
{
  private Console console_ = null;
  /**
   * Fan-out target for messageComplete; holds the same receivers as the values of map_.
   */
  private Dispatcher<Descriptor> receivers_ = new Dispatcher<Descriptor>();
  private Map<String,MessageReceiver> map_ = new HashMap<String,MessageReceiver>();
  
  private PubSubEventDispatcher eventDispatcher_ = new PubSubEventDispatcher();
  
  private GossipingService gossipingService_;
  private CacheService cacheService_;
  
  /**
   * Null when no history directory was given, which turns off duplicate suppression.
   */
  private ReceptionHistory history_ = null;
  
  public PubSubService(CacheService _cs, GossipingService _gs, File _history_root) throws Exception
  {
    // Calls the base suspend directly, skipping this class's isEnabled check.
    super.suspend();
    gossipingService_ = _gs;
    cacheService_ = _cs;
    cacheService_.cache.addListener(this);
    
    if(_history_root != null)
    {
      if(!_history_root.exists()) _history_root.mkdirs();
      history_ = new ReceptionHistory(new File(_history_root,"history"));
    }
  }
  
  public void addListener(PubSubListener _l) { eventDispatcher_.addListener(_l); }
  
  public void removeListener(PubSubListener _l) { eventDispatcher_.removeListener(_l); }
  
  /**
   * A key already in use is reported and ignored, leaving the first subscription untouched.
   * Exceptions are printed, not thrown; if the profile update fails nothing is registered.
   */
  public void addSubscription(String _id, Descriptor _pattern, Processor<Descriptor> _proc)
  {
    if(map_.containsKey(_id))
    {
      System.out.println("The key "+_id+", is already registered.");
      return;
    }
    
    if(verbosity.isEnabled()) System.out.println("PubSubService.addSubscription("+_id+", "+_pattern+", "+_proc+")");
    
    try
    {
      gossipingService_.addToLocalProfile(_pattern);
      
      MessageReceiver r = new MessageReceiver(_pattern,_proc);
      
      map_.put(_id,r);
      receivers_.addSink(r);
      
      // Probe the cache and dispatch resulting messages
      for(String uid : cacheService_.cache.getKeys(_pattern))
      {
        Descriptor msg = cacheService_.cache.getDescriptor(uid);
        if(msg != null)
        {
          if(history_ == null || !history_.contains(uid))
          {
            if(cacheService_.cache.isComplete(uid)) r.write(msg);
          }
        }
      }
    }
    catch(Exception _e) { System.out.println(_e); }
    
  }
  
  public void clear() 
  {
    // Keys are copied first because removeSubscription deletes from map_, which would break
    // iteration over its live key set.
    Set<String> tmp_set = new HashSet<String>();
    tmp_set.addAll(map_.keySet());
    for(String key : tmp_set) removeSubscription(key);
  }
  
  /**
   * An unknown key is ignored.
   */
  public void removeSubscription(String _key)
  {
    if(verbosity.isEnabled()) System.out.println("PubSubService.removeSubscription("+_key+")");
    
    MessageReceiver r = map_.get(_key);
    if(r != null)
    {
      Descriptor pattern = r.getPattern();
      gossipingService_.removeFromLocalProfile(pattern);
      receivers_.removeSink(r);
      map_.remove(_key);
    }
  }
  
  public void publish(Descriptor _msg, byte[] _payload) throws Exception
  {
    if(verbosity.isEnabled()) System.out.println("PubSubService.publish()");
    // While suspended a publication is dropped silently apart from the verbose trace.
    if(isSuspended()) 
    { 
      if(verbosity.isEnabled()) System.out.println("  This service is suspended. Aborting..."); 
      return;
    }
    
    if(_payload == null) _payload = new byte[0];
    
    int max_payload_size = DodwanEnvironment.getInstance().max_payload_size;
    // A limit of zero or less means no limit.
    if(max_payload_size > 0 && _payload.length > max_payload_size)
    {
      System.out.println("PubSubService.publish(msg): discarding message because its payload is too long ("+
                         _payload.length+" > max="+max_payload_size+")");
      return;
    }
    
    // A lifetime of -1 means none; otherwise an absent deadline becomes now plus the lifetime, so
    // 60000 ms published at time T expires at T+60000, and _ltime is dropped even when a deadline
    // was already set.
    long l = _msg.getLifetime();
    if(l != -1)
    {
      if(_msg.getDeadline() == null)
      {
        _msg.setDeadline(new Date(l+System.currentTimeMillis()));
      }
      _msg.removeAttribute("_ltime");
    }
    
    Logger.log("pubsub","> publish(id="+_msg.getDocumentId()+")");
    
    try 
    { 
      MessageSAR.publish(_msg,_payload,DodwanEnvironment.getInstance().fragmentation_threshold,cacheService_.cache);
      // Listeners hear of the publication only after the cache accepted it; a failure in either is
      // printed and not rethrown.
      eventDispatcher_.publish(_msg);
    }
    catch(Exception _e) {_e.printStackTrace();}
  }
  
  /**
   * Same suspension, size, lifetime and notification rules as the byte-array publish, with the
   * file length standing for the payload size.
   */
  public void publish(Descriptor _msg, File _payload) throws Exception
  {
    if(verbosity.isEnabled()) System.out.println("PubSubService.publish()");
    if(isSuspended()) 
    { 
      if(verbosity.isEnabled()) System.out.println("  This service is suspended. Aborting..."); 
      return;
    }
    
    if(!_payload.exists())
    {
      System.out.println("PubSubService.publish(desc, file): file does not exist");
      return;
    }  
    int content_length = (int) _payload.length();
    int max_payload_size = DodwanEnvironment.getInstance().max_payload_size;
    if(max_payload_size > 0 && content_length > max_payload_size)
    {
      System.out.println("PubSubService.publish(msg): discarding message because its payload is too long ("+
                         content_length+" > max="+max_payload_size+")");
      return;
    }
    
    long l = _msg.getLifetime();
    if(l != -1)
    {
      if(_msg.getDeadline() == null)
      {
        _msg.setDeadline(new Date(l+System.currentTimeMillis()));
      }
      _msg.removeAttribute("_ltime");
    }
    
    Logger.log("pubsub","> publish(id="+_msg.getDocumentId()+")");
    
    try 
    { 
      MessageSAR.publish(_msg,_payload,DodwanEnvironment.getInstance().fragmentation_threshold,cacheService_.cache);
      eventDispatcher_.publish(_msg);
    }
    catch(Exception _e) {_e.printStackTrace();}
  }

  public Console console()
  {
    // Created on first use and reused afterwards.
    if(console_ == null) console_ = new PubSubServiceConsole(this);
    return console_;
  }
  
  /**
   * Returns the map's live key view, so it reflects later additions and removals.
   */
  public Set<String> getKeys() { return map_.keySet(); }
  
  /**
   * Collects the keys whose subscription pattern matches the given message.
   */
  public Set<String> getKeys(Descriptor _msg)
  {
    Set<String> matches = new HashSet<String>();
    for(String k : map_.keySet())
    {
      MessageReceiver r = getReceiver(k);
      Descriptor d = r.getPattern();
      if(d.matches(_msg)) matches.add(k);
    }
    return matches;
  }
  
  public MessageReceiver getReceiver(String _key) { return map_.get(_key); }
  
  public Collection<MessageReceiver> getReceivers() { return map_.values(); }
  
  public Collection<MessageReceiver> getReceivers(Descriptor _msg)
  {
    Set<MessageReceiver> receivers = new HashSet<MessageReceiver>();
    for(MessageReceiver r : map_.values())
    {
      Descriptor d = r.getPattern(); 
      if(d.matches(_msg)) receivers.add(r);
    }
    return receivers;
  }

  /**
   * Only logs a warning; the callers attempt retrieval anyway.
   */
  private void checkPayloadAvailability(String _id)
  {
    Descriptor m = cacheService_.cache.getDescriptor(_id);
    if(m == null)
    {
      Logger.log("pubsub","warning: unknown mid=" + _id);
    } 
    else 
    {
      if(m.getNbFragments() <= 0)
      {
        Logger.log("pubsub","warning: fragments unavailable for mid=" + _id);  
      }
    }
  }
  
  public byte[] getAsBytes(String _id) throws Exception 
  { 
    checkPayloadAvailability(_id);
    return MessageSAR.getAsBytes(_id,cacheService_.cache);
  }
  
  public void getAsFile(String _id, File _f) throws Exception
  {
    checkPayloadAvailability(_id);
    MessageSAR.getAsFile(_id,_f,cacheService_.cache);
  }

  /**
   * Cache failures are logged, not thrown.
   */
  public void cancelMessage(String _id)
  {
    Logger.log("pubsub","cancel(id="+_id+")");
    try { cacheService_.cache.cancel(_id); }
    catch(Exception _e) { Logger.log("pubsub","cancel(" + _id + ") failed"); }
  }

  /**
   * Cache callback left empty; among the cache events handled here only messageComplete acts.
   */
  public void addDescriptor(Descriptor _msg) {}
  
  public void addPayload(String _uid, int _fidx ) {/*NOP*/}

  /**
   * Called when the cache holds a whole message. While suspended the message is dropped, not
   * queued; one already in the history is skipped; otherwise it is recorded in the history before
   * being handed to the receivers_ dispatcher, so a second completion of the same id is ignored.
   */
  public void messageComplete(Descriptor _msg)
  {
    String id = _msg.getDocumentId();
    if(verbosity.isEnabled()) System.out.println("PubSubService.messageComplete('"+id+"')");
    if(isSuspended()) 
    { 
      if(verbosity.isEnabled()) System.out.println("  This service is suspended. Aborting..."); 
    }
    else if(history_ != null && history_.contains(id))
    {
      if(verbosity.isEnabled()) System.out.println("PubSubService.messageComplete(): ignoring document "+id+" that has already been received in the past");
    }
    else
    {
      Logger.log("pubsub","< message(id=" + id + ")");

      if(history_ != null) history_.newMessageReceived(_msg);
      receivers_.write(_msg);
    }
  }

  /**
   * Only an enabled service can resume; otherwise nothing changes.
   */
  public void resume()
  {
    if(verbosity.isEnabled()) System.out.println("PubSubService.resume()");
    if(isEnabled()) super.resume();
    else if(verbosity.isEnabled())System.out.println("  Failure: this service is disabled"); 
  }
  
  /**
   * Level 0 disables the trace and any other value, negative included, enables it.
   */
  public void setVerbosity(int _level)
  {
    switch(_level)
    {
      case 0:
        verbosity.disable();
        break;
      default:
        verbosity.enable();
    }
     System.out.println("PubSubService.setVerbosity("+_level+")");
  }
  
  public void suspend()
  {
    if(verbosity.isEnabled())System.out.println("PubSubService.suspend()");
    if(isEnabled()) super.suspend();
    else if(verbosity.isEnabled()) System.out.println("  Failure: this service is disabled");
  }
  
  public void cancel(String _id) {}
  
  public void remove(String _msgid) {}
  
  public void update(Descriptor _msg) {}
  
  /**
   * nbProcessors is the number of subscriptions.
   */
  public String toString()
  { 
    return "PubSubService\n"+ 
           " nbProcessors: " + map_.size() + "\n" + 
           " isEnabled;"+ isEnabled() + "\n" +
           " isSuspended: " + isSuspended();
  }
}
