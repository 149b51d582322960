/*
 * A project (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Three nullable properties with no equals or hashCode, so lists and sets match projects by
 * identity, not by id.
 */
public class ProjectInfo implements Serializable
{
  /**
   * Because the id is a BigDecimal, 5 and 5.0 are unequal under equals; compare ids with
   * compareTo.
   */
  private BigDecimal p_project_id;
  private String p_project_number;
  private String p_project_name;

  public BigDecimal getP_project_id()
  {
    return p_project_id;
  }

  public void setP_project_id(BigDecimal p_project_id)
  {
    this.p_project_id = p_project_id;
  }

  public String getP_project_number()
  {
    return p_project_number;
  }

  public void setP_project_number(String p_project_number)
  {
    this.p_project_number = p_project_number;
  }

  public String getP_project_name()
  {
    return p_project_name;
  }

  public void setP_project_name(String p_project_name)
  {
    this.p_project_name = p_project_name;
  }
}
