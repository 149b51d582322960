/*
 * Action method that reads the field named by ExpandingListInputFieldName and does nothing when
 * that value is missing or blank. It runs the action's query and removes the value from the shared
 * email-to-lists table only when the query returns no row. After that it caches the table, marks
 * the EmailToListsList view dirty, publishes the schema and rewrites the view file, in the same
 * sequence CheckinFilter uses when it adds a value.
 */
package BriviLin;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

import java.util.Vector;

/**
* DeleteHandler takes the value of the expanding list input field and
* runs the query named by the action's first parameter.
* If the query returns no record then the value is deleted from the
* resultset for the custom resource set.
*/
public class DeleteHandler extends ServiceHandler
{
  public DeleteHandler()
  {
  }

  /**
  * Removes the expanding list input field value (xEmailToLists) from
  * the email-to-lists view table when no record uses it any more.
  * The name of the query is passed as the first action parameter.
  */
  public void removeFromDistribList()
    throws ServiceException, DataException
  {
    String expListInputField = SharedObjects.getEnvironmentValue(
      "ExpandingListInputFieldName");
    SharedObjects.getEnvironmentValue("ExpandingListKey");
    String expandingListInputValue = m_binder.getAllowMissing(expListInputField);
    if(expandingListInputValue == null || expandingListInputValue.trim().length() == 0)
    {
      return;
    }
    String query = m_currentAction.getParamAt(0);
    // The query is given the current binder, so any parameters it uses come from this request.
    ResultSet revs = m_workspace.createResultSet(query, m_binder);
    revs.first();
    if(!revs.isRowPresent())
    {
      // Record is no longer in the DB.
      // Remove the value from the email-to-lists view table
      DataResultSet drset = CheckinFilter.getResultSetForEmailToListsView();
      int colIndex = ResultSetUtils.getIndexMustExist(drset, "xEmailToLists");
      ResultSetUtils.getIndexMustExist(drset, "wwxEmailToLists");

      // deleteCurrentRow removes the row under the cursor, so this step relies on findRow leaving
      // the cursor on the match. When no row matches, nothing is removed, but the table is still
      // cached, published and written.
      synchronized (CheckinFilter.class)
      {
        Vector row = drset.findRow(colIndex, expandingListInputValue);
        if (row != null)
        {
          drset.deleteCurrentRow();
        }
      }
      SharedObjects.putTable(InstallFilter.m_briviLinViewTableName, drset);
      SchemaViewConfig views = (SchemaViewConfig) SharedObjects.getTable(
        "SchemaViewConfig");
      String view = "EmailToListsList";
      if (views != null)
      {
        SchemaViewData svd = (SchemaViewData) views.getData(view);
        if (svd != null)
        {
          svd.markCacheDirty(svd, null, null);
        }
      }

      // Request the server to publish the view to the database and disk

      // Publish this schema to database
      DataBinder tempbinder = new DataBinder();
      tempbinder.putLocal("UserPublishingRequest", "1");
      // Publishing uses the service's workspace. The file then goes to the same directory and file
      // name that CheckinFilter writes.
      CompInstallUtils.executeService(
        m_service.getWorkspace(), "PUBLISH_SCHEMA", tempbinder);

      // Persist the custom table on disk
      tempbinder = new DataBinder();
      if(drset != null)
      {
        tempbinder.addResultSet(InstallFilter.m_briviLinViewTableName, drset);
      }
      String dir = DirectoryLocator.getAppDataDirectory() + InstallFilter.m_briviLinConfigDir;
      ResourceUtils.serializeDataBinder(dir,
        InstallFilter.m_briviLinViewfilename, tempbinder, true, false);
    }
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
