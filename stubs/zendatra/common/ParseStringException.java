/* Stand-in of the host server core: a string that does not parse as the value asked for. */
package zendatra.common;

public class ParseStringException extends java.text.ParseException
{
  public ParseStringException(String msg, int offset)
  {
    super(msg, offset);
  }
}
