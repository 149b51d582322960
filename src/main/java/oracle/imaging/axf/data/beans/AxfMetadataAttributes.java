/*
 * A row of the configuration table AXF_METADATA_ATTRIBUTES: an attribute of a metadata block, a task attribute or an XPath attribute of the payload.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;

public class AxfMetadataAttributes implements Serializable
{
  private String attributeKey;
  private String label;
  private String dataType;
  private Long displayOrder;
  private String isXpath;

  public String getAttributeKey()
  {
    return attributeKey;
  }

  public void setAttributeKey(String attributeKey)
  {
    this.attributeKey = attributeKey;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getDataType()
  {
    return dataType;
  }

  public void setDataType(String dataType)
  {
    this.dataType = dataType;
  }

  public Long getDisplayOrder()
  {
    return displayOrder;
  }

  public void setDisplayOrder(Long displayOrder)
  {
    this.displayOrder = displayOrder;
  }

  public String getIsXpath()
  {
    return isXpath;
  }

  public void setIsXpath(String isXpath)
  {
    this.isXpath = isXpath;
  }
}
