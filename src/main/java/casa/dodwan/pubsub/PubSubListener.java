/*
 * Callbacks for local publications and for messages handed to a subscription's processor.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

public interface PubSubListener
{
  public void publish(Descriptor _msg);
  
  public void newMessageReceived(Descriptor _msg, Processor<Descriptor> _proc);
}
