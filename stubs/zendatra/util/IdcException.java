/* Stand-in of the host server core: the base of the server's errors, with their message. */
package zendatra.util;

public class IdcException extends Exception
{
  /** The error's message; m_msgEncoded holds its text as given. */
  public IdcMessage m_message = new IdcMessage();

  public IdcException(String msg, Throwable cause)
  {
    super(msg, cause);
    m_message.m_msgEncoded = msg;
  }

  public IdcMessage getIdcMessage()
  {
    return new IdcMessage(getMessage());
  }

  public IdcException(String msg)
  {
    super(msg);
    m_message.m_msgEncoded = msg;
  }
}
