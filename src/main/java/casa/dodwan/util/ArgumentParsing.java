/*
 * Static lookups of command-line options. Each lookup finds the option with searchIndex and
 * converts the element that follows it. An absent option throws ArgumentNotFoundException. An
 * option with nothing after it, or a value that cannot be converted, throws
 * ArgumentParsingException. Only the first occurrence of an option is used.
 */
package casa.dodwan.util;

public class ArgumentParsing
{
  /**
   * DataFormatting.from_hh_mm_ss converts the value, and any exception it throws is reported as
   * ArgumentParsingException for this option.
   */
  public static long search_hh_mm_ss(String arg, String[] argv) throws Exception
  {
    int i = searchIndex(arg, argv);
    if(i == -1)
      throw new ArgumentNotFoundException(arg);
    if(i == argv.length-1)
      throw new ArgumentParsingException(arg);
    try { return DataFormatting.from_hh_mm_ss(argv[i+1]); }
    catch(Exception e) { throw new ArgumentParsingException(arg); }
  }
//  ----------------------------------------------------------------------------
  public static double searchDouble(String arg, String[] argv) throws Exception
  {
    int i = searchIndex(arg, argv);
    if(i == -1)
      throw new ArgumentNotFoundException(arg);
    if(i == argv.length-1)
      throw new ArgumentParsingException(arg);
    try { return Double.parseDouble(argv[i+1]); }
    catch(Exception e) { throw new ArgumentParsingException(arg); }
  }
//  ----------------------------------------------------------------------------
  public static int searchIndex(String arg, String[] argv)
  {
    int i;
    
    // The match is exact and case-sensitive. The scan stops at the first hit, so a repeated option
    // returns its first index.
    for(i=0; i < argv.length; i++)
      if(argv[i].equals(arg))
        return i;
    return -1;
  }
//  ----------------------------------------------------------------------------
  public static int searchInt(String arg, String[] argv) throws Exception
  {
    int i = searchIndex(arg, argv);
    if(i == -1)
      throw new ArgumentNotFoundException(arg);
    if(i == argv.length-1)
      throw new ArgumentParsingException(arg);
    try { return Integer.parseInt(argv[i+1]); }
    catch(Exception e) { throw new ArgumentParsingException(arg); }
  }
//  ----------------------------------------------------------------------------
  public static long searchLong(String arg, String[] argv) throws Exception
  {
    int i = searchIndex(arg, argv);
    if(i == -1)
      throw new ArgumentNotFoundException(arg);
    if(i == argv.length-1)
      throw new ArgumentParsingException(arg);
    try { return Long.parseLong(argv[i+1]); }
    catch(Exception e) { throw new ArgumentParsingException(arg); }
  }
//  ----------------------------------------------------------------------------
  public static boolean searchBoolean(String arg, String[] argv) throws Exception
  {
    int i = searchIndex(arg, argv);
    if(i == -1)
      throw new ArgumentNotFoundException(arg);
    if(i == argv.length-1)
      throw new ArgumentParsingException(arg);
    // parseBoolean never throws: "TRUE" gives true, while "yes" or "1" give false with no error.
    try { return Boolean.parseBoolean(argv[i+1]); }
    catch(Exception e) { throw new ArgumentParsingException(arg); }
  }
//  ----------------------------------------------------------------------------
  public static String searchString(String arg, String[] argv) throws Exception
  {
    int i = searchIndex(arg, argv);
    if(i == -1)
      throw new ArgumentNotFoundException(arg);
    if(i == argv.length-1)
      throw new ArgumentParsingException(arg);
    // No check is made on the value, so for argv {"-a","-b"} the value of "-a" is "-b".
    return argv[i+1];
  }
//  ----------------------------------------------------------------------------
  public static String[] searchStringArray(String arg, String[] argv) throws Exception
  {
    int i = searchIndex(arg, argv);
    if(i == -1)
      throw new ArgumentNotFoundException(arg);
    if(i == argv.length-1)
      throw new ArgumentParsingException(arg);
    // Returns every element after the option. For argv {"-x","-f","a","b"} and "-f", i is 1 and rv
    // has 4-1-1 = 2 entries, {"a","b"}. The earlier check guarantees at least one entry.
    String[] rv = new String[argv.length-i-1];
    for(int k=0; k < rv.length; k++)
      rv[k] = argv[k+1+i];
    return rv;
  }
}
