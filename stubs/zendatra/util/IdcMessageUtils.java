/* Stand-in of the host server core: makes messages from a key and its arguments. */
package zendatra.util;

public class IdcMessageUtils
{
  public static IdcMessage lc(String key, Object... args)
  {
    return new IdcMessage(key, args);
  }

  /** The message of the key, followed by the throwable's message. */
  public static IdcMessage lc(Throwable t, String key, Object... args)
  {
    return new IdcMessage(t, key, args);
  }

  public static IdcMessage lc(Throwable t)
  {
    return new IdcMessage(t);
  }

  /** The message of the key, after the prior message. */
  public static IdcMessage lc(IdcMessage prior, String key, Object... args)
  {
    IdcMessage msg = new IdcMessage(key, args);
    msg.m_prior = prior;
    return msg;
  }

  /** The messages need no set-up here. */
  public static void init(zendatra.common.IdcDateFormat format, zendatra.common.IdcStringBuilderFactory factory, Object obj)
  {
  }
}
