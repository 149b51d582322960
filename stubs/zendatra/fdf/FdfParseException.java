/* Stand-in of the host server core: a forms data file that does not parse. */
package zendatra.fdf;

public class FdfParseException extends Exception
{
  public FdfParseException(String msg)
  {
    super(msg);
  }
}
