/*
 * Service actions that keep the external role mappings. addExternalRole and deleteExternalRole run
 * the IExternalRoles and DExternalRoles queries and take their parameters from the request binder.
 * The two post actions set table to ExternalRoles and then run the postAdd or postDelete plugin
 * filter chain, so registered filters learn that this table changed.
 */
package roleentity;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;

public class RoleEntityServiceHandler extends ServiceHandler
{
  /**
   * Adds an external role mapping.
   * 
   * @throws DataException
   */
  @IdcServiceAction
  public void addExternalRole()
      throws ServiceException, DataException
  {
    m_workspace.execute("IExternalRoles", m_binder);
  }

  /**
   * Deletes an external role mapping.
   * 
   * @throws DataException
   */
  @IdcServiceAction
  public void deleteExternalRole()
      throws ServiceException, DataException
  {
    m_workspace.execute("DExternalRoles", m_binder);
  }

  /**
   * Executes the postAdd filter for changes in ExternalRoles. This indicates
   * that a change was made to the external mapping.
   * 
   * @throws DataException 
   */
  @IdcServiceAction
  public void postAddExternalRole()
      throws DataException, ServiceException
  {
    // The table name is put in the binder before the filters run so they receive it with the rest
    // of the request data.
    m_binder.putLocal("table", "ExternalRoles");
    PluginFilters.filter("postAdd", m_workspace, m_binder, m_service);
  }

  /**
   * Executes the postDelete filter for changes in ExternalRoles. This indicates
   * that a change was made to the external mapping.
   *
   * @throws DataException 
   */
  @IdcServiceAction
  public void postDeleteExternalRole()
      throws DataException, ServiceException
  {
    m_binder.putLocal("table", "ExternalRoles");
    // Same as the add case, but runs the postDelete filter chain instead.
    PluginFilters.filter("postDelete", m_workspace, m_binder, m_service);
  }




  /*
   * ------------------------------------------------------------------------- *
   */

  /**
   *
   * @return what version of the code we currently are
   */
  public static Object idcVersionInfo(Object gObj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 98385 $";
  }
}
