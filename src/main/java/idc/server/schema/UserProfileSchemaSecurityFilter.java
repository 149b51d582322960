/*
 * Grants or denies every row of a user profile schema view with one decision. init binds the
 * filter to the calling Service and must run first; prepareFilterEx then compares the service's
 * user with the binder's ParentValue, and checkRow returns that stored result for every row
 * without looking at the row.
 */
package idc.server.schema;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.server.Service;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

import java.util.Vector;

public class UserProfileSchemaSecurityFilter
  implements SchemaSecurityFilter
{
  protected Service m_service;
  protected boolean m_hasAccess;

  public UserProfileSchemaSecurityFilter()
  {
    m_hasAccess = false;
  }

  public void init(ExecutionContext cxt)
    throws ServiceException
  {
    if ((cxt instanceof Service))
    {
      this.m_service = (Service)cxt;
    }
    // A context that is not a Service leaves no user or binder to read later, so init fails here.
    if (this.m_service == null)
    {
      String msg = LocaleUtils.encodeMessage("csDocumentAccessSecurityError", null);

      throw new ServiceException(msg);
    }
  }

  public void prepareFilter(ResultSet rset, SchemaViewData def, int requestedAuthorization)
    throws DataException
  {
    prepareFilterEx(rset, def, requestedAuthorization);
  }

  public void prepareFilterEx(ResultSet rset, SchemaData def, int requestedAuthorization)
    throws DataException
  {
    UserData userData = this.m_service.getUserData();
    String userName = userData.m_name;
    String parentValue = this.m_service.getBinder().get("ParentValue");
    boolean isAdmin = SecurityUtils.isUserOfRole(userData, "admin");
    // Admins see any profile and others only their own; for example, user "userA" with ParentValue
    // "userA" gets access, but with "userB" every row gets 0.
    this.m_hasAccess = ((isAdmin) || (userName.equals(parentValue)));
  }

  public int checkRow(String obj, int curNumRows, Vector row)
  {
    return (this.m_hasAccess) ? 1 : 0;
  }

  public void releaseFilterResultSet()
  {
  }

  public void release()
  {
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 66165 $";
  }
}
