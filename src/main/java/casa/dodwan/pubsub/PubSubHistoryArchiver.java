/*
 * Appends a line for every publication and every delivery to two log files, publication.log and
 * reception.log, under a given directory.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class PubSubHistoryArchiver implements PubSubListener
{
  private PrintStream outPub_ = null;
  private PrintStream outRcv_ = null;
  
  /**
   * If opening fails, the unopened stream stays null, and every later write to it fails and prints
   * a message instead of logging.
   */
  public PubSubHistoryArchiver(File _root)
  {
    try
    {
      outPub_ = new PrintStream(new FileOutputStream(new File(_root,"publication.log")));
      outRcv_ = new PrintStream(new FileOutputStream(new File(_root,"reception.log")));
    }
    catch(Exception _e)
    {
      System.out.println("PubSubHistoryArchiverd): failed to open log files in "+_root.getAbsoluteFile());
    }
  }
  
  public void publish(Descriptor _pubmsg)
  {
    try
    {
      outPub_.println(_pubmsg);
    }
    catch(Exception _e)
    {
      System.out.println("PubSubHistoryArchiver.publish(): failed to write to file");
    }
  }
  
  public void newMessageReceived(Descriptor _msg, Processor<Descriptor> _p)
  {
    try
    {
      // The line is the descriptor, a comma, then the processor's text form.
      outRcv_.println(_msg+","+_p);
    }
    catch(Exception _e)
    {
      System.out.println("PubSubHistoryArchiver.newMessageReceived(): failed to write to file");
    }
  }
}
