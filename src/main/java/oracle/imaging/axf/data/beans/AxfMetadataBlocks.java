/*
 * A row of the configuration table AXF_METADATA_BLOCKS: a block of task metadata on a solution's task flow page, with its attributes.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A plain holder: displayOrder is only stored, and nothing in this class sorts blocks or their
 * attributes.
 */
public class AxfMetadataBlocks implements Serializable
{
  private Long blockId;
  private String label;
  /**
   * A Long, so it may be null when no order is set.
   */
  private Long displayOrder;
  private String metadataStyle;
  /**
   * Null until it is set. The getter returns the stored list itself, so changes through it alter
   * this block.
   */
  private List<AxfMetadataAttributes> axfMetadataAttributesList;

  public Long getBlockId()
  {
    return blockId;
  }

  public void setBlockId(Long blockId)
  {
    this.blockId = blockId;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public Long getDisplayOrder()
  {
    return displayOrder;
  }

  public void setDisplayOrder(Long displayOrder)
  {
    this.displayOrder = displayOrder;
  }

  public String getMetadataStyle()
  {
    return metadataStyle;
  }

  public void setMetadataStyle(String metadataStyle)
  {
    this.metadataStyle = metadataStyle;
  }

  public List<AxfMetadataAttributes> getAxfMetadataAttributesList()
  {
    return axfMetadataAttributesList;
  }

  public void setAxfMetadataAttributesList(List<AxfMetadataAttributes> axfMetadataAttributesList)
  {
    this.axfMetadataAttributesList = axfMetadataAttributesList;
  }
}
