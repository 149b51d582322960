/*
 * The bundle of the rendering and viewer cache messages, keyed by name. Messages are not localized
 * here: a key reads as itself.
 */
package oracle.imaging.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class RenderingStringValues extends ResourceBundle
{
  @Override
  protected Object handleGetObject(String key)
  {
    return key;
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return Collections.emptyEnumeration();
  }
}
