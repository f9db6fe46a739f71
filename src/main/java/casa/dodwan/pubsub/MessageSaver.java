/*
 * Writes each matched message payload to a file in a fixed directory, named after the sender
 * attribute and either the carried file name or the document id.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

import java.io.File;

public class MessageSaver implements Processor<Descriptor>
{
  private File dir_;
  
  private PubSubService pubsub_;
  
  public MessageSaver(File _dir, PubSubService _pubsub)
  {
    dir_ = _dir;
    
    pubsub_ = _pubsub;
  }
  
  public void process(Descriptor _msg) throws Exception
  {
    String uid = _msg.getDocumentId();
    
    String src = _msg.getAttribute("src");
    String filename = _msg.getAttribute("file");
    
    System.out.println("Saving msg "+uid+" in "+dir_);
    
    String name;
    if(filename == null)
    {
      // A missing src attribute yields a name beginning with null_.
      name = src+"_"+uid;
      System.out.println("This message does not contain a file. Saving in "+name);
    }
    else
    {
      name = src+"_"+filename;
      System.out.println("This message contains a file named "+filename+", saving in "+name);
    }
    
    try
    {
      // the name comes from the sender; keep the file inside dir_
      File file = new File(dir_, name.replace('/', '_').replace(File.separatorChar, '_'));
      // With src n1 and file a/b.txt the payload lands in n1_a_b.txt inside dir_; a failure is
      // printed, not thrown.
      pubsub_.getAsFile(uid,file);
    }
    catch(Exception _e) {System.out.println("Failed to write "+name);}
  }
 
  public String toString()
  {
    return "MessageSaver(dir="+dir_+")";
  }
}
