/*
 * A row of the configuration table AXF_ENUM_TYPES: an enumerated list of values, with its items.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;
import java.util.List;

public class AxfEnumTypes implements Serializable
{
  private final List<AxfEnumItems> axfEnumItemsList;

  public AxfEnumTypes(List<AxfEnumItems> axfEnumItemsList)
  {
    this.axfEnumItemsList = axfEnumItemsList;
  }

  public List<AxfEnumItems> getAxfEnumItemsList()
  {
    return axfEnumItemsList;
  }
}
