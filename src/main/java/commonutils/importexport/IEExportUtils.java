/*
 * Streams an export archive. Request values whose keys start with "a" are copied into the export
 * binder, and the requested date window becomes ODBC-formatted last-modified bounds. Each manifest
 * row is then dispatched by its export class to write shared tables, whole database tables, query
 * results or the output of other services as result sets through the caller's writer.
 * getExportDate should run before exportManifestItem, because query and service exports read
 * dLastModifiedDate and dLastModifiedEndDate from the export binder. Query rows can pass through a
 * service action in batches, and setFileServiceValues finally hands the archive file to a file
 * service for download.
 */
package commonutils.importexport;

import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;
import commonutils.util.CUCommonUtils;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class IEExportUtils
{
  protected Service m_service = null;

  /**
   * Copies only local values whose key begins with "a", such as aExportDate, from the request
   * binder into the export binder; all other keys are left out.
   */
  public static void initializeExportBinderLocalData(DataBinder binder, StreamDataBinder exportBinder)
  {
    Enumeration en = binder.m_localData.keys();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      String value = binder.getLocal(key);
      if (!key.startsWith("a"))
        continue;
      exportBinder.putLocal(key, value);
    }
  }
  /**
   * Parses aExportDate and aExportEndDate with the request binder's date format. A missing or
   * blank start becomes the epoch (Date(0)) and a missing or blank end becomes the current time,
   * so an empty request covers everything up to now. Both bounds are stored as ODBC strings, but
   * only the start is returned; a parse failure is rethrown wrapped in a ServiceException.
   */
  public static Date getExportDate(DataBinder binder, StreamDataBinder exportBinder) throws ServiceException {
    Date exportDate = null;
    Date exportEndDate = null;
    String exportDateStr = exportBinder.getLocal("aExportDate");
    String exportEndDateStr = exportBinder.getLocal("aExportEndDate");

    if ((exportDateStr == null) || (exportDateStr.trim().equals(""))) {
      exportDate = new Date(0L);
    }
    else {
      try
      {
        exportDate = binder.m_blDateFormat.parseDate(exportDateStr, null, null);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }
    }

    if ((exportEndDateStr == null) || (exportEndDateStr.trim().equals("")))
      exportEndDate = new Date();
    else {
      try
      {
        exportEndDate = binder.m_blDateFormat.parseDate(exportEndDateStr, null, null);
      }
      catch (Exception e) {
        throw new ServiceException(e);
      }
    }

    String lastModifiedDateStr = LocaleUtils.formatODBC(exportDate);
    exportBinder.putLocal("dLastModifiedDate", lastModifiedDateStr);
    String lastModifiedEndDateStr = LocaleUtils.formatODBC(exportEndDate);
    exportBinder.putLocal("dLastModifiedEndDate", lastModifiedEndDateStr);

    return exportDate;
  }

  public static void exportManifestItem(StreamDataBinder exportBinder, DataResultSet drset, String exportDate, boolean isIncludeDeleted, String manifestName, Workspace ws, Service service, DataBinder m_binder, Writer writer) throws DataException, ServiceException, IOException
  {
    // Action, result set name and class columns are each split on commas into parallel lists,
    // where position i of each list belongs together.
    String actions = IECommonUtils.getResultSetValue(drset, "ExportAction");
    Vector actionList = StringUtils.parseArrayEx(actions, ',', '^', true);
    int numActions = actionList.size();

    String rsetNames = IECommonUtils.getResultSetValue(drset, "ResultSetName");
    Vector rsetNameList = StringUtils.parseArrayEx(rsetNames, ',', '^', true);
    int numResultSets = rsetNameList.size();

    String parameter = IECommonUtils.getResultSetValue(drset, "ExportParameters");
    Vector parameterList = null;
    if (parameter != null) {
      parameterList = StringUtils.parseArrayEx(parameter, ',', '^', true);
    }

    String exportAdditionalRulesMethods = ResultSetUtils.getValue(drset, "ExportAdditionalRulesMethods");
    Vector exportAdditionalRulesMethodsList = null;

    if ((exportAdditionalRulesMethods != null) && (exportAdditionalRulesMethods.length() > 0)) {
      exportAdditionalRulesMethodsList = StringUtils.parseArrayEx(exportAdditionalRulesMethods, ',', '^', true);
    }

    String exportClasses = IECommonUtils.getResultSetValue(drset, "ExportClass");
    Vector exportClassList = StringUtils.parseArrayEx(exportClasses, ',', '^', true);
    int numClasses = exportClassList.size();

    // The loop stops at the shortest of the class, action and result set lists. For example,
    // classes "table,query" with a single action handle only index 0.
    for (int i = 0; (i < numClasses) && (numActions > i) && (numResultSets > i); ++i) {
      Vector subParameterList;
      Vector subRsetNameList;
      Vector subActionList;
      String exportClass = (String)exportClassList.elementAt(i);
      exportClass = exportClass.toLowerCase();
      subActionList = null;
      subRsetNameList = null;
      subParameterList = null;

      // A single class receives the whole action and result set lists and the parameter list; with
      // several classes, class i gets only entry i of each list and no parameters.
      if (numClasses == 1) {
        subActionList = actionList;
        subRsetNameList = rsetNameList;
        subParameterList = parameterList;
      }
      else {
        subActionList = new Vector();
        subActionList.addElement(actionList.elementAt(i));
        subRsetNameList = new Vector();
        subRsetNameList.addElement(rsetNameList.elementAt(i));
      }

      // Class names are compared in lower case, and an unrecognised class writes nothing for its
      // entry.
      if (exportClass.equals("shared"))
      {
        exportSharedTables(exportBinder, subActionList, subRsetNameList, writer);
      }
      else if (exportClass.equals("table"))
      {
        exportDBTables(exportBinder, subActionList, subRsetNameList, writer, ws);
      }
      else if (exportClass.equals("query"))
      {
        exportQueriedTables(exportBinder, service, m_binder, manifestName, subActionList, subRsetNameList, exportAdditionalRulesMethodsList, writer, ws);
      }
      else if (exportClass.equals("service"))
      {
        exportServices(exportBinder, exportDate, subActionList, subRsetNameList, subParameterList, writer, service, ws);
      }
    }

    // Deleted-object records are added only on request, and only after every class export for this
    // row has been written.
    if (!(isIncludeDeleted))
      return;
    IEDeleteUtils.includeDeletedObjects(exportBinder, exportDate, drset, rsetNameList, ws, writer);
  }

  /**
   * Pairs each shared table name with the result set name at the same index, stopping at the
   * shorter list; a name with no loaded table is skipped without error.
   */
  public static void exportSharedTables(StreamDataBinder exportBinder, Vector sharedList, Vector rsetNameList, Writer writer)
    throws IOException
  {
    int numShared = sharedList.size();
    int numResultSets = rsetNameList.size();
    int numToExport = numShared;
    if (numResultSets < numToExport) {
      numToExport = numResultSets;
    }
    for (int i = 0; i < numToExport; ++i) {
      String sharedName = (String)sharedList.elementAt(i);
      String rsetName = (String)rsetNameList.elementAt(i);
      DataResultSet drset = SharedObjects.getTable(sharedName);
      if (drset == null)
        continue;
      exportBinder.writeResultSet(rsetName, drset, writer);
    }
  }

  /**
   * Selects every row and column of each listed table and writes it under the result set name at
   * the same index, stopping at the shorter list.
   */
  public static void exportDBTables(StreamDataBinder exportBinder, Vector tableList, Vector rsetNameList, Writer writer, Workspace workspace)
    throws DataException, IOException
  {
    ResultSet rset;
    int numTables = tableList.size();
    int numResultSets = rsetNameList.size();
    int numToExport = numTables;
    if (numResultSets < numToExport) {
      numToExport = numResultSets;
    }
    for (int i = 0; i < numToExport; ++i) {
      String tableName = (String)tableList.elementAt(i);
      String rsetName = (String)rsetNameList.elementAt(i);
      String sql = "SELECT * FROM " + tableName;
      rset = workspace.createResultSetSQL(sql);
      exportBinder.writeResultSet(rsetName, rset, writer);
    }
  }

  public static void exportQueriedTables(StreamDataBinder exportBinder, Service service, DataBinder m_binder, String manifestName, Vector queryList, Vector rsetNameList, Vector exportAdditionalRulesMethodsList, Writer writer, Workspace workspace)
    throws DataException, ServiceException, IOException
  {
    int numResultSets = rsetNameList.size();
    int numQueries = queryList.size();
    int numToExport = numQueries;
    if (numResultSets < numToExport)
      numToExport = numResultSets;

    // The queries run against a fresh binder given the export binder's local data, so they can
    // reference values such as dLastModifiedDate set by getExportDate.
    DataBinder db = new DataBinder();

    db.setLocalData(exportBinder.getLocalData());

    for (int i = 0; i < numToExport; ++i) {
      String query = (String)queryList.elementAt(i);
      String rsetName = (String)rsetNameList.elementAt(i);
      String checkAdditionalRulesMethod = null;

      // The rules method list is indexed by query position, so entry i applies to query i.
      if (exportAdditionalRulesMethodsList != null) {
        checkAdditionalRulesMethod = (String)exportAdditionalRulesMethodsList.elementAt(i);
      }

      ResultSet rset = workspace.createResultSet(query, db);
      rset.setDateFormat(LocaleResources.m_odbcFormat);
      // A query that returns no rows is skipped, so no empty result set is written for it.
      if (!(rset.isRowPresent()))
        continue;
      // A null entry or the literal "idcnull" means the rows are written directly without a rules
      // step.
      if ((checkAdditionalRulesMethod == null) || (checkAdditionalRulesMethod.equalsIgnoreCase("idcnull")))
      {
        exportBinder.writeResultSet(rsetName, rset, writer);
      }
      else
      {
        writeResultSetCheckAdditionalRules(exportBinder, service, m_binder, manifestName, rsetName, rset, writer, checkAdditionalRulesMethod);
      }
    }
  }

  /**
   * Spools the query result to a stream file, then reads it back row by row into drs. Every 200
   * rows, and at the last row, a copy passes through checkExportAdditionalRules and the surviving
   * rows are written. The header is written once, from the first filtered batch.
   */
  public static void writeResultSetCheckAdditionalRules(StreamDataBinder exportBinder, Service service, DataBinder m_binder, String manifestName, String rsetName, ResultSet rset, Writer writer, String checkAdditionalRulesMethod) throws DataException, ServiceException, IOException
  {
    int i;
    boolean writeHeader = true;
    Properties fieldNames = null;

    // drs takes only rset's field layout and serves as the reusable batch buffer.
    DataResultSet drs = new DataResultSet();
    drs.copyFieldInfo(rset);

    if (drs == null) return;
    if (rset == drs)
    {
      return;
    }

    StreamResultSetWriter srsWriter = new StreamResultSetWriter();
    srsWriter.writeHDAHeader();

    DataBinder propsDB = new DataBinder();
    propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
    srsWriter.writeHDAProperties(propsDB);
    srsWriter.writeRSHeader("exportDataResults", rset);
    srsWriter.writeRSRows(rset);
    srsWriter.writeRSEnd();

    String srsFilepath = srsWriter.getFilepath();
    srsWriter.getNumRows();
    srsWriter.close();

    StreamResultSet streamRS = new StreamResultSet();
    // Reopens the spooled file as a standalone result set named exportDataResults, using the same
    // binder, and therefore the same UTC ODBC date format, that wrote it.
    streamRS.initStandAlone(srsFilepath, "exportDataResults", propsDB);

    int numFields = drs.getNumFields();
    int numRows = 0;

    streamRS.first();
    while (streamRS.isRowPresent()) {
      Vector vector = new IdcVector(numFields);

      // Values are read by column index, which lines up with drs because both the file and drs
      // take their fields from rset.
      for (i = 0; i < numFields; ++i) {
        vector.add(ResultSetUtils.getStringValueIfExists(streamRS, i));
      }

      drs.addRow(vector);
      ++numRows;
      streamRS.next();

      // Apply the rules and write out rows in batches of 200, plus the final partial batch
      if ((200 == numRows) || (!(streamRS.isRowPresent())))
      {
        // With 450 rows, the rules run on batches of 200, 200 and 50; the last batch fires because
        // streamRS has no further row.
        DataResultSet tempDrsToApplyRules = new DataResultSet();
        // The rules run on a copy, so drs can be cleared and refilled independently of what the
        // action returns.
        tempDrsToApplyRules.copy(drs);
        // fieldNames is still null for the first batch; later batches pass the map returned by the
        // header write so the original field names are restored.
        tempDrsToApplyRules = checkExportAdditionalRules(service, m_binder, rsetName, tempDrsToApplyRules, checkAdditionalRulesMethod, fieldNames);

        if (writeHeader) {
          fieldNames = exportBinder.writeResultSetHeader(rsetName, tempDrsToApplyRules, writer);
          writeHeader = false;
        }

        exportBinder.writeResultSetRow(tempDrsToApplyRules, writer);

        // Clearing both buffers and resetting numRows starts the next batch empty.
        drs.removeAll();
        tempDrsToApplyRules.removeAll();
        numRows = 0;
        tempDrsToApplyRules = null;
      }
    }

    // When the spooled file held no rows, no batch ran, so the header is written from rset's
    // fields and the result set is still closed properly.
    if (writeHeader) {
      fieldNames = exportBinder.writeResultSetHeader(rsetName, rset, writer);
      writeHeader = false;
    }

    exportBinder.writeResultSetEnd(writer);
  }

  /**
   * Adds the batch to the shared request binder as "ExportAdditionalRulesCheck_" plus the result
   * set name, runs the named action with that name as its only parameter, and then removes and
   * returns whatever result set is stored under that name. Removing it keeps the binder from
   * carrying the batch into the next call. When fieldNames is given, the original field names are
   * restored on the returned set.
   */
  public static DataResultSet checkExportAdditionalRules(Service service, DataBinder m_binder, String rsetName, DataResultSet drset, String checkAdditionalRulesMethod, Properties fieldNames)
    throws DataException, ServiceException
  {
    String additionalRulesCheckRsName = "ExportAdditionalRulesCheck_" + rsetName;
    Vector params = new Vector();
    params.add(additionalRulesCheckRsName);

    m_binder.addResultSet(additionalRulesCheckRsName, drset);
    service.doCodeWithActionParameters(checkAdditionalRulesMethod, params);

    DataResultSet additionalRulesFilteredSet = (DataResultSet)m_binder.removeResultSet(additionalRulesCheckRsName);

    if (fieldNames != null) {
      CUCommonUtils.cuRestoreOriginalDataResultFields(additionalRulesFilteredSet, fieldNames);
    }

    return additionalRulesFilteredSet;
  }

  public static void exportServices(StreamDataBinder exportBinder, String exportDate, List serviceList, List rsetNameList, List parameterList, Writer writer, Service svc, Workspace ws)
    throws DataException, ServiceException, IOException
  {
    int numServices = serviceList.size();
    int numResultSets = rsetNameList.size();
    int numToExport = numServices;
    if (numResultSets < numToExport)
      numToExport = numResultSets;

    for (int i = 0; i < numToExport; ++i)
    {
      // Each service name is paired with the result set name at the same index, stopping at the
      // shorter list, and runs as a separate request.
      String serviceName = (String)serviceList.get(i);
      String rsetName = (String)rsetNameList.get(i);

      // A name of the form "source/destination" renames the result set on export
      int nIndex = rsetName.indexOf("/");
      String rsetNameSrc = null;
      String rsetNameDst = null;

      // For a name such as "A/B", the service's result set A is written as B; without a slash,
      // both names are the same.
      if (nIndex != -1)
      {
        rsetNameSrc = rsetName.substring(0, nIndex);
        rsetNameDst = rsetName.substring(nIndex + 1);
      }
      else
      {
        rsetNameSrc = rsetName;
        rsetNameDst = rsetName;
      }

      ServiceData serviceData = ServiceManager.getService(serviceName);
      // An unknown service name aborts the whole export with a ServiceException.
      if (serviceData == null) {
        throw new ServiceException("The service '" + serviceName + "' does not exist.");
      }

      DataBinder serviceBinder = new DataBinder();

      // Parameters are name/value pairs
      for (int j = 0; (parameterList != null) && (j < parameterList.size()); j += 2)
      {
        // Entry j is a parameter name and entry j+1 its value, so the list is read two entries at
        // a time.
        String strName = (String)parameterList.get(j);
        String strValue = (String)parameterList.get(j + 1);
        serviceBinder.putLocal(strName, strValue);
      }

      // The new service runs with the calling service's user data, so its request is made as the
      // same user.
      Service service = ServiceManager.createService(serviceData.m_classID, ws, null, serviceBinder, serviceData);
      service.setUserData(svc.getUserData());
      service.createHandlersForService();
      service.initDelegatedObjects();

      // The date bounds are set after the service is built but before doRequest, so the request
      // sees the export window.
      serviceBinder.putLocal("dLastModifiedDate", exportDate);
      serviceBinder.putLocal("dLastModifiedEndDate", exportBinder.getLocal("dLastModifiedEndDate"));

      service.doRequest();

      // When the service produced no result set under the source name, nothing is written for this
      // pair.
      DataResultSet drset = (DataResultSet)serviceBinder.getResultSet(rsetNameSrc);
      if (drset != null)
        exportBinder.writeResultSet(rsetNameDst, drset, writer);
    }
  }

  public static void setFileServiceValues(String archiveFilePath, Service service)
    throws ServiceException
  {
    // Only a FileService is changed: it is set to send the archive file as a download named
    // UieArchive.hda without the cache-control header; any other service is left untouched.
    if (service instanceof FileService)
    {
      FileService fileService = (FileService)service;
      fileService.setConditionVar("SuppressCacheControlHeader", true);

      fileService.setDownloadName("UieArchive.hda");
      fileService.setDownloadFormat("application/octet-stream");
      fileService.setFile(archiveFilePath);
      fileService.setSendFile(true);
    }
  }

  public static Object idcVersionInfo(Object arg) {
    return ("releaseInfo=dev,releaseRevision=$Rev: 171447 $");
  }
}
