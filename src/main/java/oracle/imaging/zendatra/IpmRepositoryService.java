package oracle.imaging.zendatra;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.proxy.ProviderFileUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * IpmRepositoryService is an IPM service class that is responsible for providing services to retrieve repository
 * configuration (for example, fields), load a document into the repository, and check repository status.
 */
public class IpmRepositoryService extends AbstractIpmService {

  enum SystemFieldType {
    GENERAL,
    ANNOTATION,
    SUPPORTING_CONTENT
  }

  /**
   * Gets the version information of the products.
   */
  public void ipmGetVersion() {
    traceAction();
    m_binder.putLocal("IpmRepositoryVersion", Config.componentVersion());
    m_binder.putLocal("ProductVersion", VersionInfo.getProductVersion());
  }

  /**
   * Gets the configuration data: the names of the system fields together with their internal ids.
   */
  public void ipmGetConfig() throws DataException {
    traceAction();
    m_binder.putLocal("ipmAppListByUser", "1");

    DataResultSet systemFields = Config.systemFields();
    // internal ID - must exist!
    int idIndex = ResultSetUtils.getIndexMustExist(systemFields, "ipmInternalId");

    // load up our result set
    DataResultSet fields = new DataResultSet(new String[]{"dName", "ipmInternalId"});

    // first load the list from the system fields
    systemFields.first();
    while (systemFields.isRowPresent()) {
      Vector row = new Vector(2);
      String internalId = systemFields.getStringValue(idIndex);
      row.add(Config.getSystemFieldName(internalId));
      row.add(internalId);

      fields.addRow(row);
      systemFields.next();
    }

    // load any additional fields that might apply
    if (!IpmRepositoryUtils.isVersion10g()) {
      String[] additionalSystemFields = {
          "modifiedDate",
          "modifiedBy"
      };
      for (String additionalField : additionalSystemFields) {
        Vector row = new Vector(2);
        row.add(Config.getSystemFieldName(additionalField));
        row.add(additionalField);

        fields.addRow(row);
      }
    }

    m_binder.addResultSet("IpmRepository_SystemFields", fields);
  }

  /**
   * Determines if fast checkin has been forced by the installation.
   */
  public void ipmDetermineFastCheckinStatus() throws ServiceException, DataException {
    traceAction();
    // fast checkin is forced if a particular component is installed OR
    // a particular environment setting is set, depending on the version
    if (IpmRepositoryUtils.isVersion10g()) {
      IpmRepositoryUtils.traceVerbose(" checking installed components");
      DataResultSet components = SharedObjects.getTable("Components");
      String[] fields = new String[]{"name"};
      FieldInfo[] info = null;
      try {
        info = ResultSetUtils.createInfoList(components, fields, true);
      } catch (DataException e) {
        IdcMessage errMsg = new IdcMessage("csComponentTableFormatError");
        throw new ServiceException(e, errMsg);
      }
      components.first();
      while (components.isRowPresent()) {
        String name = components.getStringValue(info[0].m_index);
        if (name.equalsIgnoreCase("oraclefastcheckin") || name.equalsIgnoreCase("ejfastcheckin")) {
          IpmRepositoryUtils.traceVerbose(" fast checkin is forced");
          m_binder.putLocal("fastcheckin.forced", "1");
          return;
        }
        components.next();
      }
    }
    else {
      IpmRepositoryUtils.traceVerbose(" checking environment setting");
      if (SharedObjects.getEnvValueAsBoolean("useFastCheckin", false) ||
          SharedObjects.getEnvValueAsBoolean("DirectReleaseNewCheckinDoc", false)) {
        IpmRepositoryUtils.traceVerbose(" fast checkin is forced");
        m_binder.putLocal("fastcheckin.forced", "1");
        return;
      }
    }
    IpmRepositoryUtils.traceVerbose(" fast checkin not forced");
    m_binder.putLocal("fastcheckin.forced", "0");
  }

  /**
   * Determines if profile has been configured
   */
  public void ipmDetermineProfileStatus() {
    traceAction();
    String triggerField = IpmRepositoryProfileUtils.getTriggerField();
    if (triggerField != null) {
      IpmRepositoryUtils.traceVerbose(" profile enabled");
      m_binder.putLocal("profile.enabled", "1");
      m_binder.putLocal("profile.trigger", triggerField);
    }
    else {
      IpmRepositoryUtils.traceVerbose(" profile not enabled");
      m_binder.putLocal("profile.enabled", "0");
    }
  }

