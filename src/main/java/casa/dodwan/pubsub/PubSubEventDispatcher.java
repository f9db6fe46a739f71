/*
 * Relays each pub/sub event to every registered listener, so several listeners can be attached to
 * a service as if they were one.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Verbosity;

public class PubSubEventDispatcher   extends Listenable<PubSubListener> 
                                  implements PubSubListener
{
  /**
   * Public; when enabled, each relayed event is also printed before the listeners run.
   */
  public Verbosity verbosity;
  
  public PubSubEventDispatcher()
  {
    super();
    verbosity = new Verbosity();
  }
  
  public void publish(Descriptor _msg)
  {
    if(verbosity.isEnabled()) System.out.println("PubSubEventDispatcher.publish("+_msg+")");
    for(PubSubListener l : getListeners()) l.publish(_msg);
  }
  
  public void newMessageReceived(Descriptor _msg, Processor<Descriptor> _proc)
  {
    if(verbosity.isEnabled()) System.out.println("PubSubEventDispatcher.newMessageReceived("+_msg+", "+_proc+")");
    for(PubSubListener l : getListeners()) l.newMessageReceived(_msg,_proc);
  }
  
}
