/*
 * Exchanges log files between hosts over the publish/subscribe service. The constructor subscribes
 * this processor to logging messages addressed to the local host, and sendRequest publishes a
 * request carrying a file-name pattern to another host. When a request arrives, processRequest
 * publishes each matching file from the local log directory back to the requester. When a reply
 * arrives, processReply saves its content into that directory under the file name it carries.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;

import java.io.File;
import java.util.Date;

// =====================================================================
// LogManagement
// =====================================================================

public class LogManagement implements Processor<Descriptor>{

  private Dodwan dodwan_;
  private File path_;
  
  public LogManagement(Dodwan dodwan, File path){
    dodwan_ = dodwan;
    path_ = path;
    if (!path_.exists()){
      path_.mkdirs();
    }
    Descriptor discr = new Descriptor();
    // This one value covers both request and reply types; process then dispatches on the exact
    // type string.
    discr.setAttribute("_stype", "logging/.*");
    discr.setDestination(SystemEnvironment.host+"|ANY");
    dodwan_.pubSubService.addSubscription("log_mgt", 
        discr, 
        this);
  }
  
  public void sendRequest(String host, String pattern, long delay){
    Descriptor discr = new Descriptor();
    discr.setSource(SystemEnvironment.host);
    discr.setDestination(host);
    discr.setAttribute("_stype", "logging/request");
    discr.setAttribute("_fpattern", pattern);
    // The delay becomes the request's lifetime; the receiving host reads it back as a deadline and
    // puts that deadline on every reply.
    discr.setLifetime(delay);
                    
    try{
      // The receiver needs only the attributes, so the payload is a single byte. A publish failure
      // is printed, and the request is still logged as sent.
      dodwan_.pubSubService.publish(discr,new byte[1]);
    }catch(Exception e){
      System.out.println(e);
    }
    Logger.log("log_mgt","> dst="+host+",pattern="+pattern);
  }

  @Override
  public void process(Descriptor discr){
  	if (discr==null){return;}
  	String type = discr.getAttribute("_stype");
  	if (type==null || !type.startsWith("logging/")){
      return;
    }
    if (type.equals("logging/reply")){
      processReply(discr);
    }
    else if (type.equals("logging/request")){
      processRequest(discr);
    }
  }

  public void processReply(Descriptor discr){ 
    String id = discr.getDocumentId();
    String fname = discr.getAttribute("_fname");
    String src = discr.getSource();
    File dst = new File(path_,fname);
    // Rejects any name that, once resolved, lands outside the log directory, for example one
    // containing .. segments, so a reply can only write inside it.
    if (!isInLogDirectory(dst)){
      System.out.println("LogManagement.processReply(): ignoring file name "+fname);
      return;
    }
    
    try{
      dodwan_.pubSubService.getAsFile(id,dst);
    }catch(Exception e){
      System.out.println(e);
    }
    Logger.log("log_mgt","< src="+src+",file="+fname);
  }

  private boolean isInLogDirectory(File file){
    try{
      String base = path_.getCanonicalPath();
      // The trailing separator stops a sibling directory such as logs2 from passing as inside
      // logs; any failure to resolve a path counts as outside.
      if (!base.endsWith(File.separator)){
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    }catch(Exception e){
      return false;
    }
  }
  
  public void processRequest(Descriptor discr){
    String src = discr.getSource();
    // Requests with no source, or from this same host, are ignored, so a host never answers
    // itself.
    if (src==null || src.equals(SystemEnvironment.host)){
      return;
    }
    String pattern = discr.getAttribute("_fpattern");
    Date deadline = discr.getDeadline();
    
    Logger.log("log_mgt","< src="+src+",pattern="+pattern);
    
    File[] list = path_.listFiles();
    for (File file : list){
      String fname = file.getName();
      // The pattern must match the whole file name, not part of it: with log.* as the pattern,
      // log1 matches but app.log does not.
      if (java.util.regex.Pattern.matches(pattern,fname)){
        try{
          Logger.log("log_mgt","> dst="+src+",file="+fname);
          
          Descriptor dsc = new Descriptor();
          dsc.setSource(SystemEnvironment.host);
          dsc.setDestination(src);
          dsc.setAttribute("_stype","logging/reply");
          dsc.setAttribute("_fname",fname);
          // Each reply carries the request's deadline, so all replies to one request share its
          // time limit.
          dsc.setDeadline(deadline);
          
          dodwan_.pubSubService.publish(dsc, file);
        }catch(Exception e){
          System.out.println(e);
        }
      }
    }
  }

}