  /**
   * Determine if the repository is configured correctly
   */
  public void ipmDetermineRepositoryStatus() {
    traceAction();
    RepositoryStatus reposStatus = new RepositoryStatus(this);

    // is this a test?
    if (m_binder.getLocal("testSdata") != null) {
      reposStatus.setTestSdata(true);
    }
    RepositoryStatus.Status status = reposStatus.getRepositoryStatus();

    // insert the findings
    m_binder.putLocal("IpmRepositoryStatus", status.getCode().getStatusString());
    m_binder.putLocal("IpmRepositoryStatusOpenFields", Long.toString(status.getOpenFields()));
    m_binder.putLocal("IpmRepositoryStatusOpenGroupRoles", Long.toString(status.getOpenGroupRoles()));
    m_binder.putLocal("IpmRepositoryStatusOpenSData", Long.toString(status.getOpenSdata()));
    m_binder.putLocal("IpmRepositoryStatusOpenSecurityGroups", Long.toString(status.getOpenSecurityGroups()));

    traceStatus(status);
  }

  /**
   * Get information about the system. This includes Java, database and JDBC information.
   */
  public void ipmLoadSystemData() throws DataException {
    traceAction();
    // java information
    m_binder.putLocal("JavaVersion", System.getProperty("java.version"));

    IpmRepositoryUtils.loadDatabaseInfo(m_workspace, m_binder);

    m_binder.putLocal("JdbcDriver", Config.getEnvironmentString("JdbcDriver", ""));
    m_binder.putLocal(
      "JdbcConnectionString",
      Config.getEnvironmentString("JdbcConnectionString", "")
    );
  }

  /**
   * Get the name of the search engine in use
   */
  public void ipmLoadSearchEngineName() {
    traceAction();
    String engineName = IpmRepositoryUtils.getSearchEngineName(this);
    m_binder.putLocal("SearchEngineName", engineName);
  }

  private final int maxChunkSize = 512000;

  /**
   * Upload a file to the content server. This allows for a document service such as CHECKIN_NEW to interact with a local
   * file.
   */
  public void ipmUploadDocument() throws ServiceException, DataException {
    traceAction();
    String docDataLocation = m_binder.get("DocumentData:path");
    File tempFile = null;
    String localFilelocation = m_binder.getLocal("docDataLocation");
    if (localFilelocation == null || localFilelocation.isEmpty()) {
      String suffix = m_binder.get("dExtension");
      if (!suffix.startsWith(".")) {
        suffix = "." + suffix; // set the suffix
      }
      try {// use the temporary directory
        IpmRepositoryUtils.traceVerbose(" Local FileLocation: Creating new file location");
        String tempDir = DataBinder.getTemporaryDirectory();
        tempFile = File.createTempFile("ipm", suffix, new File(tempDir));
        localFilelocation = tempFile.getCanonicalPath();
      }
      catch (IOException e) {
        throw new ServiceException(e);
      }
    }
    else {
      IpmRepositoryUtils.traceVerbose(" Local FileLocation: " + localFilelocation);
      try {
        String basePath = new File(DataBinder.getTemporaryDirectory()).getCanonicalPath();
        File requestedFile = new File(localFilelocation).getCanonicalFile();
        if (!isInsideDirectory(requestedFile, basePath)) {
          String msg = LocaleUtils.encodeMessage("csInsufficientPrivilege", null);
          super.createServiceException(null, msg);
        }
        tempFile = requestedFile;
      }
      catch (IOException e) {
        throw new ServiceException(e);
      }
    }

    FileOutputStream fileOut = null;
    File dataFile = new File(docDataLocation);
    FileInputStream data = null;
    FileChannel fileChannel = null;
    try {
      IpmRepositoryUtils.traceVerbose(" Local FileLocation: " + localFilelocation);
      IpmRepositoryUtils.traceVerbose(" Data FileLocation: " + docDataLocation);
      IpmRepositoryUtils.traceVerbose(" Data File Exists: " + dataFile.exists());
      IpmRepositoryUtils.traceVerbose(" Data File Size: " + dataFile.length());
      ByteBuffer theData = ByteBuffer.allocate(maxChunkSize);
      fileOut = new FileOutputStream(tempFile, true);
      data = new FileInputStream(dataFile);
      fileChannel = data.getChannel();

      int dataRead = fileChannel.read(theData);
      IpmRepositoryUtils.traceVerbose(" Data bytes read: " + dataRead);
      if (dataRead > 0) {
        fileOut.write(theData.array(), 0, dataRead);
      }
      while (dataRead == maxChunkSize) {
        theData.clear();
        dataRead = fileChannel.read(theData);
        IpmRepositoryUtils.traceVerbose(" Data bytes read: " + dataRead);
        if (dataRead > 0) {
          fileOut.write(theData.array(), 0, dataRead);
        }
      }
      fileOut.flush();
      dataFile.delete();
    }
    catch (FileNotFoundException e) {
      throw new ServiceException(e);
    }
    catch (IOException e) {
      throw new ServiceException(e);
    }
    finally {
      try {
        if (fileOut != null) {
          fileOut.close();
        }
        if (fileChannel != null) {
          fileChannel.close();
        }
      }
      catch (Exception e) {
      }
      finally {
        try {
          if (data != null) {
            data.close();
          }
        }
        catch (Exception e) {
        }
      }
    }
    m_binder.removeLocal("docDataLocation");
    m_binder.putLocal("docDataLocation", localFilelocation);
  }

