/*
 * The link types of related content (RelatedLinkTypes: dLinkTypeID, dLinkTypeName,
 * dLinkTypeCheckinDesc, dIsSystemType).
 */
package relatedcontent;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;

public class RelatedTypeUtils
{
  /** The link type of that name, its row current; empty when there is none, unless it must exist. */
  public static DataResultSet getTypeInfoByName(Workspace ws, String name, boolean mustExist)
    throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeName", name);
    DataResultSet drset = new DataResultSet();
    drset.copy(ws.createResultSet("QrelatedLinkTypeByName", binder));
    if (!drset.first() && mustExist)
    {
      throw new ServiceException("!csRelatedContentLinkTypeNotFound," + name);
    }
    return drset;
  }
}
