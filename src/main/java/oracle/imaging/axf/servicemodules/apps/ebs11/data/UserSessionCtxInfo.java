/*
 * The business suite session a lookup runs in: the user, responsibility and its application, and
 * the operating unit (org id).
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.data;

import java.io.Serializable;
import java.math.BigDecimal;

public class UserSessionCtxInfo implements Serializable
{
  private final BigDecimal userId;
  private final BigDecimal respId;
  private final BigDecimal respApplId;
  private final BigDecimal orgId;

  public UserSessionCtxInfo(BigDecimal userId, BigDecimal respId, BigDecimal respApplId, BigDecimal orgId)
  {
    this.userId = userId;
    this.respId = respId;
    this.respApplId = respApplId;
    this.orgId = orgId;
  }

  public BigDecimal getOrgId()
  {
    return orgId;
  }
}
