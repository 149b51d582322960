/*
 * Stand-in of the platform's diagnostic logging: a message bundle whose messages may have an id,
 * kept as the entry KEY-ID beside the message KEY.
 */
package oracle.core.ojdl.logging;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

public abstract class MessageIdResourceBundle extends ListResourceBundle
{
  /** The message's id, or null when it has none. */
  public String getMessageId(String key)
  {
    try
    {
      return getString(key + "-ID");
    }
    catch (MissingResourceException e)
    {
      return null;
    }
  }
}
