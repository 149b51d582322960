/*
 * A row of the configuration table AXF_ENUM_ITEMS: an item of an enumerated list of values, the
 * value it stores and the label it shows.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

public class AxfEnumItems implements Serializable
{
  private final String attributeKey;
  private final String displayLabel;

  public AxfEnumItems(String attributeKey, String displayLabel)
  {
    this.attributeKey = attributeKey;
    this.displayLabel = displayLabel;
  }

  public String getAttributeKey()
  {
    return attributeKey;
  }

  public String getDisplayLabel()
  {
    return displayLabel;
  }
}
