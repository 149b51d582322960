/*
 * A task of a project (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProjTaskInfo implements Serializable
{
  private BigDecimal p_task_id;
  private String p_task_number;

  public BigDecimal getP_task_id()
  {
    return p_task_id;
  }

  public void setP_task_id(BigDecimal p_task_id)
  {
    this.p_task_id = p_task_id;
  }

  public String getP_task_number()
  {
    return p_task_number;
  }

  public void setP_task_number(String p_task_number)
  {
    this.p_task_number = p_task_number;
  }
}
