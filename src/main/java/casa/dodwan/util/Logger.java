/*
 * A process-wide log that writes timestamped lines to a single print stream held in static state.
 * enable opens the stream, either standard output or a file, and records the name printed on each
 * line. disable closes the stream, and log writes nothing while no stream is open. clear and
 * upload act on a directory of log files, deleting each file or sending each one with
 * FileTransfer.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;

// =====================================================================
// Logger
// =====================================================================

public class Logger
{
   // ==================================================================
   // Attributes
   // ==================================================================

   // ------------------------------------------------------------------
   // Private
   // ------------------------------------------------------------------

   private static PrintStream ps_ = null;
   private static Logger      logger_ = null;
   private static String      name_ = null;

   // ==================================================================
   // Other Methods
   // ==================================================================

    public static void clear ( File path )
    {
        if (path==null || !path.isDirectory()){
            return;
        }
        // Closes the current stream first, so an open log file is released before the files in the
        // directory are deleted.
        if (ps_!=null){
            disable();
        }
        try{
            File[] list = path.listFiles();
            // Each delete result is ignored, so the method gives no sign if some files remain;
            // non-empty subdirectories stay in place.
            for (File file:list){
                file.delete();
            }
        }catch(Exception e){}
    }


   public static void upload ( File path, InetSocketAddress dst )
   {
      if (path==null || !path.isDirectory()){
         return;
      }
      try{
         File[] list = path.listFiles();
         for (File file:list){
            // An exception on any file stops the upload there: the remaining files are not sent,
            // and the failure is swallowed.
            FileTransfer.sendFile(file, dst);
         }
      }catch(Exception e){}
    }

   public static void enable ( File file, boolean append, String name )
   {
      // Re-enabling closes any previous stream before opening the new one.
      if (ps_!=null){ disable(); }
      name_ = name;
      // A null file sends log lines to standard output.
      if (file == null) {
         ps_ = System.out;
      } else {
         try {
             File parent = file.getParentFile();
             // Missing parent directories are created, so a log path in a new directory can still
             // be opened.
             if (parent!=null){ parent.mkdirs(); }
            ps_ = new PrintStream(new FileOutputStream(file, append));
         } catch (Exception e) {
            System.out.println(              "Logger("+file.getAbsolutePath()+
                                             ", "+
                                             append+")"+
                                             ": failed to open file");
            System.out.println("  Will log to stdout instead");
            // After a failed open, isEnabled reports false and log calls write nothing.
            ps_ = null;
         }
      }
   }

   public static void disable ( )
   {
      if (ps_ != null) {
         try {
            ps_.close();
         } catch (Exception e) {
         }
      }
      ps_ = null;
   }

   public static boolean isEnabled ()
   {
      return (ps_ != null);
   }

   public static void log ( String category, String message )
   {
      if (ps_ != null) {
            // Locking the stream keeps lines from concurrent callers whole, and it also serializes
            // use of the shared SimpleDateFormat, which is not thread-safe on its own.
            synchronized(ps_){
                long now = System.currentTimeMillis();
                ps_.println(
                        dateFormat.format(now)+
                        " "+
                        name_+
                        " "+
                        category+
                        ": "+
                        message
                        );
                // Flushing after every line makes each entry reach the file as soon as it is
                // logged.
                ps_.flush();
            }
      }
   }

    /**
     * Millisecond timestamps in the English locale; each line reads date, time, name, category, a
     * colon, then the message.
     */
    private final static SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                Locale.ENGLISH);
}
