/*
 * A distribution line of a payables invoice: its number, type, amount, accounting date, description, tax codes, account, and the project, task, expenditure type and organization it is charged to (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Every field starts null except additionalInformation, which starts as an empty map. Getters hand
 * out the held objects themselves, so changing a returned account or map changes this line too.
 */
public class DistributionInfo implements Serializable
{
  private BigDecimal p_distribution_line_number;
  private String p_line_type_lookup_code;
  private BigDecimal p_amount;
  private Timestamp p_accounting_date;
  private String p_description;
  private String p_tax_code;
  private String p_tax_rate_code;
  private String p_tax_classification_code;
  private Timestamp p_expenditure_item_date;
  private GLAccountInfo accountInfo;
  private ProjectInfo projectInfo;
  private ProjTaskInfo projectTaskInfo;
  private ExpenditureType expenditureType;
  private ExpenditureOrg expenditureOrg;
  /**
   * Raw Map, so any key and value type goes in. setAdditionalInformation can make it null, and the
   * copy constructor then keeps it null rather than empty.
   */
  private Map additionalInformation = new HashMap();

  /**
   * Leaves every field null but the empty map; the copy constructor below is the other way to
   * build a line.
   */
  public DistributionInfo()
  {
  }

  /** A copy of the line (its account, project, task, type and organization shared). */
  public DistributionInfo(DistributionInfo line)
  {
    // The scalar fields are copied by reference. BigDecimal and String are immutable, but
    // Timestamp is mutable, so changing a date object got from one line shows in the other.
    p_distribution_line_number = line.p_distribution_line_number;
    p_line_type_lookup_code = line.p_line_type_lookup_code;
    p_amount = line.p_amount;
    p_accounting_date = line.p_accounting_date;
    p_description = line.p_description;
    p_tax_code = line.p_tax_code;
    p_tax_rate_code = line.p_tax_rate_code;
    p_tax_classification_code = line.p_tax_classification_code;
    p_expenditure_item_date = line.p_expenditure_item_date;
    // The five nested objects are shared, not copied. Setting the validation error message on the
    // copy's account also changes the original's account, while replacing the account through a
    // setter affects only one line.
    accountInfo = line.accountInfo;
    projectInfo = line.projectInfo;
    projectTaskInfo = line.projectTaskInfo;
    expenditureType = line.expenditureType;
    expenditureOrg = line.expenditureOrg;
    // Only the map gets a new instance, and a shallow one. Putting or removing keys in the copy
    // leaves the original's map alone, but the values inside stay shared.
    additionalInformation = line.additionalInformation == null ? null : new HashMap(line.additionalInformation);
  }

  public BigDecimal getP_distribution_line_number()
  {
    return p_distribution_line_number;
  }

  public void setP_distribution_line_number(BigDecimal p_distribution_line_number)
  {
    this.p_distribution_line_number = p_distribution_line_number;
  }

  public String getP_line_type_lookup_code()
  {
    return p_line_type_lookup_code;
  }

  public void setP_line_type_lookup_code(String p_line_type_lookup_code)
  {
    this.p_line_type_lookup_code = p_line_type_lookup_code;
  }

  public BigDecimal getP_amount()
  {
    return p_amount;
  }

  /**
   * Nothing checks scale or sign here. Under BigDecimal.equals, 10.5 and 10.50 differ, so compare
   * amounts with compareTo.
   */
  public void setP_amount(BigDecimal p_amount)
  {
    this.p_amount = p_amount;
  }

  public Timestamp getP_accounting_date()
  {
    return p_accounting_date;
  }

  public void setP_accounting_date(Timestamp p_accounting_date)
  {
    this.p_accounting_date = p_accounting_date;
  }

  public String getP_description()
  {
    return p_description;
  }

  public void setP_description(String p_description)
  {
    this.p_description = p_description;
  }

  public String getP_tax_code()
  {
    return p_tax_code;
  }

  public void setP_tax_code(String p_tax_code)
  {
    this.p_tax_code = p_tax_code;
  }

  public String getP_tax_rate_code()
  {
    return p_tax_rate_code;
  }

  public void setP_tax_rate_code(String p_tax_rate_code)
  {
    this.p_tax_rate_code = p_tax_rate_code;
  }

  public String getP_tax_classification_code()
  {
    return p_tax_classification_code;
  }

  public void setP_tax_classification_code(String p_tax_classification_code)
  {
    this.p_tax_classification_code = p_tax_classification_code;
  }

  public Timestamp getP_expenditure_item_date()
  {
    return p_expenditure_item_date;
  }

  public void setP_expenditure_item_date(Timestamp p_expenditure_item_date)
  {
    this.p_expenditure_item_date = p_expenditure_item_date;
  }

  public GLAccountInfo getAccountInfo()
  {
    return accountInfo;
  }

  public void setAccountInfo(GLAccountInfo accountInfo)
  {
    this.accountInfo = accountInfo;
  }

  public ProjectInfo getProjectInfo()
  {
    return projectInfo;
  }

  public void setProjectInfo(ProjectInfo projectInfo)
  {
    this.projectInfo = projectInfo;
  }

  public ProjTaskInfo getProjectTaskInfo()
  {
    return projectTaskInfo;
  }

  public void setProjectTaskInfo(ProjTaskInfo projectTaskInfo)
  {
    this.projectTaskInfo = projectTaskInfo;
  }

  public ExpenditureType getExpenditureType()
  {
    return expenditureType;
  }

  public void setExpenditureType(ExpenditureType expenditureType)
  {
    this.expenditureType = expenditureType;
  }

  public ExpenditureOrg getExpenditureOrg()
  {
    return expenditureOrg;
  }

  public void setExpenditureOrg(ExpenditureOrg expenditureOrg)
  {
    this.expenditureOrg = expenditureOrg;
  }

  /**
   * Answers the live map, so a caller's put lands in this line and in nothing copied from it
   * later.
   */
  public Map getAdditionalInformation()
  {
    return additionalInformation;
  }

  /**
   * Keeps the given map itself, not a copy, so the caller's later changes show here; null is
   * accepted.
   */
  public void setAdditionalInformation(Map additionalInformation)
  {
    this.additionalInformation = additionalInformation;
  }
}
