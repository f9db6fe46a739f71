/*
 * Starts an external command for each matched message and writes the message payload to the
 * command's standard input.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MessagePiper implements Processor<Descriptor>
{
  
  private String cmd_;
  private PubSubService pubsub_;
  
  public MessagePiper(String _cmd, PubSubService _pubsub)
  {
    cmd_ = _cmd;
    pubsub_ = _pubsub;
  }
  
  public void process(Descriptor _msg) throws Exception
  {
    String uid = _msg.getDocumentId();
    // Read before the try block, so a failure here leaves process by exception rather than being
    // printed.
    byte[] body = pubsub_.getAsBytes(uid);
    System.out.println("Piping msg "+uid+" to "+cmd_);
    // The command is split on whitespace and each descriptor attribute is appended as one argument
    // with literal quotes: "sort -r" with src=n1 gives sort, -r and src="n1".
    List<String> cmdarray = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(cmd_);
    while(st.hasMoreTokens()) cmdarray.add(st.nextToken());
    for(String name : _msg.getNames()) cmdarray.add(name+"=\""+_msg.getAttribute(name)+"\"");
    
    try
    {
      Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[cmdarray.size()]));
      PrintStream out = new PrintStream(p.getOutputStream());
      out.write(body);
      out.flush();
      out.close();
    }
    catch(Exception _e) {System.out.println("Failed to pipe to "+cmd_);}  
  }
 
  public String toString()
  {
    return "MessagePiper(cmd="+cmd_+")";
  }
  
}
