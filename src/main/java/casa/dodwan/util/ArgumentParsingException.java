/*
 * Thrown when an option has no value or its value cannot be converted.
 */
package casa.dodwan.util;

public class ArgumentParsingException extends Exception
{
  public String argument;

  public ArgumentParsingException(String arg)
  {
    super(arg);
    argument = arg;
  }
}
