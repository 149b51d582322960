/*
 * Handles the add, update and delete service actions for JMS server configurations, each scoped
 * either globally or to one library. Add and update both call modifyJMSServerConfig first, which
 * validates the fields, fixes the scope, checks for an existing configuration of that scope, tests
 * the connection and encodes the password in m_binder. Only after that does the insert or update
 * query run with m_binder, and the password is then removed from the binder's local data.
 */
package eventnotifications;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;

public class EventServiceHandler extends ServiceHandler
{
  @IdcServiceAction
  public void addJMSServerConfiguration() throws DataException, ServiceException
  {
    // Must come before the GUID and the insert: it throws when a configuration of the same scope
    // already exists or the server cannot be reached, so no row is written in those cases.
    modifyJMSServerConfig("add");

    // Generate a unique JMSServerGUID for the new configuration
    String jmsServerGUID = StringUtils.createGUIDEx(32, 0, "");
    m_binder.putLocal("JMSServerGUID", jmsServerGUID);
    
    m_workspace.execute("IjmsServer", m_binder);
    m_binder.removeLocal("JMSServerPassword");
  }

  @IdcServiceAction
  public void updateJMSServerConfiguration() throws DataException, ServiceException
  {
    // Throws csEventLibraryNotConfigured when no configuration of this scope exists, so the update
    // query runs only when a matching row was found.
    modifyJMSServerConfig("update");
    m_workspace.execute("UjmsServer", m_binder);
    m_binder.removeLocal("JMSServerPassword");    
  }
  
  /**
   * Deletes the JMS server configuration. A library level delete removes the
   * entries of that library; otherwise the entries are removed by server address.
   */
  @IdcServiceAction
  public void deleteJMSServerConfiguration() throws DataException, ServiceException
  {
    boolean isLibraryDelete = EventUtils.isLibraryOperation(m_binder);
    
    if (isLibraryDelete) // Delete operation from library level
    {
      m_workspace.execute("DjmsByLibraryGUID", m_binder);  
    }
    else // Delete operation from global level
    {
      m_workspace.execute("DjmsByServerAddress", m_binder);
    } 
  }
  
  /**
   * The action is compared case-insensitively, and a value other than add or update skips the
   * existence check. The lookup uses a separate binder holding only the scope keys, so no other
   * request fields reach it. Example: add with an empty LibraryGUID sets JMSServerType to GLOBAL,
   * runs QjmsGlobalServer, and throws csEventLibraryAlreadyConfigured if that query returns any
   * row.
   */
  public void modifyJMSServerConfig(String action) throws ServiceException, DataException
  {
    // Validate the JMS server fields
    EventUtils.validateJMSServerFields(m_binder);
    DataBinder binder = null;
    String query = null;
    ResultSet rset = null;
    binder = new DataBinder();
    String libraryGUID = m_binder.getLocal("LibraryGUID");
    
    if (null != libraryGUID && !libraryGUID.isEmpty()) // configure JMS server for selected Library
    {
      EventUtils.isValidLibrary(m_workspace, libraryGUID);
      
      m_binder.putLocal("JMSServerType", "LIBRARY_SPECIFIC");
      binder.putLocal("JMSServerType", "LIBRARY_SPECIFIC");
      binder.putLocal("LibraryGUID", libraryGUID);
      query = "QjmsServer";
    }
    else // Configure JMS server for global
    {
      m_binder.putLocal("JMSServerType", "GLOBAL");
      m_binder.putLocal("LibraryGUID", "");
      binder.putLocal("JMSServerType", "GLOBAL");
      query = "QjmsGlobalServer";
    }
      
    rset = m_workspace.createResultSet(query, binder);
    
    if (null == rset || rset.isEmpty())
    {
      if (action.equalsIgnoreCase("update"))
      {
        throw new ServiceException("csEventLibraryNotConfigured");
      }
    }
    else
    {
      if (action.equalsIgnoreCase("add"))
      {
        throw new ServiceException("csEventLibraryAlreadyConfigured");
      }
    }
    
    // Test for connectivity
    if (EventUtils.isJMSConnectionActive(m_binder, false))
    {
      m_binder.putLocal("JMSServerStatus", "ACTIVE");
      // The plain password is overwritten in place, after the connection test has already run
      // against m_binder.
      String encodedPassword =  EventUtils.encodePassword(m_binder.getLocal("JMSServerPassword"));
      m_binder.putLocal("JMSServerPassword", encodedPassword);
      // Disable retries of the service request
      m_binder.putLocal("ServiceMaxRetries", "0");
    }
    else
    {
      throw new ServiceException("csUnableToConnectToJMS");
    }
  }
  
  public static Object idcVersionInfo(Object object)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 121452 $";
  }
}
