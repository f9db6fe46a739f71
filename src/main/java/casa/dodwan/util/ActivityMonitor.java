/*
 * Logs to a tab-separated file the spans when this thread kept getting scheduled and the gaps when
 * it did not. run wakes every period milliseconds. A wake-up more than four periods after the
 * previous one counts as an off gap: it closes the current record and starts a new one at the
 * resume time. run writes through the stream the constructor opened in append mode, so it depends
 * on that open having worked.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ActivityMonitor extends Thread
{
  // --- Static Variables ---------------------------------------------------
  static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

  // --- Private Instance Variables -----------------------------------------
  private PrintStream ps_ = null;
  private long period_;
  
  // --- Constructors -------------------------------------------------------
  
  public ActivityMonitor(long period, File dataFile) throws Exception
  {
    period_ = period;
    // The period is both the sleep time and the unit of the gap threshold, so zero or a negative
    // value is refused.
    if (period <= 0)
      throw new Exception("Invalid activity period");
    
    try
    {
      // A null parent means a bare file name in the working directory, so there is nothing to
      // create.
      File dir = dataFile.getParentFile();
      if (dir != null)
        dir.mkdirs();
      ps_ = new PrintStream(new FileOutputStream(dataFile, true));
    }
    catch(Exception e)
    {
      System.out.println("ActivityMonitor("+dataFile.getAbsolutePath()+"): failed to open file");
    }
  }
  
  // --- Public Methods -----------------------------------------------------

  public void run()
  {
    long    previousTime = System.currentTimeMillis();
    long    currentTime;
    long    lastChangeTime;

    ps_.println("\n# On\t\tOff\t\tOn-Off (ms)\tOff-On (ms)");
    ps_.print(dateFormat.format(previousTime)+"\t");
    lastChangeTime = previousTime;

    while(true)
    {
      currentTime = System.currentTimeMillis();
      // If the difference between the current timestamp and the previous one is greater than 4 times the period...
      if(currentTime-previousTime > 4*period_)
      {
        // Completes the open record with when the on span ended, how long it lasted and how long
        // the gap was. With a period of 1000 ms, a 10000 ms gap exceeds 4000 and logs 10000 as the
        // off time.
        ps_.println(dateFormat.format(previousTime)+"\t"+
            (previousTime-lastChangeTime)+"\t\t"+
            (currentTime-previousTime));
        ps_.print(dateFormat.format(currentTime)+"\t");
        lastChangeTime = currentTime;
      }
      
      try { sleep(period_); } catch(Exception e) {}
      // currentTime was taken before the sleep, so the next gap measures one sleep plus the loop's
      // own run time.
      previousTime = currentTime;
    }
  }
}
