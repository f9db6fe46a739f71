/*
 * Forwards each matched message to a fixed TCP address, opening a new connection per message,
 * reading the payload back through the pub/sub service and sending descriptor and payload together
 * as one serialized bundle.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.Stream_IO;
import casa.dodwan.util.Processor;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MessageForwarder implements Processor<Descriptor>
{
  private MessageBufferizer bufferizer_ = new MessageBufferizer();
  
  private InetSocketAddress addr_;
  private PubSubService pubsub_;
  
  public MessageForwarder(InetSocketAddress _addr, PubSubService _pubsub)
  {
    addr_ = _addr;
    pubsub_ = _pubsub;
  }
  
  public void process(Descriptor _msg) throws Exception
  {
    System.out.println("Forwarding msg to "+addr_);
    // Connect or send failures are only printed, so process returns normally and the message is
    // not retried.
    try (Socket tmp_s = new Socket(addr_.getAddress(),addr_.getPort()))
    {
      OutputStream out = tmp_s.getOutputStream();
    
      String id = _msg.getDocumentId();
      byte[] payload = pubsub_.getAsBytes(id);
      Message msg = new Message(_msg,payload);
      Stream_IO.sendBundle(out,bufferizer_.toBuffer(msg));
      out.flush();
    
      tmp_s.close();
    
    }
    catch(Exception _e)
    {
      System.out.println("MessageForwarder: failed to send msg to "+addr_);
    }  
  }
 
  public String toString()
  {
    return "MessageForwarder(address="+addr_+")";
  }
}
