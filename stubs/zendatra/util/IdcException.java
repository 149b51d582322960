/* Stand-in of the host server core: the base of the server's errors, with their message. */
package zendatra.util;

public class IdcException extends Exception
{
  public IdcException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public IdcMessage getIdcMessage()
  {
    return new IdcMessage(getMessage());
  }

  public IdcException(String msg)
  {
    super(msg);
  }
}
