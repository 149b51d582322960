/*
 * The metadata tables of a page, by the id of their block.
 */
package oracle.imaging.axf.view.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class AxfMetadataTabsContainer
{
  private final Map<Long, AxfMetadataTab> tabMap = new LinkedHashMap<Long, AxfMetadataTab>();

  public Map<Long, AxfMetadataTab> getTabMap()
  {
    return tabMap;
  }
}
