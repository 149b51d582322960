/*
 * The texts of the component's numbered messages (MessagesImpl). A message reads as its number
 * followed by its parameters.
 */
package oracle.wcc.adf.model.resource;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import oracle.wcc.adf.model.resource.impl.MessagesImpl;

public class MessageResourceBundle extends ResourceBundle
{
  @Override
  protected Object handleGetObject(String key)
  {
    if (MessagesImpl.getInstance().getMessage(key) == null)
    {
      return null;
    }
    return "Error " + key + ": {0} {1} {2} {3} {4}";
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return Collections.emptyEnumeration();
  }
}