  private static boolean isInsideDirectory(File file, String basePath) {
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return file.getPath().startsWith(prefix);
  }

  /**
   * Performs a copy operation for a document associated with an application.
   */
  public void ipmCopyDocument() throws DataException, ServiceException, IOException {
    traceAction();

    String apIdField = getAppIdField();
    String appId = m_binder.get(apIdField);

    List<String> fields = FieldUtils.getApplicationFieldNames(appId);

    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    // we are going to be checking in a new document
    binder.putLocal("IdcService", "CHECKIN_NEW");

    ResultSet resultSet = m_binder.getResultSet("SOURCE_DOC_INFO");
    binder.putLocal(apIdField, appId);

    int index = 0;
    // Copy system fields from source docInfo.
    List<String> copiedSystemFields = getCopiedFields(SystemFieldType.GENERAL);
    for (String copiedField : copiedSystemFields) {
      index = ResultSetUtils.getIndexMustExist(resultSet, copiedField);
      binder.putLocal(copiedField, resultSet.getStringValue(index));
    }

    // if an exception is thrown about not finding a parameter we look inside the exception to verify it's of
    // type syParameterNotFound
    try {
      DataBinder xFerBinder = IpmRepositoryUtils.getDocFieldXFerBinder(m_binder, fields);
      binder.merge(xFerBinder);
    }
    catch (DataException e) {
      String msg = e.getLocalizedMessage();
      if (!msg.contains("!syParameterNotFound,")) {
        throw e;
      }
    }

    // id of the source document
    index = ResultSetUtils.getIndexMustExist(resultSet, "dID");
    String sourceId = resultSet.getStringValue(index);

    String filePath = IpmRepositoryUtils.getLocalFilePath(sourceId, super.m_workspace, super.getUserData().m_name);

    String newFilePath = copyFileInternally(filePath);
    binder.putLocal("dSecurityGroup", IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(appId));
    binder.putLocal("primaryFile", filePath);
    IpmRepositoryUtils.executeService(binder, super.m_workspace, super.getUserData().m_name, false);

    IpmRepositoryUtils.renameFile(newFilePath, filePath);

    String copiedDocId = binder.get("dID");
    String copiedDocName = binder.get("dDocName");
    super.getBinder().putLocal("dID", copiedDocId);
    super.getBinder().putLocal("dDocName", copiedDocName);

    // The copy needs supporting content too.
    copyChildDocuments(sourceId, copiedDocId, super.m_workspace);

  }

