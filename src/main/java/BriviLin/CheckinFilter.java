/*
 * Runs on checkin and takes its settings from the shared environment: the read-only field list,
 * the expanding list input, key and validated field names, and whether validation is on. The steps
 * run in order: fill xEmailFrom, fill xPublicationDate, add a new expanding list value, optionally
 * validate a value against the list, require an address for email records, and then compare
 * read-only fields against DOC_INFO. Any broken rule throws a ServiceException, which stops the
 * checkin. DeleteHandler shares the email-to-lists table through getResultSetForEmailToListsView,
 * and both classes publish the schema and rewrite the table file after a change.
 */
package BriviLin;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/*
* Checkin filter for email records. Fills in default originator and
* publication date, adds new expanding list input values to the
* email-to-lists view table and keeps the configured read-only fields
* unchanged on metadata updates of email records.
*/
public class CheckinFilter implements FilterImplementor
{
  public CheckinFilter()
  {
  }

  /**
  * Runs the checkin checks for the filter hook
  */
  public int doFilter (Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    Service service = null;
    // A loader context may arrive without a workspace, in which case the loader's own workspace is
    // used. service stays null unless the context is a Service.
    if(cxt instanceof IdcExtendedLoader && ws == null)
    {
      ws = ((IdcExtendedLoader)cxt).getLoaderWorkspace();
    }

    if(cxt instanceof Service)
    {
      service = (Service)cxt;
    }

    boolean isUpdate = StringUtils.convertToBool(binder.getLocal("IsUpdateMetaOnly"), false);
    String readOnlyFields = SharedObjects.getEnvironmentValue("BriviLinUpdateReadOnly");
    String expListInputField = SharedObjects.getEnvironmentValue("ExpandingListInputFieldName");
    String expListKey = SharedObjects.getEnvironmentValue("ExpandingListKey");
    String expListValidatedField = SharedObjects.getEnvironmentValue("ExpandingListValidatedFieldName");
    boolean expListDoValidation = SharedObjects.getEnvValueAsBoolean(
      "ExpandingListDoValidation", false);

    checkForOriginator(binder, cxt);
    checkForPublicationDate(binder, cxt);
    checkForNewOption(ws, binder.getLocal(expListInputField), expListKey,
      binder, service);
    if(expListDoValidation)
    {
      validateExpandingListValue(binder.getLocal(expListValidatedField),
        expListKey);
    }

    // xEmailCC stands in when xEmailTo is missing or empty.
    String emailTo = binder.getAllowMissing("xEmailTo");
    if(emailTo == null || emailTo.equals(""))
    {
      emailTo = binder.getAllowMissing("xEmailCC");
    }
    boolean isEmailRecord = StringUtils.convertToBool(
      binder.getAllowMissing("xIsEmailRecord"), false);
    boolean briviLinDisableAddressChecks = 
      SharedObjects.getEnvValueAsBoolean("BriviLinDisableAddressChecks", false);
    // The error fires only when the chosen value is present but empty. For example, an email
    // record with xEmailTo empty and xEmailCC empty fails, while xEmailTo empty with xEmailCC
    // missing leaves null and passes.
    if(isEmailRecord && emailTo != null && 
      emailTo.length() <= 0 && !briviLinDisableAddressChecks)
    {
      String error = LocaleUtils.encodeMessage("csBriviLinNoEmailTo", null,
        LocaleResources.getString("wwxEmailTo", cxt));
      throw new ServiceException(error);
    }

    // Read-only checks apply only to metadata-only updates that carry an address and have a
    // non-empty field list. Without DOC_INFO there is nothing to compare, so the filter continues.
    if(isUpdate && readOnlyFields != null && readOnlyFields.length() > 0 &&
      emailTo != null && !emailTo.equals(""))
    {
      DataResultSet oldDocInfo = (DataResultSet)binder.getResultSet("DOC_INFO");
      if(oldDocInfo == null)
      {
        return 0;
      }
      boolean wasEmailBeforeUpdate = StringUtils.convertToBool(ResultSetUtils.getValue(
        oldDocInfo, "xIsEmailRecord"), false);
      //if email was before then fields must match; otherwise no checks
      if(wasEmailBeforeUpdate)
      {
        // Fields are separated by colons and trimmed, and blank entries are skipped, so 'A: B'
        // checks A and B. The first DOC_INFO row holds the stored values. A null on either side
        // counts as empty. A listed field missing from DOC_INFO fails in getIndexMustExist.
        StringTokenizer st = new StringTokenizer(readOnlyFields, ":");
        oldDocInfo.first();
        while(st.hasMoreElements())
        {
          String field = st.nextToken().trim();
          if(field.length() > 0)
          {
            String newValue = binder.getLocal(field);
            int fieldIndex = ResultSetUtils.getIndexMustExist(oldDocInfo, field);
            String oldValue = oldDocInfo.getStringValue(fieldIndex);
            if(newValue == null)
            {
              newValue = "";
            }
            if(oldValue == null)
            {
              oldValue = "";
            }
            if(!newValue.equals(oldValue))
            {
              String error = LocaleUtils.encodeMessage("csBriviLinFieldIsReadOnly",
                null, field, oldValue, newValue);
              throw new ServiceException(error);
            }
          }
        }
      }
    }

    // 0 is returned on every path that does not throw.
    return 0;
  }

