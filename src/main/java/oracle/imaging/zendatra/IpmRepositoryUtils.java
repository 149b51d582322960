/*
 * Static helpers that run server services in-process, look up and delete documents, copy metadata
 * values between binders, split file paths and read server configuration. Every service helper
 * follows one path: it fills a fresh binder from createSafeDataBinder with IdcService and its
 * parameters, then runServiceAsUser resolves that service and runs it against the workspace as a named user.
 * The caller then reads results back from the same binder. When errors are suppressed, the failure
 * is left in the binder's StatusCode and StatusMessage instead of being thrown. The class holds no
 * state of its own between calls.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class IpmRepositoryUtils
{

  /**
   * The flags are distinct powers of two, so they can be OR'ed into one mask and tested with AND;
   * annotations plus sticky notes gives 1 | 8 = 9, and 9 & HAS_STANDARD_REDACTIONS is 0.
   */
  public static final int HAS_ANNOTATIONS = 1;
  public static final int HAS_STANDARD_REDACTIONS = 2;
  public static final int HAS_RESTRICTED_REDACTIONS = 4;
  public static final int HAS_STICKY_NOTES = 8;

  /**
   * Returns errValue for anything Integer.parseInt rejects: null, empty, surrounding spaces,
   * fractions or values beyond int range. For example "42" gives 42, while " 42" and "4.2" both
   * give errValue.
   */
  public static int getStringAsInt(String stringValue, int errValue)
  {
    int valueAsInt;
    try
    {
      valueAsInt = Integer.parseInt(stringValue);
    }
    catch (NumberFormatException e)
    {
      valueAsInt = errValue;
    }
    return valueAsInt;
  }

  /**
   * Convenience method for writing message to the trace log.
   * 
   * @param text
   *          trace message
   */
  public static void trace(String text)
  {
    SystemUtils.trace("ipmrepos", text);
  }

  /**
   * Convenience method for writing verbose message to the trace log. Writes
   * message only if the trace log is in verbose mode.
   * 
   * @param text
   *          trace message
   */
  public static void traceVerbose(String text)
  {
    // Only the trace call is skipped when verbose is off; the caller has already built the message
    // string by then.
    if (SystemUtils.m_verbose)
    {
      SystemUtils.trace("ipmrepos", text);
    }
  }

  /**
   * Converts column names to the correct case for columns after getting the
   * DatabasePreserveCase environment value.
   * 
   * @param colName
   *          column name
   * @return uppercase or unchanged column name
   */
  @Deprecated
  public static String mapColCase(String colName)
  {
    if (SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false))
    {
      return colName.toUpperCase();
    }
    else
    {
      return colName;
    }
  }

  /**
   * Execute a service after localizing the service's DataBinder.
   * @param binder the already setup databinder, including the request info
   * @param workspace workspace for make and rollback
   * @param userName the username to execute as
   * @param suppressServiceError true if errors are not to be treated as exceptional conditions
   * @throws DataException if the service name is missing or no such service is defined
   * @throws ServiceException for errors executing the service
   */
  static void executeServiceWithLocalizedBinder(DataBinder binder,
                                                Workspace workspace, String userName,
                                                boolean suppressServiceError)
    throws DataException, ServiceException
  {
    // Same as executeService, except the new service localizes the binder before any user data is
    // attached or any action runs.
    runServiceAsUser(binder, workspace, userName, suppressServiceError, true);
  }

  /**
   * Execute a service without localizing the service's DataBinder.
   * @param binder the already setup databinder, including the request info
   * @param workspace workspace for make and rollback
   * @param userName the username to execute as
   * @param suppressServiceError true if errors are not to be treated as exceptional conditions
   * @throws DataException if the service name is missing or no such service is defined
   * @throws ServiceException for errors executing the service
   */
  static void executeService(DataBinder binder, Workspace workspace,
                             String userName, boolean suppressServiceError)
    throws DataException, ServiceException
  {
    runServiceAsUser(binder, workspace, userName, suppressServiceError, false);
  }

  /**
   * Runs the service named by the binder's IdcService as userName and leaves its response in that
   * same binder. Only ServiceException is captured for the suppress decision; a DataException or
   * runtime error still propagates, but only after the finally block has cleaned up.
   */
  private static void runServiceAsUser(DataBinder binder, Workspace workspace, String userName,
                           boolean suppressServiceError, boolean localizeBinder)
    throws DataException, ServiceException
  {
    ServiceException error;
    Service service = null;
    String cmd = binder.getLocal("IdcService");
    
    if (cmd == null)
    {
      // A binder without IdcService cannot be dispatched, so this fails before any service object
      // is created.
      throw new DataException("!csIdcServiceMissing");
    }

    ServiceData serviceData = ServiceManager.getFullService(cmd);
    if (serviceData == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("!csNoServiceDefined",
        null, cmd));
    }

    // The service is built on the caller's binder, so everything the actions write is visible to
    // the caller afterwards.
    service = ServiceManager.createService(serviceData.m_classID, workspace,
      null, binder, serviceData);

    if (localizeBinder)
    {
      service.localizeBinder();
    }
    
    //load UserData
    UserData fullUserData = getFullUserData(userName, service, workspace);
    // The user data is set before any action runs, so every step below executes under userName's
    // profile.
    service.setUserData(fullUserData);
    //set caller info;
    binder.m_environment.put("REMOTE_USER", userName);

    error = null;
    try
    {
      // The steps run in lifecycle order: delegates are set up before the security check, the
      // check comes before preActions, and subject and topic updates happen only after postActions
      // succeeds. A failure at any step skips the rest.
      service.setSendFlags(true, true);
      service.initDelegatedObjects();
      // Check the service permissions.
      service.globalSecurityCheck();
      service.preActions();
      service.doActions();
      service.postActions();
      service.updateSubjectInformation(true);
      service.updateTopicInformation(binder);
    }
    catch (ServiceException e)
    {
      error = e;
    }
    finally
    {
      // cleanUp and the connection release run whether or not an action threw. The connection is
      // released even when the caller supplied the workspace, so no connection is held after this
      // returns.
      service.cleanUp(true);
      workspace.releaseConnection();
    }
    if (error != null)
    {
      if(!suppressServiceError)
      {
        // A new exception wraps the original as its cause and keeps its error code and message.
        throw new ServiceException(error, error.m_errorCode, error.getMessage(),new Object[]{});
      }
      else
      {
        // save status code to local data
        if (binder.getLocal("StatusCode") == null)
        {
          // An existing StatusCode is left alone, so a status the service already recorded takes
          // precedence, and StatusMessage is written only together with it. For example, a failure
          // with error code -2 and no prior status leaves StatusCode "-2" in local data.
          binder.putLocal("StatusCode", String.valueOf(error.m_errorCode));
          binder.putLocal("StatusMessage", error.getMessage());
        }
      }
    }
  }

  /**
   * Read user data from database for specified user.
   * 
   * @param userName
   *          user name
   * @param context
   *          execution context
   * @param workspace
   *          workspace
   * @return caller data with all attributes obtained from database
   * @throws DataException
   *           if error occurs reading database
   * @throws ServiceException
   */
  static UserData getFullUserData(String userName, ExecutionContext context,
                                  Workspace workspace) throws DataException,
                                                              ServiceException
  {
    // With no workspace given, the system workspace is borrowed and its connection is released
    // afterwards. A workspace supplied by the caller is left for the caller to release.
    boolean newWorkspace = false;
    if (workspace == null)
    {
      workspace = getSystemWorkspace();
      newWorkspace = true;
    }

    UserData userData;
    try
    {
      userData = UserStorage.retrieveUserDatabaseProfileDataFull(userName, workspace, null, context, 
                                                                        true, // sensitive data needed
                                                                        true);//calledByAServiceThread
    }
    finally
    {
      if (newWorkspace)
      {
        workspace.releaseConnection();
      }
    }

    return userData;
  }

  /**
   * Get the database {@link Workspace} from the framework.
   * 
   * @return system database workspace
   */
  public static Workspace getSystemWorkspace()
  {
    // Stays null when no SystemDatabase provider is registered, so callers must handle a null
    // return.
    Workspace workspace = null;

    Provider wsProvider = Providers.getProvider("SystemDatabase");
    if (wsProvider != null)
    {
      workspace = (Workspace)wsProvider.getProvider();
    }

    return workspace;
  }

  /**
   * Runs the GET_FILE service to obtain the local file path of a document
   * given its dID.
   * @param dID {@link String} - Document ID
   * @param workspace {@link Workspace} - Workspace object
   * @param userName {@link String} - user to run the service as
   * @return {@link String} - path to local file
   * @throws DataException if error obtaining local path
   * @throws ServiceException if error obtaining local path
   */
  public static String getLocalFilePath(String dID, Workspace workspace, String userName)
    throws DataException, ServiceException
  {
    // Errors are not suppressed, so a failed GET_FILE surfaces as an exception. The result is
    // whatever the service left in the binder's FilePath value.
    DataBinder binder = createSafeDataBinder();
    binder.putLocal("IdcService", "GET_FILE");
    binder.putLocal("dID", dID);

    executeService(binder, workspace, userName, false);

    return binder.getLocal("FilePath");
  }

  // File Utils //

  public static void copyFile(String oldName, String newName)
    throws IOException
  {

    // FileOutputStream truncates and overwrites an existing target file. An IOException from
    // opening or transferring reaches the caller unchanged.
    File in = new File(oldName);
    File out = new File(newName);

    FileChannel inChannel = null;
    FileChannel outChannel = null;

    FileInputStream fis = null;
    FileOutputStream fos = null;
    try
    {
      fis = new FileInputStream(in);
      fos = new FileOutputStream(out);

      inChannel = fis.getChannel();
      outChannel = fos.getChannel();
      inChannel.transferTo(0, inChannel.size(), outChannel);

    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      // The nested finally makes sure the output side is still closed when closing the input side
      // throws.
      try
      {
        if (inChannel != null)
          inChannel.close();

        if (fis != null)
          fis.close();
      }
      finally
      {
        if (outChannel != null)
          outChannel.close();

        if (fos != null)
          fos.close();
      }
    }
  }

  /**
   * Renames a file.
   * 
   * @param oldName
   * @param newName
   */
  public static void renameFile(String oldName, String newName)
    
  {
    File file = new File(oldName);
    File file2 = new File(newName);
    file.renameTo(file2);

  }

  public static String getFileExtension(String fileName)
  {
    String fileExtension = "";
    // Takes everything after the last dot, without the dot: "scan.page1.tif" gives "tif", while
    // "README" and "name." both give "".
    int indexLast = fileName.lastIndexOf(".");
    if (indexLast > -1)
    {
      fileExtension = fileName.substring(indexLast + 1);
    }
    return fileExtension;
  }

  /**
   * Returns the file name from a path/file name.
   * 
   * @param fileName
   * @return file name
   */
  public static String getFileNameFromPathName(String fileName)
  {
    String docTitle = null;
    // The slash is searched only when the name has no backslash, so a mixed path splits at its
    // last backslash. The directory part is removed first, then everything from the last dot:
    // C:\scans\inv.2.tif gives "inv.2". A path ending in a separator keeps the whole string before
    // the extension step.
    int indexLast = fileName.lastIndexOf("\\");
    if (indexLast < 0)
      indexLast = fileName.lastIndexOf("/");

    docTitle = fileName;
    if (indexLast > -1)
    {
      if (fileName.length() > indexLast + 1)
      {
        docTitle = fileName.substring(indexLast + 1);
      }
    }

    indexLast = docTitle.lastIndexOf(".");
    if (indexLast > -1)
      docTitle = docTitle.substring(0, indexLast);

    return docTitle;
  }

  /**
   * Uses the same backslash-then-slash search and returns the text before the separator, without
   * it: "/data/in/a.tif" gives "/data/in", and a bare file name gives "".
   */
  public static String getPathFromPathName(String fileName)
  {
    String docPath = "";
    int indexLast = fileName.lastIndexOf("\\");
    if (indexLast < 0)
      indexLast = fileName.lastIndexOf("/");

    if (indexLast > -1)
    {
      if (fileName.length() > indexLast + 1)
      {
        docPath = fileName.substring(0, indexLast);
      }
    }
    return docPath;
  }

  // Service Utils //

  /**
   * This creates a DataBinder with the Imaging safe environment.
   * @return The newly created DataBinder.
   */
  static DataBinder createSafeDataBinder()
  {
    // Every service helper here and in MetaDataUtils builds its request binder through this one
    // method, starting from SharedObjects.getSafeEnvironment().
    return new DataBinder(SharedObjects.getSafeEnvironment());
  }
  
  /**
   * Returns the binder the DOC_INFO_SIMPLE service filled. With suppressServiceError true, a
   * failure appears as StatusCode and StatusMessage in its local data instead of as an exception.
   */
  public static DataBinder getSimpleDocument(String dID, Workspace workspace,
                                             String userName, boolean suppressServiceError)
    throws DataException, ServiceException
  {
    DataBinder binder = createSafeDataBinder();
    binder.putLocal("IdcService", "DOC_INFO_SIMPLE");
    binder.putLocal("dID", dID);

    executeService(binder, workspace, userName, suppressServiceError);
    
    return binder;
  }
  
  public static DataBinder getDocumentByName(String dDocName, Workspace workspace,
                                             String userName, boolean suppressServiceError)
    throws DataException, ServiceException
  {
    DataBinder binder = createSafeDataBinder();
    binder.putLocal("IdcService", "DOC_INFO_BY_NAME");
    binder.putLocal("dDocName", dDocName);

    executeService(binder, workspace, userName, suppressServiceError);
    
    return binder;
  }


  /*
   * Delete all revisions for a docEntry
   * @throws ServiceException if error occurs 
   */
  public static void deleteDocument(String dId, Workspace workspace)
      throws DataException, ServiceException
  {
    // DELETE_DOC always runs as the fixed system service user, not as any caller.
    traceVerbose("Deleting all revisions for dID = " + dId);
    DataBinder binder = createSafeDataBinder();
    binder.putLocal("IdcService", "DELETE_DOC");
    binder.putLocal("dID", dId);

    try
    {
      executeService(binder, workspace, "IPM_SystemServiceUser", false);
    }
    catch (ServiceException se)
    {
      // A failure whose message contains either key is swallowed, so deleting a dID that is
      // already gone is a no-op. Any other failure is rethrown unchanged.
      String msg = se.getLocalizedMessage();

      //Ignore the error if the document no longer exists in repository
      if(!msg.contains("!csRevisionNoLongerExists") &&
         !msg.contains("!csRevisionIsDeleted"))
      {
        throw se;
      }
    }
  }

  /**
   * Checks whether the input is the name of a document type which has been
   * registered as an Imaging doc type.
   * 
   * @param docType
   *          document type
   * @return true if document type is registered as a doc type, false otherwise
   * @throws DataException
   *           if a DataException occurs
   */
  @Deprecated
  public static boolean isImagingDocType(String docType)
    throws DataException
  {
    // A null type is never registered; otherwise the result is whether Config.docTypes() has a row
    // whose dDocType column matches.
    if (docType != null)
    {
      DataResultSet docTypes = Config.docTypes();
      int docTypeIndex = ResultSetUtils.getIndexMustExist(docTypes, "dDocType");

      // is there a matching docType?
      Vector row = docTypes.findRow(docTypeIndex, docType);

      return row != null;
    }
    else
    {
      return false;
    }
  }

  @Deprecated
  static boolean hasDecimalTypeSupport() throws ServiceException
  {
    // Probing by reflection lets this run whether or not FieldInfo declares DECIMAL. getField only
    // sees public fields, so a non-public DECIMAL still counts as unsupported.
    boolean hasSupport = false;

    //Decimal fields are supported if FieldInfo has a "DECIMAL" field.
    try
    {
      Class c = Class.forName(FieldInfo.class.getName());
      c.getField("DECIMAL");
      hasSupport = true;
    }
    catch (NoSuchFieldException e)
    {
      //class does not have the DECIMAL field
    }
    catch (ClassNotFoundException e)
    {
      throw new ServiceException("Error determining decimal support.", e);
    } 
    
    return hasSupport;
  }

  static String getSearchEngineName(ExecutionContext context)
  {
    CommonSearchConfig csc = SearchIndexerUtils.retrieveSearchConfig(context);
    return csc.getCurrentEngineName();
  }

  static boolean isOracleTextSearch(ExecutionContext context)
  {
    boolean oracleTextSearch = false;
    String engineName = getSearchEngineName(context);
    // The match ignores case, so "OracleTextSearch" also counts; a null engine name gives false.
    if ("ORACLETEXTSEARCH".equalsIgnoreCase(engineName))
      oracleTextSearch = true;
    return oracleTextSearch;
  }

  /**
   * Get viewer URL format string.
   * 
   * @param internalAppId
   *          internal Application ID of registered viewer application
   * @return viewer URL format string or <code>null</code>
   * @throws ServiceException
   *           if internal error occurs
   */
  static String getViewerUrlFormat(String internalAppId)
    throws ServiceException
  {
    // Returns null both when no application is registered under internalAppId and when it has no
    // viewer URL format, so callers cannot tell those cases apart.
    ApplicationData appData = ImagingData.getApplicationData(internalAppId);

    if (appData != null && appData.getViewerUrlFormat() != null)
    {
      return appData.getViewerUrlFormat();
    }
    else
    {
      return null;
    }
  }

  /**
   * Transfer field values to new DataBinder
   * 
   * @param sourceBinder
   *          DataBinder used to access source fields
   * @param fields
   *          list of fields to transfer
   * @throws DataException
   *           error reading document meta-data resultset
   */
  public static DataBinder getDocFieldXFerBinder(DataBinder sourceBinder,
                                                 List<String> fields)
    throws DataException
  {
    DataBinder binder = sourceBinder.createLocaleEquivalentDataBinder();

    // get document meta-data definitions
    DataResultSet docMetaDefs = MetaDataUtils.getDocumentMetadataDefinitions();
    int fieldNameIndex = ResultSetUtils.getIndexMustExist(docMetaDefs, "dName");
    int fieldTypeIndex = ResultSetUtils.getIndexMustExist(docMetaDefs, "dType");

    // iterate through fields to copy
    for (String field : fields)
    {
      //only fields defined in the document meta-data definitions are copied
      docMetaDefs.first();
      // Each requested field rescans the whole definition table from the first row, so the cost is
      // fields times definitions. Names match without regard to case, but the value is read and
      // written under the caller's spelling: asking for "XCOLOR" matches the definition "xColor"
      // yet copies the source's "XCOLOR" value to "XCOLOR". Requested names with no definition are
      // dropped silently.
      while (docMetaDefs.isRowPresent())
      {
        String fieldName = docMetaDefs.getStringValue(fieldNameIndex);
        if (fieldName.equalsIgnoreCase(field))
        {
          String fieldValue = sourceBinder.getLocal(field);
          String fieldType = docMetaDefs.getStringValue(fieldTypeIndex);
          // The type string comes from dType and selects the String overload, where only "date"
          // gets date handling.
          copyFieldToBinder(sourceBinder, binder, field, fieldValue, fieldType);
        }
        docMetaDefs.next();
      }
    }
    return binder;
  }

  /**
   * Copies a metadata field value from a source binder to a destination binder.
   *
   * @param sourceBinder source DataBinder
   * @param destinationBinder destination DataBinder
   * @param fieldName field name
   * @param fieldValue field value
   * @param fieldType field type as defined in {@link FieldInfo}
   * @throws DataException if a date value cannot be parsed
   */
  static void copyFieldToBinder(DataBinder sourceBinder,
                                DataBinder destinationBinder, String fieldName,
                                String fieldValue, int fieldType)
    throws DataException
  {
    // Every number other than 5, including unknown ones, is copied as plain text.
    String fieldTypeString = "text";
    // 5 is the date field type
    if (fieldType == 5)
      fieldTypeString = "date";
    copyFieldToBinder(sourceBinder, destinationBinder, fieldName, fieldValue, fieldTypeString);
  }

  /**
   * Copies a metadata field value from a source binder to a destination binder.
   * @param sourceBinder source DataBinder
   * @param destinationBinder destination DataBinder
   * @param fieldName field name
   * @param fieldValue field value
   * @param fieldType field type as obtained from the {@link DataResultSet}/ {@link FieldInfo}
   * @throws DataException if a date value cannot be parsed
   */
  static void copyFieldToBinder(DataBinder sourceBinder,
                                DataBinder destinationBinder,
                                String fieldName,
                                String fieldValue,
                                String fieldType)
    throws DataException
  {
    // A null value writes nothing and leaves any existing destination value in place.
    if (fieldValue != null)
    {
      // is this a date field?
      if (fieldType.equalsIgnoreCase("date") && fieldValue.trim().length() > 0)
      {
        // date fields must be set differently
        try
        {
          // Parsed with the source binder's locale date format and stored through putLocalDate,
          // rather than copying the source text.
          Date date = sourceBinder.getLocaleDateFormat().parseDate(fieldValue,
                                                                   null,
                                                                   null);
          destinationBinder.putLocalDate(fieldName, date);
        }
        catch (ParseException e)
        {
          // Only the localized message is carried over; the ParseException itself is not attached.
          String msg = e.getLocalizedMessage();
          throw new DataException(msg);
        }
      }
      else
      {
        // straight copy
        destinationBinder.putLocal(fieldName, fieldValue);
      }
    }
  }

  static String getStatusCode()
  {
    // The current time in milliseconds as a decimal string; two calls within the same millisecond
    // return the same value.
    long t = System.currentTimeMillis();

    return Long.toString(t);
  }

  //-----------------------------------------------------------------------
  // Returns true if this is the 10g version of IDC.
  //-----------------------------------------------------------------------
  static boolean isVersion10g()
  {
    // product versions starting with "10." are 10g
    return(VersionInfo.getProductVersion().startsWith("10."));
  }

  //-----------------------------------------------------------------------
  // Adds database information information to the DataBinder for use in
  // the service responses.  If the property doesn't exist, the value is
  // set to empty string.
  //-----------------------------------------------------------------------
  static void loadDatabaseInfo(Workspace workspace, DataBinder binder)
  {
    // A null workspace leaves the binder unchanged. Otherwise all four keys are always written.
    if(workspace != null)
    {
      String [] propKeys = {"DatabaseType",
                            "DatabaseVersion",
                            "JdbcDriverName",
                            "JdbcDriverVersion"};

      for ( int i = 0; i < propKeys.length; i++ )
      {
        String value = workspace.getProperty(propKeys[i]); 
        if(value==null)
          value = "";
        binder.putLocal(propKeys[i], value);
      }
    }
  }
  
  public static Object idcVersionInfo(Object parameter)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 151303 $";
  }


}
