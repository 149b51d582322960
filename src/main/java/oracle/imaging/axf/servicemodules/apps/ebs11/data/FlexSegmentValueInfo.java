/*
 * A value of a flexfield segment's value set (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class FlexSegmentValueInfo implements Serializable
{
  private String p_flex_value;
  private BigDecimal p_flex_value_id;
  private String p_description;

  public String getP_flex_value()
  {
    return p_flex_value;
  }

  public void setP_flex_value(String p_flex_value)
  {
    this.p_flex_value = p_flex_value;
  }

  public BigDecimal getP_flex_value_id()
  {
    return p_flex_value_id;
  }

  public void setP_flex_value_id(BigDecimal p_flex_value_id)
  {
    this.p_flex_value_id = p_flex_value_id;
  }

  public String getP_description()
  {
    return p_description;
  }

  public void setP_description(String p_description)
  {
    this.p_description = p_description;
  }
}