  private void copyChildDocuments(String parentId, String newParentId, Workspace ws) throws DataException, ServiceException, IOException {

    ResultSet supportResultSet = SupportingContentUtils.supportingDocInfo(parentId, "", ws);
    if (supportResultSet.first()) {
      List<String> ids = new ArrayList<String>();

      while (supportResultSet.isRowPresent()) {
        String childId = supportResultSet.getStringValueByName("dID");
        if (childId != null && childId.length() > 0) {
          ids.add(childId);
        }
        supportResultSet.next();
      }

      for (String id : ids) {
        DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
        // we are going to be checking in a new document
        binder.putLocal("IdcService", "CHECKIN_NEW");
        DataBinder resultBinder = IpmRepositoryUtils.getSimpleDocument(id, super.m_workspace, "IPM_SystemServiceUser", false);
        ResultSet resultSet = resultBinder.getResultSet("DOC_INFO");

        if (resultSet.isRowPresent()) {
          int index = 0;
          // Copy system fields from source docInfo.
          List<String> copiedSystemFields = getCopiedFields(SystemFieldType.SUPPORTING_CONTENT);
          for (String copiedField : copiedSystemFields) {
            index = ResultSetUtils.getIndexMustExist(resultSet, copiedField);
            binder.putLocal(copiedField, resultSet.getStringValue(index));
          }

          String parentIdField = Config.systemFieldParentId();
          binder.putLocal(parentIdField, newParentId);
        }

        String filePath = IpmRepositoryUtils.getLocalFilePath(id, super.m_workspace, "IPM_SystemServiceUser");
        String newFilePath = copyFileInternally(filePath);

        // Check in the original file; the internal copy restores it afterwards.
        binder.putLocal("primaryFile", filePath);

        IpmRepositoryUtils.executeService(binder, super.m_workspace, "IPM_SystemServiceUser", false);

        // Rename the copied file back to its original name
        IpmRepositoryUtils.renameFile(newFilePath, filePath);
      }
    }
    ResultSet annotationResultSet = SupportingContentUtils.annotationDocInfo(parentId, ws);
    if (annotationResultSet.first()) {
      List<String> ids = new ArrayList<String>();
      while (annotationResultSet.isRowPresent()) {
        String childId = annotationResultSet.getStringValueByName("dID");
        if (childId != null && childId.length() > 0) {
          ids.add(childId);
        }
        annotationResultSet.next();
      }

      for (String id : ids) {
        DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
        // we are going to be checking in a new document
        binder.putLocal("IdcService", "CHECKIN_NEW");
        DataBinder resultBinder = IpmRepositoryUtils.getSimpleDocument(id, super.m_workspace, "IPM_SystemServiceUser", false);
        ResultSet resultSet = resultBinder.getResultSet("DOC_INFO");

        if (resultSet.isRowPresent()) {
          int index = 0;
          // Copy system fields from source docInfo.
          List<String> copiedSystemFields = getCopiedFields(SystemFieldType.SUPPORTING_CONTENT);
          for (String copiedField : copiedSystemFields) {
            index = ResultSetUtils.getIndexMustExist(resultSet, copiedField);
            binder.putLocal(copiedField, resultSet.getStringValue(index));
          }

          String parentIdField = Config.systemFieldParentId();
          binder.putLocal(parentIdField, newParentId);
        }

        String filePath = IpmRepositoryUtils.getLocalFilePath(id, super.m_workspace, "IPM_SystemServiceUser");
        String newFilePath = copyFileInternally(filePath);

        // Check in the original file; the internal copy restores it afterwards.
        binder.putLocal("primaryFile", filePath);

        IpmRepositoryUtils.executeService(binder, super.m_workspace, "IPM_SystemServiceUser", false);

        // Rename the copied file back to its original name
        IpmRepositoryUtils.renameFile(newFilePath, filePath);
      }
    }
  }

  /**
   * Gets a List<String> of fields to copy for various field operations, for example, copy. The list depends on the
   * given field type; it is empty if the system fields could not be read.
   */
  private List<String> getCopiedFields(SystemFieldType fieldType) {
    List<String> copiedSystemFields = new ArrayList<String>();
    List<String> systemFields = new ArrayList<String>();
    try {
      systemFields.add("dDocAuthor");
      systemFields.add("dDocTitle");
      systemFields.add("dDocType");
      if (fieldType == SystemFieldType.GENERAL) {
        systemFields.add("dExtension");
        systemFields.add(Config.systemFieldBatchId());
        systemFields.add(Config.systemFieldBatchSeq());
        systemFields.add(Config.systemFieldCreator());
        systemFields.add(Config.systemFieldCreateDate());
      }
      else if (fieldType == SystemFieldType.ANNOTATION) {
        systemFields.add("dSecurityGroup");
        systemFields.add(Config.systemFieldRedaction());
      }
      else if (fieldType == SystemFieldType.SUPPORTING_CONTENT) {
        systemFields.add("dSecurityGroup");
        systemFields.add(Config.systemFieldSupportingContentKey());
      }
      copiedSystemFields = systemFields;
    }
    catch (DataException e) {
      IpmRepositoryUtils.traceVerbose("Error encounterd getting system fields.");
      if (SystemUtils.m_verbose) {
        e.printStackTrace();
        copiedSystemFields = Collections.emptyList();
      }
    }
    return copiedSystemFields;
  }

