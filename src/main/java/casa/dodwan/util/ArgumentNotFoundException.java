/*
 * Thrown when a wanted option is absent from the argument array.
 */
package casa.dodwan.util;

public class ArgumentNotFoundException extends Exception
{
  public String argument;

  public ArgumentNotFoundException(String arg)
  {
    super(arg);
    argument = arg;
  }
}
