/*
 * A short alias of a general ledger account as the coding page offers it: its code, description
 * and the account it stands for.
 */
package oracle.imaging.axf.web.coding;

import oracle.imaging.axf.servicemodules.apps.ebs11.data.GLAccountInfo;

public class AccountAlias
{
  private String codeName;
  private String description;
  private GLAccountInfo glAccountInfo;

  public String getCodeName()
  {
    return codeName;
  }

  public void setCodeName(String codeName)
  {
    this.codeName = codeName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public GLAccountInfo getGLAccountInfo()
  {
    return glAccountInfo;
  }

  public void setGLAccountInfo(GLAccountInfo glAccountInfo)
  {
    this.glAccountInfo = glAccountInfo;
  }
}
