/*
 * The metadata values a document is stored with, by name.
 */
package oracle.imaging.rendering.surfaces;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaValues
{
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  public void setMetaValue(String name, String value)
  {
    values.put(name, value);
  }
}
