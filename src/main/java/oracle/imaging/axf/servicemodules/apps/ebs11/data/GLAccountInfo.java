/*
 * A general ledger account (code combination), with its short alias; a validation answers it with its error message, if any (the business suite's payables data the coding page works on).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class GLAccountInfo implements Serializable
{
  private BigDecimal p_dist_code_combination_id;
  private String p_dist_code_concatenated;
  private String p_short_alias;
  private String p_short_alias_description;
  private String validationErrorMessage;

  public BigDecimal getP_dist_code_combination_id()
  {
    return p_dist_code_combination_id;
  }

  public void setP_dist_code_combination_id(BigDecimal p_dist_code_combination_id)
  {
    this.p_dist_code_combination_id = p_dist_code_combination_id;
  }

  public String getP_dist_code_concatenated()
  {
    return p_dist_code_concatenated;
  }

  public void setP_dist_code_concatenated(String p_dist_code_concatenated)
  {
    this.p_dist_code_concatenated = p_dist_code_concatenated;
  }

  public String getP_short_alias()
  {
    return p_short_alias;
  }

  public void setP_short_alias(String p_short_alias)
  {
    this.p_short_alias = p_short_alias;
  }

  public String getP_short_alias_description()
  {
    return p_short_alias_description;
  }

  public void setP_short_alias_description(String p_short_alias_description)
  {
    this.p_short_alias_description = p_short_alias_description;
  }

  public String getValidationErrorMessage()
  {
    return validationErrorMessage;
  }

  public void setValidationErrorMessage(String validationErrorMessage)
  {
    this.validationErrorMessage = validationErrorMessage;
  }

  /** Whether the validation found the account (or segment) valid. */
  public boolean isValid()
  {
    return validationErrorMessage == null;
  }
}
