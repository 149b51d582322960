/* Stand-in of the host server core: a resource or script that does not parse. */
package zendatra.common;

public class ParseSyntaxException extends Exception
{
  public ParseSyntaxException(String msg)
  {
    super(msg);
  }
}