  /**
   * Delete documents.
   */
  public void ipmDeleteDocuments() throws DataException, ServiceException, IOException {
    // assumption is that we have been delivered a DataResultSet with the name DeletedDocIds
    // Each row will have properties for dDocName to delete the doc
    // each row will also have the other Appid fields.

    DataResultSet deletedDocs = (DataResultSet)m_binder.getResultSet("DeletedDocIds");
    // iterate over the rows, merge each row into the local data, then call the service
    if ((deletedDocs != null) && (deletedDocs.isRowPresent())) {
      Properties localData = m_binder.getLocalData();
      DataBinder oldBinder = m_binder;
      try {
        deletedDocs.first();
        while (deletedDocs.isRowPresent()) {
          Properties props = (Properties)localData.clone();
          Properties rowProps = deletedDocs.getCurrentRowProps();
          DataBinder.mergeHashTables(props, rowProps);

          m_binder.setLocalData(props);

          try {
            ResultSet rset = m_workspace.createResultSet("QdocName", m_binder);
            if (super.checkAccess(m_binder, rset, 4)) {
              IpmRepositoryUtils.traceVerbose("Deleting document " + rowProps);
              super.executeService("DELETE_BYNAME");
            }
            else {
              oldBinder.putLocal("IpmStatusCode", "-905");
              String msg = LocaleUtils.encodeMessage("csInsufficientPrivilege", null);
              super.createServiceException(null, msg);
            }
          }
          catch (ServiceException e) {
            String msg = e.getLocalizedMessage();
            addIpmStatusCodeToBinder(oldBinder, msg);
            if (!(msg.contains("!csRevisionNoLongerExists") || msg.contains("!csRevisionIsDeleted") || msg
              .contains("!csDeleteUnableToAccessRevList"))) {
              throw e;
            }
          }


          deletedDocs.next();
        }
      }
      finally {
        // the request's own values come back, keeping the status code a row has set
        String ipmStatusCode = oldBinder.getLocal("IpmStatusCode");
        m_binder = oldBinder;
        m_binder.setLocalData(localData);
        if (ipmStatusCode != null) {
          m_binder.putLocal("IpmStatusCode", ipmStatusCode);
        }
      }
    }
  }

  private void addIpmStatusCodeToBinder(DataBinder binder, String msg) {
    DataResultSet errorCodes = Config.errorCodes();
    if (errorCodes.first()) {
      do {
        Map row = errorCodes.getCurrentRowMap();
        String message = (String)row.get("csMessage");
        if (msg.contains(message)) {
          binder.putLocal("IpmStatusCode", (String)row.get("ipmCode"));
          return;
        }
      } while (errorCodes.next());
    }
  }

