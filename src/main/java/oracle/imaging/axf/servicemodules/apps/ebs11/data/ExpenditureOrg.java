/*
 * An expenditure organization (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Two nullable properties, with no equals or hashCode. Two organizations with the same id are
 * unequal, and a HashSet keeps both.
 */
public class ExpenditureOrg implements Serializable
{
  private BigDecimal p_expenditureorg_id;
  private String p_expenditureorg_name;

  public BigDecimal getP_expenditureorg_id()
  {
    return p_expenditureorg_id;
  }

  /**
   * Stored as given, with no check; null clears it.
   */
  public void setP_expenditureorg_id(BigDecimal p_expenditureorg_id)
  {
    this.p_expenditureorg_id = p_expenditureorg_id;
  }

  public String getP_expenditureorg_name()
  {
    return p_expenditureorg_name;
  }

  public void setP_expenditureorg_name(String p_expenditureorg_name)
  {
    this.p_expenditureorg_name = p_expenditureorg_name;
  }
}
