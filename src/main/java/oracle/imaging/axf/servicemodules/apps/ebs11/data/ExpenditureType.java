/*
 * An expenditure type (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;

public class ExpenditureType implements Serializable
{
  private String p_expenditure_type;
  private String p_description;

  public String getP_expenditure_type()
  {
    return p_expenditure_type;
  }

  public void setP_expenditure_type(String p_expenditure_type)
  {
    this.p_expenditure_type = p_expenditure_type;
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
