package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * Static console helpers. One method wraps System.exit, and two print messages naming the option
 * carried by the argument exceptions. The readLine variants read one line from standard input,
 * from a given reader, or the first line of a named file. On any failure they print a message and
 * end the JVM with status 1.
 */
public class Command
{
  public static void exit(int code)
  {
    System.exit(code);
  }
  
  public static void missingArgument(ArgumentNotFoundException e)
  {
    System.out.println("\nArgument '"+e.argument+"' is missing...");
  }
  
  public static void parsingException(ArgumentParsingException e)
  {
    System.out.println("\nCould not parse argument for option '"+e.argument+"'");
  }
  
  public static String readLine()
  {
    BufferedReader kbd_br = null;

    try { kbd_br = new BufferedReader(new InputStreamReader(System.in)); }
    catch(Exception e)
    {
      System.out.println("Command.readLine() failed");
      System.exit(1);
    }
    return readLine(kbd_br);
  }
  
  public static String readLine(BufferedReader br)
  {
    String r = null;
    
    // Returns null when the reader is at end of stream.
    try { r = br.readLine(); }
    catch(Exception e)
    {
      System.out.println("Command.readLine(BufferReader reader) failed");
      System.exit(1);
    }
    return r;
  }
  
  public static String readLine(String fname)
  {
    BufferedReader br = null;

    // Only the first line of the file is returned, or null if the file is empty.
    try { br = new BufferedReader(new FileReader(fname)); }
    catch(Exception e)
    {
      System.out.println("Command.readLine(String fname) failed");
      System.exit(1);
    }
    return readLine(br);
  }
}
