/*
 * A content server document's information as the viewer reads it (DOC_INFO): the fields of its
 * revision, its revisions, whether it has an annotations rendition, its security group, the user's
 * privilege on it and when it was created.
 */
package oracle.imaging.viewer.service.ucm;

import java.util.Date;
import java.util.Map;

public class UCMDocInfo extends imaging.viewer.UCMDocInfo
{
  private static final long serialVersionUID = 1L;

  private final Date createdOn;

  public UCMDocInfo(Map<String, String> fields, Map<Long, String> revisionsMap, Date createdOn)
  {
    super(fields, revisionsMap);
    this.createdOn = createdOn;
  }

  public String getSecurityGroup()
  {
    return get("dSecurityGroup");
  }

  public String getDPrivilege()
  {
    return get("dPrivilege");
  }

  public Long getCreatedOn()
  {
    return createdOn == null ? null : createdOn.getTime();
  }
}
