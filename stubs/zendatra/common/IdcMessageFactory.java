/* Stand-in of the host server core: makes messages from a key and its arguments. */
package zendatra.common;

import zendatra.util.IdcMessage;

public class IdcMessageFactory
{
  /** The message of the exception: its message text as a key. */
  public static IdcMessage lc(Throwable t)
  {
    return new IdcMessage(String.valueOf(t.getMessage()), new Object[0]);
  }

  /** An empty message, its text to be given. */
  public static IdcMessage lc()
  {
    return new IdcMessage();
  }

  public static IdcMessage lc(String key, Object... args)
  {
    return new IdcMessage(key, args);
  }

  /** The factory needs no set-up here. */
  public static void init()
  {
  }

  /** The factory of the context; one serves every context here. */
  public static IdcMessageFactory getFactory(ExecutionContext cxt)
  {
    return new IdcMessageFactory();
  }

  public IdcMessage newIdcMessage(String key, Object... args)
  {
    return new IdcMessage(key, args);
  }

  /** The message of the key, after the prior message. */
  public IdcMessage newIdcMessage(IdcMessage prior, String key, Object... args)
  {
    IdcMessage msg = new IdcMessage(key, args);
    msg.m_prior = prior;
    return msg;
  }
}
