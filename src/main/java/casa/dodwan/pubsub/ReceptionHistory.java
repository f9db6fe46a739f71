package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the documents already delivered, one per line in a file that is read back at start,
 * so that a document is delivered once, even across restarts.
 */
public class ReceptionHistory
{
  private Set<String> ids_ = new HashSet<String>();
  private PrintStream fout_;
  
  public ReceptionHistory(File _file) throws Exception
  {
    if(_file.exists())
    {
      BufferedReader reader = new BufferedReader(new FileReader(_file));
      // Each line is one id; an id written twice in the file is kept once in the set.
      for(String line = reader.readLine(); line != null; line = reader.readLine()) ids_.add(line);
      reader.close();
    }
    // Opened for appending only after the old ids are read, so they are kept; autoflush writes
    // each id out as soon as it is printed.
    fout_ = new PrintStream(new FileOutputStream(_file,true),true);
  }
  
  public synchronized boolean contains(String _id) { return ids_.contains(_id); }
  
  public synchronized void newMessageReceived(Descriptor _msg)
  {
    // add() is false for a known id, so each id reaches the file at most once.
    if(ids_.add(_msg.getDocumentId())) fout_.println(_msg.getDocumentId());
  }
}
