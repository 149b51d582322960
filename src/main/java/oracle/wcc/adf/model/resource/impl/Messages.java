/* The messages of a component, by the decimal text of their numbers. */
package oracle.wcc.adf.model.resource.impl;

import java.util.Map;

public abstract class Messages
{
  public abstract String getPrefix();

  protected abstract Map<String, Message> getMessagesMap();

  public Message getMessage(String key)
  {
    return getMessagesMap().get(key);
  }
}
