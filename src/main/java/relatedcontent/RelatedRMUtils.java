/*
 * Helpers for the records management features. Every method checks the
 * IsNorraNoInstalled environment flag first and does nothing, or returns false, when it
 * is off. The other methods delegate to service code steps or services by name and only prepare
 * binder values for them.
 */
package relatedcontent;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.Properties;

public class RelatedRMUtils
{
  public static boolean isInstalled()
  {
    boolean isInstalled = SharedObjects.getEnvValueAsBoolean(
       "IsNorraNoInstalled", false);
    return isInstalled;
  }
  public static void hasRights(Service service)
    throws DataException, ServiceException
  {
    if( !isInstalled() )
    {
      return;
    }
    service.doCode("hasRmaRights");
  }

  public static void auditSuccess(Service service)
    throws DataException, ServiceException
  {
    if( !isInstalled() )
    {
      return;
    }
    service.doCode("rmaAuditSuccess");
  }

  /**
   * Builds the name of the retention table from the source. "CS" uses a fixed table, and an
   * external source uses its ExternalSource table name plus "RS". The item is frozen when a row
   * with its dID and dIsFrozen 1 exists.
   */
  public static boolean isContentItemFrozen(Workspace ws, String source,
           String docID) throws DataException, ServiceException
  {
    if( !isInstalled() )
    {
      return false;
    }

    String tableName = null;
    if( source.equals("CS") )
    {
      tableName = "ContentRetentionSteps";
    }
    else
    {
      tableName = RelatedExternalUtils.getTableName(source);
      tableName += "RS";
    }

    // Only numeric IDs may be placed into the SQL text
    if( (docID == null) || !docID.trim().matches("-?\\d+") )
    {
      return false;
    }

    // For example, docID " 42 " is trimmed to "42" and gives "SELECT * FROM ContentRetentionSteps
    // WHERE dID = 42 AND dIsFrozen = 1" for source "CS".
    String sql = "SELECT * FROM " + tableName +
               " WHERE dID = " + docID.trim() + " AND dIsFrozen = 1";
    ResultSet rset = ws.createResultSetSQL(sql);
    return (rset != null) && !rset.isEmpty();
  }

  public static void editRecordProcessState(Service service,
              DataResultSet drset)
    throws DataException, ServiceException
  {
    if( !isInstalled() )
    {
      return;
    }
    DataBinder binder = service.getBinder();
    // The binder's local data is copied before the loop and put back afterward, so the values set
    // for each row do not stay with the caller.
    Properties oldLocalData = (Properties)(binder.m_localData).clone();
    for( drset.first(); drset.isRowPresent(); drset.next() )
    {
      String source = ResultSetUtils.getValue(drset, "dSource");
      String docID = ResultSetUtils.getValue(drset, "dID");

      binder.putLocal("dID", docID);
      binder.putLocal("dRmaProcessState", "O");
      binder.putLocal("dVitalState", "O");

      String serviceName = "EDIT_RECORD_PROCESS_AND_VITAL_STATE";
      // dSource is removed for local items, so a value left over from an earlier external row does
      // not send this row to the external service. External items get process state "Q" instead of
      // "O" and use the external service.
      if( source.equals("CS") )
      {
        binder.removeLocal("dSource");
      }
      else
      {
        binder.putLocal("dSource", source);
        binder.putLocal("dRmaProcessState", "Q");
        serviceName = "EDIT_EXTERNAL_RECORD_PROCESS_AND_VITAL_STATE";
      }
      service.executeService(serviceName);
    }

    binder.m_localData = oldLocalData;
  }

///////////////////////////////////////////////////////////////////////////////
// static versioning method
///////////////////////////////////////////////////////////////////////////////
  /**
   * Retrieves version information.
   *
   * @return version string
   */
  public static Object idcVersionInfo(Object thisClass)
  {
      return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