  /**
   * Move documents. This action is composed of: 1. Copy the field info from the docInfo to a new data binder 2. Add the
   * destination appId and security group 3. Perform the UPDATE_DOCINFO service with the new data binder 4. If step 3 was
   * successful, then use the history field information to provide historical information for the source document. Note:
   * the service is executed as the system service user.
   */
  public void ipmMoveDocument() throws DataException, ServiceException, IOException {
    traceAction();

    String rsDocInfoName = m_currentAction.getParamAt(0); // for example xInvoice_resultset
    String action = m_currentAction.getParamAt(1); // for example M (MOVE)
    String keyName = m_currentAction.getParamAt(2); // for example docInfo
    String docHistoryQuery = m_currentAction.getParamAt(3);

    // first, destination applicationId - all these fields have to be present or throw an exception
    String appIdFieldName = getAppIdField();
    String destinationAppId = m_binder.get(appIdFieldName);
    String locale = m_binder.getAllowMissing("UserLocale");
    String userDateFormat = m_binder.getAllowMissing("UserDateFormat");

    // the user has to have write privileges on the securitygroup
    // or an error must be thrown
    List<String> destinationAppFields = FieldUtils.getApplicationFieldNames(destinationAppId);
    String destinationSecurityGroup = IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(destinationAppId);
    int privilege = IpmRepositorySecurityUtils.getUserPrivilege(getUserData(), destinationSecurityGroup);
    if (false == StringUtils.convertToBool(IpmRepositorySecurityUtils.getWritePrivilege(privilege), false)) {
      String errMsg = LocaleUtils.encodeMessage("csChangeGroupPermissionDenied", null);
      createServiceExceptionEx(null, errMsg, -18); // -18 is permission denied
    }

    DataBinder binder = m_binder.createLocaleEquivalentDataBinder();
    // we are going to update the document info
    binder.putLocal("IdcService", "UPDATE_DOCINFO");
    if (locale != null && locale.length() > 0) {
      binder.putLocal("UserLocale", locale);
    }
    if ((userDateFormat != null) && (userDateFormat.trim().length() > 0)) {
      binder.putLocal("UserDateFormat", userDateFormat);
    }

    ResultSet resultSet = m_binder.getResultSet(rsDocInfoName);
    resultSet.first();
    FieldInfo[] infoList = ResultSetUtils.createInfoList(resultSet, null, false);
    for (int i = 0; i < infoList.length; i++) {
      String name = infoList[i].m_name;
      if (!name.startsWith("xIPM_APP_")) {
        int index = infoList[i].m_index;
        String value = resultSet.getStringValue(index);
        IpmRepositoryUtils.copyFieldToBinder(m_binder, binder, name, value, infoList[i].m_type);
      }
    }
    binder.putLocal(appIdFieldName, destinationAppId);
    binder.putLocal("dSecurityGroup", destinationSecurityGroup);

    // initialize the profile
    IpmRepositoryProfileUtils.init();
    String triggerFieldName = IpmRepositoryProfileUtils.getTriggerField();
    if (triggerFieldName != null && !"dSecurityGroup".equals(triggerFieldName)) {
      String triggerValue = IpmRepositoryProfileUtils.getTriggerValue(destinationAppId);
      if (triggerValue == null) {
        triggerValue = "";
      }
      binder.putLocal(triggerFieldName, triggerValue);
    }

    DataBinder xFerBinder = IpmRepositoryUtils.getDocFieldXFerBinder(m_binder, destinationAppFields);
    binder.merge(xFerBinder);

    IpmRepositoryUtils.traceVerbose("Data for move document\n" + binder.toString());
    IpmRepositoryUtils.executeServiceWithLocalizedBinder(
      binder,
      super.m_workspace,
      "IPM_SystemServiceUser",
      false
    );
    AuditUtils.addDocHistory(rsDocInfoName, action, keyName, docHistoryQuery, m_binder, m_workspace, this);
  }

