/* Stand-in of the host server core: a message key with its arguments, localized when shown. */
package zendatra.util;

public class IdcMessage
{
  public String m_msgKey;
  /** The key, as the server's own code reads it. */
  public String m_stringKey;
  public Object[] m_args;
  public IdcMessage m_prior;
  /** A plain message text, and the throwable it tells of. */
  public String m_msgSimple;
  public Throwable m_throwable;
  /** The message as encoded text (key and arguments). */
  public String m_msgEncoded;
  /** The message's text as it is shown, when it has no key. */
  public String m_msgLocalized;

  public IdcMessage()
  {
  }

  public IdcMessage(String key, Object... args)
  {
    m_msgKey = key;
    m_stringKey = key;
    m_args = args;
  }

  /** A message that reads as the throwable's own message. */
  public IdcMessage(Throwable t)
  {
    this(t, null);
  }

  /** The message of the key, followed by the throwable's message. */
  public IdcMessage(Throwable t, String key, Object... args)
  {
    m_msgKey = key;
    m_stringKey = key;
    m_args = args;
    m_throwableMsg = (t == null) ? null : (t.getMessage() == null ? t.toString() : t.getMessage());
  }

  public String m_throwableMsg;

  /** The message in the server's encoded form: !key,arg1,arg2 ... */
  public String toString()
  {
    StringBuilder str = new StringBuilder(m_msgKey != null ? "!" + m_msgKey : m_msgLocalized != null ? "!$" + m_msgLocalized : "");
    for (int i = 0; m_args != null && i < m_args.length; i++)
    {
      str.append(',').append(m_args[i]);
    }
    if (m_throwableMsg != null)
    {
      str.append(m_throwableMsg.startsWith("!") ? m_throwableMsg : "!$" + m_throwableMsg);
    }
    return (m_prior == null) ? str.toString() : m_prior + str.toString();
  }
}
