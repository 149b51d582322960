/* Stand-in of the host server core: the document security of a service. */
package zendatra.server;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;

public class SecurityImplementor
{
  protected DocumentAccessSecurity m_docAccessSecurity = new DocumentAccessSecurity();

  public DocumentAccessSecurity getDocumentAccessSecurity()
  {
    return m_docAccessSecurity;
  }

  /** Whether the user holds the privilege on the security group of the row (else of the binder). */
  public boolean checkAccess(Service service, DataBinder binder, ResultSet rset, int priv)
    throws ServiceException, DataException
  {
    return (m_docAccessSecurity.determineBestPrivilege(service, binder, rset) & priv) == priv;
  }

  /** The user must be able to write to the new security group, and to the old one when given. */
  public void checkMetaChangeSecurity(Service service, DataBinder binder, ResultSet oldData, boolean isNew)
    throws ServiceException, DataException
  {
    if (!checkAccess(service, binder, null, 2) || (oldData != null && !checkAccess(service, binder, oldData, 2)))
    {
      throw new ServiceException(-20, "!csUserInsufficientAccess," + service.getUserData().m_name);
    }
  }

  /** Makes the named user, with its roles, the user of the service. */
  public void loadUserData(String name, Service service, DataBinder binder) throws ServiceException
  {
    service.fillUserData(name);
  }

  public String determineDocumentWhereClause(zendatra.shared.UserData user, Service service, DataBinder binder,
    int priv, boolean isVerity) throws DataException, ServiceException
  {
    return m_docAccessSecurity.determineDocumentWhereClause(user, service, binder, priv, isVerity);
  }

  /** The user must hold the service's access level on the document the row (else the binder) describes. */
  public void checkSecurity(Service service, DataBinder binder, ResultSet rset) throws ServiceException, DataException
  {
    int priv = service.getServiceData() == null ? 1 : service.getServiceData().m_accessLevel;
    if (!checkAccess(service, binder, rset, priv))
    {
      throw new ServiceException(-18, "!csUserInsufficientAccess," + (service.getUserData() == null ? ""
        : service.getUserData().m_name));
    }
  }
}