  public void ipmGetDocuments() throws DataException, ServiceException {
    traceAction();

    String docRsName = m_currentAction.getParamAt(0);
    DataResultSet documents = (DataResultSet)m_binder.getResultSet(docRsName);
    if (documents == null || !documents.isRowPresent()) {
      String msg = LocaleUtils.encodeMessage("csResultSetNotFoundOrEmpty", null, docRsName);
      super.createServiceException(null, msg);
    }
    int nameIndex = ResultSetUtils.getIndexMustExist(documents, "dDocName");
    int revIndex = ResultSetUtils.getIndexMustExist(documents, "dRevisionID");

    // add the result for all entries
    documents.mergeFieldsWithFlags(getAdditionalDocumentsFields(), 2);
    // update the indexes to match
    int rsNameIndex = ResultSetUtils.getIndexMustExist(documents, "rsName");
    int rsMessageIndex = ResultSetUtils.getIndexMustExist(documents, "rsStatusMessage");

    int i = 0; // keeps the result set names unique
    documents.first();
    while (documents.isRowPresent()) {
      // loop over all the documents and get their doc info and add it to the binder
      String docName = documents.getStringValue(nameIndex);
      String revisionId = documents.getStringValue(revIndex);
      IpmRepositoryUtils.traceVerbose(" processing " + docName + ", " + revisionId);
      int revId = -1;
      try {
        revId = Integer.parseInt(revisionId);
      }
      catch (NumberFormatException e) {
        documents.setCurrentValue(rsMessageIndex, e.getMessage());
        IpmRepositoryUtils.traceVerbose("  Error. Revision Id is not parsable, " + revisionId);
        documents.next();
        continue;
      }

      // get the document info
      // use the simple doc info service calls
      String service = "IPM_DOC_INFO_SIMPLE_BY_NAME";

      // put required information into the binder
      m_binder.putLocal("dDocName", docName);
      if (revId > 0) {
        service = "IPM_DOC_INFO_SIMPLE_BY_REVID";
        m_binder.putLocal("dRevisionID", revId + "");
      }
      else {
        // by revision isn't good
        m_binder.removeLocal("dRevisionID");
      }

      try {
        executeSafeServiceInNewContext(service, false);
        DataResultSet drset = new DataResultSet();
        ResultSet resultSet = m_binder.getResultSet("DOC_INFO");
        drset.copy(resultSet);

        // add the result for all entries
        drset.mergeFieldsWithFlags(getAdditionalDocInfoFields(), 2);
        drset.first();
        if (drset.isRowPresent()) {
          // which indexes to change
          int isLatestIndex = ResultSetUtils.getIndexMustExist(drset, "IPMSYS_IS_LATEST");
          int modifiedByIndex = ResultSetUtils.getIndexMustExist(drset, "IPMSYS_MODIFIED_BY");
          int modifiedDateIndex = ResultSetUtils.getIndexMustExist(drset, "IPMSYS_MODIFIED_DATE");
          int checkoutDateIndex = ResultSetUtils.getIndexMustExist(drset, "IPMSYS_CHECKOUT_DATE");

          // we need to find out who is the latest in the set of revisions and available
          // and if we are the latest one or them
          boolean isLatest = false;
          String latestAuthor = null;
          String latestDate = null;
          ResultSet revisions = m_binder.getResultSet("DocRevisions");
          // find the first entry with release state N, Y, U or E
          revisions.first();
          while (revisions.isRowPresent()) {
            if (revisions.getStringValueByName("dReleaseState").equalsIgnoreCase("N")
              || revisions.getStringValueByName("dReleaseState").equalsIgnoreCase("Y")
              || revisions.getStringValueByName("dReleaseState").equalsIgnoreCase("U")
              || revisions.getStringValueByName("dReleaseState").equalsIgnoreCase("E")) {
              break;
            }
            revisions.next();
          }
          if (revisions.isRowPresent() && revisions.getStringValueByName("dID").equals(
            drset.getCurrentRowMap().get("dID"))) {
            isLatest = true;
            // pass in this row's data
            latestAuthor = drset.getStringValueByName("dDocAuthor");
            latestDate = drset.getStringValueByName("dCreateDate");
          }
          else if (revisions.isRowPresent()) {
            // pass in data from the latest Y, N, U, E revision
            latestAuthor = revisions.getStringValueByName("dDocAuthor");
            latestDate = revisions.getStringValueByName("dCreateDate");
          }
          // load the results into the current row

          drset.setCurrentValue(isLatestIndex, isLatest ? "1" : "0");
          drset.setCurrentValue(modifiedByIndex, latestAuthor != null ? latestAuthor : "");
          drset.setCurrentValue(modifiedDateIndex, latestDate != null ? latestDate : "");
          String checkoutDate = null; // the checkout date is not determined
          drset.setCurrentValue(checkoutDateIndex, checkoutDate != null ? checkoutDate : "");
          IpmRepositorySecurityUtils.addDocPermissions(drset, super.getUserData());
        }
        String rsName = "DOC_INFO_" + i;
        m_binder.addResultSet(rsName, drset);
        // update rsname
        documents.setCurrentValue(rsNameIndex, rsName);
      }
      catch (ServiceException e) {
        // this is a pass through error
        if (SystemUtils.m_verbose) {
          IpmRepositoryUtils.traceVerbose("  error with " + docName + ", " + revId);
        }
        // Load the error message
        documents.setCurrentValue(rsMessageIndex, m_binder.getLocal("StatusMessage"));
      }

      // clean the loaded data from the binder
      m_binder.removeLocal("dID");
      m_binder.removeResultSet("DOC_INFO");
      m_binder.removeResultSet("DocRevisions");
      m_binder.removeLocal("StatusCode");
      m_binder.removeLocal("StatusMessage");
      i++;
      documents.next();
    }
  }