  protected void checkForOriginator(DataBinder binder,
    ExecutionContext cxt)
    throws ServiceException
  {
    // The setting is on by default. An empty xEmailFrom gets the name from the cached UserData,
    // and with no user the checkin fails.
    boolean isSetFieldValue = SharedObjects.getEnvValueAsBoolean(
      "SetXEmailFromIfEmpty", true);
    if(isSetFieldValue)
    {
      String from = binder.getLocal("xEmailFrom");
      if(from == null || from.length() == 0)
      {
        UserData data = (UserData)cxt.getCachedObject("UserData");
        if(data == null)
        {
          throw new ServiceException("csBriviLinNoEmailFrom");
        }
        binder.putLocal("xEmailFrom", data.m_name);
      }
    }
  }

  protected void checkForPublicationDate(DataBinder binder,
    ExecutionContext cxt)
    throws ServiceException
  {
    // Only an empty xPublicationDate is filled, and an existing value is kept. xIsRecord decides
    // which setting applies. Both settings default to true, so by default every empty date is
    // filled.
    String xPublicationDateCheck = binder.getLocal("xPublicationDate");
    if(xPublicationDateCheck == null || xPublicationDateCheck.length() <= 0)
    {
      boolean isRecord = StringUtils.convertToBool(
        binder.getLocal("xIsRecord"), false);
      // If the Is Record is turned on and the SetXPublicationDateIfEmptyForRecord
      // is false do nothing
      if(isRecord == false)
      {
        boolean isSetFieldValue = SharedObjects.getEnvValueAsBoolean(
          "SetXPublicationDateIfEmptyForNonRecord", true);
        if(isSetFieldValue == false)
        {
          // all checks done and we don't need to set the value; break out now
          return;
        }
      } else {
        boolean isSetFieldValue = SharedObjects.getEnvValueAsBoolean(
          "SetXPublicationDateIfEmptyForRecord", true);
        if(isSetFieldValue == false)
        {
          // all checks done and we don't need to set the value; break out now
          return;
        }

      }
      
      // Either is Record was true and SetXPublicationDateIfEmptyForRecord was true
      // or Is Record was false and SetXPublicationDateIfEmptyForNonRecord was true
      // Set the xPublicationDate
      String dateString = LocaleUtils.formatODBC(new Date());
      // The current time is stored in ODBC format.
      binder.putLocal("xPublicationDate", dateString);
    }
  }

