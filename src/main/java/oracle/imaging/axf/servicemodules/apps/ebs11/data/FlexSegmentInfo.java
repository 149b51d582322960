/*
 * A segment of the accounting flexfield: its name, the column it fills, its value set and the set's validation type (D for a set whose values depend on another segment's) (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class FlexSegmentInfo implements Serializable
{
  private String p_segment_name;
  private String p_application_column_name;
  private BigDecimal p_flex_value_set_id;
  private String p_validation_type;

  public String getP_segment_name()
  {
    return p_segment_name;
  }

  public void setP_segment_name(String p_segment_name)
  {
    this.p_segment_name = p_segment_name;
  }

  public String getP_application_column_name()
  {
    return p_application_column_name;
  }

  public void setP_application_column_name(String p_application_column_name)
  {
    this.p_application_column_name = p_application_column_name;
  }

  public BigDecimal getP_flex_value_set_id()
  {
    return p_flex_value_set_id;
  }

  public void setP_flex_value_set_id(BigDecimal p_flex_value_set_id)
  {
    this.p_flex_value_set_id = p_flex_value_set_id;
  }

  public String getP_validation_type()
  {
    return p_validation_type;
  }

  public void setP_validation_type(String p_validation_type)
  {
    this.p_validation_type = p_validation_type;
  }
}
