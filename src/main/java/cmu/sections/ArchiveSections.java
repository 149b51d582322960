/*
 * Migrates archive definitions between servers. retrieveSectionItems lists the archives that the
 * GET_ARCHIVES service returns. doExport turns one archive row into a result binder stored under
 * the key "section_item". doImport later reads that binder back and replays it through ADD_ARCHIVE
 * or EDIT_ARCHIVE, followed by EDIT_ARCHIVEDATA. Both directions find the local archive row
 * through getArchiveRowProps, which calls getArchives and searches the "ArchiveData" set by the
 * section's primary key column. No state is kept between calls.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSection;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class ArchiveSections implements CmuSectionInterface
{
  /**
   * Candidate names for EditItems on import; only the names that have a value in the imported
   * binder are listed.
   */
  String[] ARCHIVE_FIELDS = { "aFieldMaps", "aTranslateDate", "aArchiveDescription", "aExportTableOnly",
      "aImportValidOnly", "aArchiveName", "aValueMaps", "aCopyWebDocuments", "aExportQuery",
      "aExportDocConfig", "aDoReplace", "aExportUserConfig", "aOverrideRule", "IDC_Name" };

  /**
   * On overwrite, any of these holding a value other than "0" in the existing local row stops the
   * import.
   */
  String[] ARCHIVE_AUTOMATION_FIELDS = { "aIsAutomatedTransfer", "aIsTargetable", "aRegisteredExporters",
      "aRegisteredImporter" , "aIsAutomatedExport"};

  String[] ARCHIVE_AUTOMATION_EXTRA_FIELDS = { "aTargetArchive", "aIsAutomatedTransfer", "aTransferOwner",
      "aImportLogonUser" };

  @Override
  public void calculateDependencies(String section, String item, Workspace dbc, CmuTaskActionData taskData,
      ExecutionContext context) throws ServiceException
  {
    // no action
  }

  @Override
  @SuppressWarnings("deprecation")
  public DataResultSet retrieveSectionItems(String section, Workspace dbc, ExecutionContext context)
      throws ServiceException
  {
    // The local server name is sent so that GET_ARCHIVES lists archives for this instance. Any
    // failure of the deprecated static call is rethrown wrapped in a ServiceException.
    DataBinder binder = new DataBinder();
    try
    {
      String name = SharedObjects.getEnvironmentValue("IDC_Name");
      binder.putLocal("IDC_Name", name);
      CmuTaskActionData.executeService("GET_ARCHIVES", binder, dbc, context);
    } catch (Exception e) 
    {
      throw new ServiceException(e);
    }
    return (DataResultSet) binder.getResultSet("Archives");
  }

  /**
   * Archives need no preparation or follow-up, so both hooks always report success.
   */
  @Override
  public boolean doPreAction(String type, String section, DataResultSet items, Workspace dbc,
      CmuTaskActionData taskData, ExecutionContext context)
  {
    return true;
  }

  @Override
  public boolean doPostAction(String type, String section, DataResultSet successset, Workspace dbc,
      CmuTaskActionData taskData, ExecutionContext context)
  {
    return true;
  }

  @Override
  public boolean doImport(String section, String item, Workspace dbc, CmuTaskActionData taskData,
      ExecutionContext context)
  {
    // check for existence of column - add vs edit
    boolean isOverwrite = false;
    try
    {
      // checkActionOption throws DataException when the option is absent, and the import then
      // stops with an option-not-found error.
      isOverwrite = taskData.checkActionOption("isOverwrite");
    } catch (DataException d)
    {
      taskData.error(d, "csCmuActionOptionNotFound");
      return false;
    }
    boolean rowExists = true;
    // A null result covers several cases: GET_ARCHIVES failed, the key column is missing, or no
    // row matches. All of them are treated as a new archive.
    Properties props = getArchiveRowProps(taskData, dbc, section, item);
    if (props == null)
    {
      rowExists = false;
    }

    // This binder was built by doExport under the same key, so it carries the archive data plus
    // the row values.
    DataBinder binder = taskData.getResultBinder(section + "_" + item);
    // it has all the properties
    String name = SharedObjects.getEnvironmentValue("IDC_Name");
    // The source server's IDC_Name is replaced with the local one so the archive is written to
    // this server.
    binder.putLocal("IDC_Name", name);
    String serviceName = "ADD_ARCHIVE";

    if (rowExists)
    {
      if (isOverwrite == false)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, item));
        return false;
      } else
      {
        // check the fields and should not set if there is any value
        // in either target or current existing
        for (int i = 0; i < ARCHIVE_AUTOMATION_FIELDS.length; i++)
        {
          // These values come from the archive already on this server, not from the imported
          // binder.
          String val = (String) props.get(ARCHIVE_AUTOMATION_FIELDS[i]);
          // fatal error - this will not be able to overwrite over
          // normal editing deps
          if (val != null && val.equals("0") == false)
          {
            taskData.error(
                null,
                LocaleUtils.encodeMessage("csCmuCannotOverwriteArchiveInReplicationOrTransfer",
                    null, item));
            return false;
          }
        }

        serviceName = "EDIT_ARCHIVE";
      }
    }

    // Example: if the binder holds only aArchiveName, aDoReplace and the IDC_Name just set,
    // EditItems becomes "aArchiveName,aDoReplace,IDC_Name", in the order of ARCHIVE_FIELDS.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < ARCHIVE_FIELDS.length; i++)
    {
      if (binder.getAllowMissing(ARCHIVE_FIELDS[i]) != null)
      {
        if (sb.length() > 0)
        {
          sb.append(",");
        }
        sb.append(ARCHIVE_FIELDS[i]);
      }
    }
    binder.putLocal("EditItems", sb.toString());

    // execute
    try
    {
      // The archive row must be added or edited before EDIT_ARCHIVEDATA writes its data; both
      // calls share one binder.
      taskData.executeService(serviceName, binder, dbc);
      taskData.executeService("EDIT_ARCHIVEDATA", binder, dbc);
    } catch (Exception e)
    {
      taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorImportingItem", null, item));
      return false;
    }
    return true;
  }

  @Override
  public boolean doExport(String section, String item, Workspace dbc, CmuTaskActionData taskData,
      ExecutionContext context)
  {
    // put in props
    // put in datbinder and local data
    Properties props = getArchiveRowProps(taskData, dbc, section, item);
    if (props == null)
    {
      taskData.error(null, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      return false;
    }
    // overwrite properties if necessary
    String binderStr = (String) props.remove("aArchiveData");
    DataBinder binder = new DataBinder();
    try
    {
      binder.receive(new BufferedReader(new StringReader(binderStr)));
      DataBinder.mergeHashTables(binder.getLocalData(), props);
      taskData.addResultBinder(section + "_" + item, binder);
    } catch (IOException ioe)
    {
      taskData.error(ioe, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      return false;
    }
    return true;
  }

  /**
   * Returns the properties of the current ArchiveData row whose section primary key column equals
   * item. It returns null when the service fails, the column is missing, or no row matches.
   */
  public Properties getArchiveRowProps(CmuTaskActionData taskData, Workspace dbc, String section,
      String item)
  {
    Properties props = null;
    CmuSection cmuSection = CmuManager.getCmuSection(section);
    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    DataBinder serviceBinder = getArchives(taskData, dbc, item);
    if (serviceBinder == null)
    {
      return null;
    }

    DataResultSet archiveDataSet = (DataResultSet) serviceBinder.getResultSet("ArchiveData");
    int index = 0;
    try
    {
      // A missing key column yields null without reporting an error.
      index = ResultSetUtils.getIndexMustExist(archiveDataSet, sectionKey);
    } catch (DataException d)
    {
      return null;
    }
    // findRow moves the current row to the match, which getCurrentRowProps then reads.
    if (archiveDataSet.findRow(index, item) != null)
    {
      props = archiveDataSet.getCurrentRowProps();
    }
    return props;
  }

  /**
   * Each call uses a fresh binder. A failure is reported as an export error for item and returns
   * null, so callers must check for null.
   */
  @SuppressWarnings("deprecation")
  public static DataBinder getArchives(CmuTaskActionData taskData, Workspace dbc, String item)
  {
    DataBinder binder = new DataBinder();
    try
    {
      String name = SharedObjects.getEnvironmentValue("IDC_Name");
      binder.putLocal("IDC_Name", name);
      taskData.executeService("GET_ARCHIVES", binder, dbc);
    } catch (Exception e)
    {
      taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      return null;
    }
    return binder;
  }

  /**
   * Returns a fixed release descriptor; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 66719 $";
  }

}