  /**
   * Retrieve lifecycle storage information
   */
  public void ipmGetLifecycleData() throws ServiceException {
    String name = "DefaultFileStore";

    DataResultSet typeSet = SharedObjects.getTable("ProviderTypes");
    Vector row = typeSet.findRow(0, "FileStore");
    if (null == row) {
      return;
    }
    Properties props = typeSet.getCurrentRowProps();
    Properties localData = m_binder.getLocalData();
    DataBinder.mergeHashTables(localData, props);
    Provider provider = Providers.getFromAllProviders("DefaultFileStore");
    if (provider == null) {
      return;
    }
    DataBinder.mergeHashTables(localData, provider.getProviderData().getLocalData());
    DataBinder.mergeHashTables(localData, provider.getProviderState());
    DataBinder provData = ProviderFileUtils.readProviderFile("DefaultFileStore", true);
    m_binder.merge(provData);
  }

  public void ipmBatchDocument() throws DataException, ServiceException {
    traceAction();
    // get the batch Id action param and value from the databinder
    String batchId = m_binder.get(m_currentAction.getParamAt(0));
    String batchSeq = m_binder.get(m_currentAction.getParamAt(1));
    String internalAppId = m_binder.get(m_currentAction.getParamAt(2));
    String documentNameKey = m_currentAction.getParamAt(3);
    String applicationIdKey = m_currentAction.getParamAt(4);

    // query the Revisions table, DocMeta table for the record and
    // also get the imaging id of the application

    String dDocName = null;
    String appId = null;
    String sqlFormat =
      "SELECT dDocName, %1$s FROM Revisions, DocMeta WHERE (Revisions.dID = DocMeta.dID) AND (Revisions.dStatus<>'DELETED') AND (%2$s = '%3$s') AND (%4$s = '%5$s') AND (%6$s = '%7$s')";
    String sql =
      String.format(
        Locale.ENGLISH,
        sqlFormat,
        Config.systemFieldAppId(),
        Config.systemFieldBatchId(),
        escapeSqlString(batchId),
        Config.systemFieldBatchSeq(),
        escapeSqlString(batchSeq),
        Config.systemFieldAppId(),
        escapeSqlString(internalAppId)
      );
    ResultSet rs = m_workspace.createResultSetSQL(sql);

    if (rs.isRowPresent() && rs.first()) {
      dDocName = ResultSetUtils.getValue(rs, "dDocName");
      ApplicationData appData = ImagingData.getApplicationData(internalAppId);
      appId = appData.getImagingId();
    }
    if (dDocName == null || appId == null) {
      if (SystemUtils.m_verbose) {
        IpmRepositoryUtils.traceVerbose(" Did not find a document with batch Id = " + batchId + ", batch Seq = " + batchSeq + ", internal app Id = " + internalAppId
        );
      }
      m_binder.putLocal(documentNameKey, "");
      m_binder.putLocal(applicationIdKey, "");
    }
    else {
      if (SystemUtils.m_verbose) {
        IpmRepositoryUtils.traceVerbose("Found document, " + dDocName + ", with batch Id = " + batchId + ", batch Seq = " + batchSeq + ", internal app Id = " + internalAppId
        );
      }
      m_binder.putLocal(documentNameKey, dDocName);
      m_binder.putLocal(applicationIdKey, appId);
    }
  }

  /**
   * Escapes a value for use inside a quoted SQL string literal.
   */
  private static String escapeSqlString(String value) {
    return String.valueOf(value).replace("'", "''");
  }

  private static Vector getAdditionalDocumentsFields() {
    Vector v = new Vector();
    FieldInfo fi = new FieldInfo();
    fi.m_name = "rsName";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "rsStatusMessage";
    fi.m_type = 6;
    v.addElement(fi);
    return v;
  }

  private static Vector getAdditionalDocInfoFields() {
    Vector v = new Vector();
    FieldInfo fi = new FieldInfo();
    fi.m_name = "IPMSYS_IS_LATEST";
    fi.m_type = 1;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IPMSYS_MODIFIED_BY";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IPMSYS_MODIFIED_DATE";
    fi.m_type = 5;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IPMSYS_CHECKOUT_DATE";
    fi.m_type = 5;
    v.addElement(fi);
    return v;
  }

  private static String copyFileInternally(String filePath) throws IOException {

    String path = IpmRepositoryUtils.getPathFromPathName(filePath);
    String fileName = IpmRepositoryUtils.getFileNameFromPathName(filePath);
    String extension = IpmRepositoryUtils.getFileExtension(filePath);

    String newFilePath = path + "/" + fileName + "Copy." + extension;

    IpmRepositoryUtils.copyFile(filePath, newFilePath);
    return newFilePath;
  }


  /**
   * Version info.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 161706 $";
  }
}
