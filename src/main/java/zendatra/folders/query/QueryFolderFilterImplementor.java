/*
 * A filter hook that fills in the extra columns of a query folder when a folder item is retrieved
 * by its identifier. doFilter stores the workspace, binder and service in fields, and
 * addQueryFolderInfo and addQueryFolderInfoEx then read those fields, so doFilter has to run
 * before either helper. The work is done only when the cached filterParameter is
 * "retrieveItemFromIdentifier". The FolderItem is then taken from the cached "filterParams" map
 * and changed in place. Only items whose fApplication starts with "query" are changed: their
 * QQflFolder row is read by folder GUID, and every column becomes a field value and field info on
 * the item.
 */
package zendatra.folders.query;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.folders.FolderItem;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;

import java.util.Map;

public class QueryFolderFilterImplementor implements FilterImplementor
{
  /**
   * These fields are overwritten on each doFilter call and always hold the objects from the latest
   * call.
   */
  Workspace m_ws;
  DataBinder m_binder;
  Service m_service;

  /**
   * Adds the query folder information to the folder item when an item is retrieved from its
   * identifier
   *
   * @param ws
   * @param binder
   * @param cxt
   * @return filter return value
   */
  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    // The context is cast to Service, so this filter expects to be invoked from a service.
    m_service = (Service) cxt;

    String parameter = (String) cxt.getCachedObject("filterParameter");
    // With no filter parameter the filter does nothing and returns 0. It also returns 0 for any
    // parameter other than retrieveItemFromIdentifier.
    if (parameter == null)
    {
      return 0;
    }

    int returnCode = 0;

    if (parameter.equals("retrieveItemFromIdentifier"))
    {
      addQueryFolderInfo();
    }

    return returnCode;
  }

  /**
   * Retrieves the query folder's parameters from the QQflFolder query and adds them to the folder item
   *
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void addQueryFolderInfo() throws DataException, ServiceException
  {
    // Expects the caller to have cached a "filterParams" map that holds the item under
    // "folderItem". The item is enriched in place and stored back under the same key.
    Map filterParams = (Map) m_service.getCachedObject("filterParams");
    FolderItem item = (FolderItem) filterParams.get("folderItem");
    addQueryFolderInfoEx(item);
    filterParams.put("folderItem", item);
  }

  /**
   * Retrieves the additional information from the QQflFolder query for folders that have
   * fApplication = "query*"
   *
   * @param item
   * @throws ServiceException
   * @throws DataException
   */
  public FolderItem addQueryFolderInfoEx(FolderItem item) throws DataException, ServiceException
  {

    if (item != null)
    {
      // If it is a Query Folder then retrieve the
      // cooresponding Query folder item info
      String fApplication = item.getFieldValue("fApplication");
      if (fApplication != null && fApplication.startsWith("query"))
      {
        Report.trace("frameworkfolders",
            "Retrieve - "
                + "Retrieving Query Folder " + item.getQualifiedName(), null);
        DataBinder binder = new DataBinder();
        // The item's m_id is the key used to look up the matching QQflFolder row.
        binder.putLocal("fFolderGUID", item.m_id);
        ResultSet queryFolderRset = m_ws.createResultSet("QQflFolder", binder);
        DataResultSet queryFolderDataRset = new DataResultSet();
        // Copying into a DataResultSet gives the loop below index-based access to field info and
        // values.
        queryFolderDataRset.copy(queryFolderRset);
        // If the query returns no row, the item is returned unchanged.
        if (queryFolderDataRset.first())
        {
          // Add the field values of the query folder row to the folder item
          // This will fill in the fQueryText, fQueryFormat and any other defined fields.
          for (int i = 0; i < queryFolderDataRset.getNumFields(); i++)
          {
            FieldInfo currentFieldInfo = new FieldInfo();
            queryFolderDataRset.getFieldInfoByIndex(i, currentFieldInfo);

            String fieldName = currentFieldInfo.m_name;
            String fieldValue = queryFolderDataRset.getStringValue(i);

            if (fieldName.equalsIgnoreCase("fQueryText") && fieldValue != null
                && !fieldValue.trim().isEmpty())
            {
              IdcStringBuilder newQueryText = new IdcStringBuilder();
              // The date conversion writes into newQueryText. Its output replaces the stored query
              // text only when it is not blank; otherwise the original text is kept.
              QueryFoldersUtils.validateAndConvertQueryTextDate(newQueryText, fieldValue, m_binder,
                  m_service);
              if (!newQueryText.toString().trim().isEmpty())
              {
                fieldValue = newQueryText.toString();
              }
            }

            // Each column overwrites any existing item field of the same name, together with its
            // field info.
            item.setFieldValue(fieldName, fieldValue);
            // Set field info object for the item
            item.setFieldInfo(currentFieldInfo.m_name, currentFieldInfo);
          }
        }
      }
    }
    // Returns the same object it was given, or null when given null.
    return item;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 142408 $";
  }
}