  protected void checkForNewOption(Workspace ws, String fieldValue,
    String optionListKey, DataBinder binder, Service service)
    throws DataException, ServiceException
  {
    // A missing, empty or idcnull value adds nothing, and the table file is not read for it.
    if(fieldValue == null || fieldValue.length() == 0 ||
      fieldValue.equalsIgnoreCase("idcnull"))
    {
      return; //no new value to add
    }
    // Both columns must exist, so a table without them fails before anything is changed.
    synchronized (CheckinFilter.class)
    {
    DataResultSet drset = getResultSetForEmailToListsView();
    int colIndex = ResultSetUtils.getIndexMustExist(drset, "xEmailToLists");
    int displayIndex = ResultSetUtils.getIndexMustExist(drset, "wwxEmailToLists");
    String dir = DirectoryLocator.getAppDataDirectory() +InstallFilter.m_briviLinConfigDir;

    // The match is exact on the value column. A new value becomes one row with the same text in
    // both the value and the display columns.
    Vector row = drset.findRow(colIndex, fieldValue);
    if(row == null)
    {
      Vector newRow = drset.createEmptyRow();
      newRow.set(colIndex, fieldValue);
      newRow.set(displayIndex, fieldValue);
      drset.addRow(newRow);
      DataBinder tempbinder = new DataBinder();
      
      // Store back data into memory cache
      SharedObjects.putTable(InstallFilter.m_briviLinViewTableName, drset);
      // The updated table goes into the shared table cache. If the EmailToListsList view is
      // configured, its cache is marked dirty.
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
      tempbinder.putLocal("UserPublishingRequest", "1");
      // PUBLISH_SCHEMA runs as a user publishing request with its own binder. A fresh binder then
      // carries only the table, which is written to the view file in the config directory.
      CompInstallUtils.executeService(ws, "PUBLISH_SCHEMA", tempbinder);

      // Persist the custom table on disk
      tempbinder = new DataBinder();
      if(drset != null)
      {
        tempbinder.addResultSet(InstallFilter.m_briviLinViewTableName, drset);
      }
      ResourceUtils.serializeDataBinder(dir, InstallFilter.m_briviLinViewfilename,
        tempbinder, true, false);
    }
    }
  }
  
  static DataResultSet getResultSetForEmailToListsView()
    throws ServiceException, DataException
  {
    // The cached table is used when it has rows. Otherwise the table file in brivilin/config is
    // read, and the directory is created first if needed. A new empty two-column table is made
    // when the file is absent; a read error is logged as a warning and then thrown.
    DataResultSet drset = SharedObjects.getTable("EmailToListsListTable");

    if(drset == null || drset.isEmpty())
    {
      String configDir = DirectoryLocator.getAppDataDirectory() +
        "brivilin/config";
      FileUtils.checkOrCreateDirectoryPrepareForLocks(configDir, 1, true);
      String filename = "EmailToListsListTableView.hda";
      String tablename = "EmailToListsListTable";
      DataBinder tempBinder = null;
      File file = new File(configDir, filename);
      boolean isExists = false;
      try
      {
        if (file.exists())
        {
          tempBinder = ResourceUtils.readDataBinder(configDir, filename);
          //use the table read from disk
          isExists = true;
        }
      }
      catch (Exception e)
      {
        SystemUtils.warn(e, "!csErrorReadingFile");
        throw new ServiceException("!csErrorReadingFile");
      }
      // isExists is set only after a successful read; a file without the table counts as absent.
      if (isExists && tempBinder.getResultSet(tablename) != null)
      {
        drset = (DataResultSet) tempBinder.getResultSet(tablename);
      }
      else
      {
        drset = new DataResultSet(new String[] {"xEmailToLists", "wwxEmailToLists"});
      }
    }
    return drset;
  }

  protected void validateExpandingListValue(String fieldValue,
    String optionListKey)
    throws ServiceException, DataException
  {
    // No check is made without a list key or a value, and an empty value also passes.
    if(optionListKey == null || fieldValue == null)
    {
      return;
    }

    DataResultSet drset = getResultSetForEmailToListsView();
    if(drset == null)
    {
      return;
    }

    int colIndex = ResultSetUtils.getIndexMustExist(drset, "xEmailToLists");
    ResultSetUtils.getIndexMustExist(drset, "wwxEmailToLists");

    if(fieldValue != null && fieldValue.length() > 0)
    {
      // A value not found exactly in the xEmailToLists column fails the checkin, with the value
      // and the list key in the message.
      Vector row;
      synchronized (CheckinFilter.class)
      {
        row = drset.findRow(colIndex, fieldValue);
      }
      if (row == null)
      {
        String error = LocaleUtils.encodeMessage("csBriviLinValueIsNotInList",
          null, fieldValue, optionListKey);
        throw new ServiceException(error);
      }
    }
  }
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
