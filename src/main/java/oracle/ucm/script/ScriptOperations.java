/*
 * Exposes script-callable operations that build RIDC request binders, send them through the
 * driver's current client and context, and record the replies. Nearly every request method follows
 * one path: createBinder, putLocal fields, logRequest, sendRequest, logResponse, then
 * registerObject under an object tag and under LAST_RESPONSE_KEY. Later calls find an earlier
 * reply again by its tag. Add-or-identify wrappers catch ServiceException and, when the status or
 * message means the resource exists, fall back to a lookup. Clients, contexts, tagged objects, the
 * parameter table and logging all live in the ScriptDriver, which the protected helpers at the end
 * forward to.
 */
package oracle.ucm.script;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.util.ISO8601;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceException;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Holds only the driver, its log writer, a verbose flag and a GMT date formatter. Every other
 * piece of state is reached through m_Driver, so two instances built on one driver share clients,
 * contexts, registered objects and the parameter table. Operations talk to each other only through
 * tags: one method registers a binder under a tag, and a later method looks that binder up and
 * reads fields out of it.
 */
public class ScriptOperations {
  // Delimiters of ODBC-style date values.  Values provided with this prefix
  // and postfix are interpreted as GMT.
  public static final String ODBC_PREFIX = "{ts '";
  /**
   * decodeDate strips this postfix by its length alone, without checking it, so any value that
   * starts with the prefix must also end with these two characters or the last two characters of
   * the date text are cut off.
   */
  public static final String ODBC_POSTFIX = "'}";

  /**
   * Pattern used by encodeDate. It has no zone field, so the GMT calendar set on m_DateFormat in
   * the constructor is the only thing that fixes which wall-clock time the text shows.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static final String DATE_STRING = "iso8601";

  /**
   * Tag under which nearly every request method stores its reply binder. logLastResponse, the
   * saveResponseBinder...ToVariable methods and throwIfResponseBinderResultSetRowMissing all read
   * from it, so they see only the most recent call that registered one, including error binders
   * stored by the status-ignoring call variants.
   */
  public static final String LAST_RESPONSE_KEY = "LAST_RESPONSE_KEY";

  /**
   * Parameter-table key read by getConfigFileProperties and setConfigFileProperties. When it is
   * absent it reads as true, which selects the service names without the _ADMIN suffix; an
   * explicit false selects the _ADMIN names.
   */
  public static final String USE_ADMINSERVER_SERVICES_FOR_CONFIG =
    "USE_ADMINSERVER_SERVICES_FOR_CONFIG";

  /**
   * Copied from ScriptDriver.INDENT when the class loads. It is used as one indent level for
   * logged binders, and appended twice for the field lines of logCollection and logSecurityGroup.
   */
  protected static String INDENT = ScriptDriver.INDENT;

  /**
   * Status code compared only in deleteMetadataFieldIgnoreResourceNotFound. A ServiceException
   * carrying any other code is rethrown from there.
   */
  protected static final int RESOURCE_NOT_FOUND = -16;

  /**
   * Status code that the add-or-identify and ignore-resource-exists methods treat as "already
   * exists". Several of them also accept status -1 when the reply's StatusMessage contains an
   * exists phrase, since both forms are checked side by side.
   */
  protected static final int RESOURCE_EXISTS = -17;

  /**
   * Prefix for log lines written when a failure was absorbed or a step was skipped and the script
   * carries on.
   */
  protected static final String WARNING = "** WARNING! ** - ";

  /**
   * Prefix used only by addJdbcStorageRuleIfNoExistingRule when it skips a rule that is already
   * there.
   */
  protected static final String INFO = "** INFO ** - ";

  /**
   * Taken from the driver once in the constructor. getLogWriter returns this reference, while
   * log() itself goes through m_Driver, so the two can diverge if the driver's writer is later
   * replaced.
   */
  private PrintWriter m_LogWriter;

  /**
   * Source of all shared script state. Every protected helper near the end of the class forwards
   * to it, and subclasses reach the driver through this field.
   */
  protected ScriptDriver m_Driver;

  /**
   * Per-instance formatter used by encodeDate. SimpleDateFormat keeps mutable state while
   * formatting, so calls to encodeDate on one instance need to come from one thread at a time.
   */
  protected SimpleDateFormat m_DateFormat;

  /**
   * Starts from the driver's setting and can then be changed for this instance alone by
   * setVerboseLoggingOption. logRequest, logResponse and the ignored-status warnings test it.
   */
  protected boolean m_IsVerboseLogging;

  /**
   * Reads the log writer and the verbose flag once, so later driver changes to either are not seen
   * by this instance. getShowDates, by contrast, asks the driver on every call.
   */
  public ScriptOperations(ScriptDriver driver) {
    m_Driver = driver;
    m_LogWriter = driver.getLogWriter();
    m_IsVerboseLogging = driver.isVerboseLogging();
    m_DateFormat = new SimpleDateFormat(DATE_FORMAT);
    // Formatting through a GMT calendar makes encodeDate print GMT wall time whatever the JVM
    // default zone is; an instant at 09:00 local time in a GMT+2 zone prints with hour 07.
    m_DateFormat.setCalendar(
      Calendar.getInstance(TimeZone.getTimeZone("GMT")));
  }

  public ScriptDriver getDriver() {
    return m_Driver;
  }

  /**
   * Gets the currently registered log writer which is used to record log
   * messages.
   */
  public PrintWriter getLogWriter() {
    return m_LogWriter;
  }

  /**
   * Indicates whether or not date information should be included in
   * operation logging.
   */
  public boolean getShowDates() {
    // Asked of the driver on every call, unlike the verbose flag, which is copied at construction.
    return m_Driver.getShowDates();
  }

  /**
   * Indicates whether or not verbose logging has been enabled.
   */
  protected boolean isVerboseLogging() {
    return m_IsVerboseLogging;
  }

  /**
   * <p>Sets the value of the verbose logging option.
   * <p>The following recognized binder fields are respected:<ul>
   * <li>value: Indicates whether or not verbose logging should be
   * enabled. The default value is assumed to be <code>null</code> such that
   * <code>Boolean.valueOf</code> returns <code>false</code>. Valid string
   * representations include "true" or "false".  Note that whitespace is
   * not trimmed since <code>Boolean.valueOf</code> is used.</li>
   * </ul>
   */
  public void setVerboseLoggingOption(String value) {
    // Boolean.valueOf is true only for "true" in any letter case, so "1", "yes" or " true" with a
    // leading space all turn verbose logging off. This differs from convertToBoolean, used
    // everywhere else, which also accepts "1".
    m_IsVerboseLogging = Boolean.valueOf(value);
  }

  /**
   * Logs a message indicating the current date and time.
   */
  public void logCurrentTimestamp() {
    m_Driver.logCurrentTimestamp();
  }

  /**
   * <p>Caches a binder to identify the collection having the specified
   * collection ID.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dCollectionID: The collection ID.</li>
   * </ul>
   */
  public void identifyCollectionById(String objectTag, String dCollectionID)
          throws IdcClientException {

    // Every collection-identifying and collection-adding method ends here, so a binder registered
    // for a collection tag always comes from COLLECTION_GET_INFO and has the same shape whichever
    // entry point was used.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    // The ID form sets hasCollectionID and dCollectionID, whereas identifyCollectionByMark sends
    // only mark; the two lookups differ in nothing else.
    db.putLocal("IdcService", "COLLECTION_GET_INFO");
    db.putLocal("hasCollectionID", "1");
    db.putLocal("dCollectionID", dCollectionID);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Registering under both keys lets later steps find the binder by objectTag while the
    // save...ToVariable helpers read the same binder as the last response.
    registerObject(objectTag, responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Caches a binder to identify the collection having the specified
   * collection mark.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>mark: The collection mark.</li>
   * </ul>
   */
  public void identifyCollectionByMark(String objectTag, String mark)
          throws IdcClientException {

    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "COLLECTION_GET_INFO");
    // No hasCollectionID flag is set here; the mark is the only field that identifies the
    // collection in this request.
    db.putLocal("mark", mark);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Same double registration as identifyCollectionById, so the tagged binder looks the same
    // whichever lookup was used.
    registerObject(objectTag, responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Caches a binder to identify the collection at the specified
   * collection path.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>path: The collection path.</li>
   * </ul>
   */
  public void identifyCollectionByPath(String objectTag, String path)
          throws IdcClientException {

    // Makes two round trips: VCR_NODE_INFO resolves the path to a node, and only its dCollectionID
    // is kept. The node binder is logged but never registered; the tagged binder comes from the
    // COLLECTION_GET_INFO request inside identifyCollectionById.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "VCR_NODE_INFO");
    db.putLocal("path", path);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only local data is read from the node reply; result sets in it are ignored.
    DataObject dataObject = responseBinder.getLocalData();
    String dCollectionPath = dataObject.get("dCollectionPath");
    // A node whose dCollectionPath is missing or whitespace-only is rejected as not a collection
    // before its ID is even read, so a path that names a plain item fails here.
    if (dCollectionPath == null || dCollectionPath.trim().length() == 0) {
      throw new RuntimeException(
        "Object found at specified path is not a collection: " + path +
        "; missing dCollectionPath.");
    }
    // Get the ID...
    String dCollectionID = dataObject.get("dCollectionID");
    // Both fields must be present; without this check a blank ID would reach
    // identifyCollectionById and go out as an empty dCollectionID.
    if (dCollectionID == null || dCollectionID.trim().length() == 0) {
      throw new RuntimeException(
        "Object found at specified path is not a collection: " + path +
        "; missing dCollectionID.");
    }
    // objectTag is passed through untouched, so the caller's tag ends up holding the
    // COLLECTION_GET_INFO reply, not the VCR_NODE_INFO one.
    identifyCollectionById(objectTag, dCollectionID);
  }

  /**
   * <p>Caches a binder to identify the collection at the specified
   * relative collection path where the relative path is specified relative
   * to the collection located by the specified parentTag.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>relativePath: The relative collection path.</li>
   * </ul>
   */
  public void identifyCollectionByRelativePath(String objectTag,
      String parentTag, String relativePath)
          throws IdcClientException {

    // Get the binder registered at the parent tag
    DataBinder binder = (DataBinder)lookupObject(parentTag);
    // The parent tag must hold a DataBinder, such as one registered by identifyCollectionBy... or
    // addCollection; the cast makes any other registered type fail with ClassCastException.
    DataObject parentDO = binder.getLocalData();

    // Get the current path for the parent object...
    String dCollectionPath = parentDO.get("dCollectionPath");
    // The parent's own path is the base, so the parent binder must carry dCollectionPath in its
    // local data, which COLLECTION_GET_INFO binders from this class are expected to do.
    if (dCollectionPath == null || dCollectionPath.trim().length() == 0) {
      throw new RuntimeException(
        "Object found at parent tag is not a collection: " +
        parentTag + "; missing dCollectionPath.");
    }
    // Exactly one slash joins the two parts: parent "/Root" and relativePath "/Sub" give "/Root/"
    // plus "Sub", that is "/Root/Sub"; parent "/Root/" with "Sub" gives the same.
    if (!dCollectionPath.endsWith("/")) {
      dCollectionPath = dCollectionPath + "/";
    }
    // Only one leading slash is removed, so a relativePath of "//Sub" still produces "/Root//Sub".
    // A null relativePath throws NullPointerException at startsWith.
    String path = dCollectionPath + 
      (relativePath.startsWith("/") ? relativePath.substring(1) : relativePath);
    // The joined absolute path then takes the same two-request route as a direct path lookup.
    identifyCollectionByPath(objectTag, path);
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name unless the
   * collection already exists.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * </ul>
   */
  public void addCollectionOrIdentify(String objectTag, String parentTag,
      String dCollectionName) throws IdcClientException {
    // Each shorter overload fills its missing trailing arguments with null and forwards. Null
    // fields are left out of the COLLECTION_ADD request by the seven-argument addCollection, so
    // these overloads differ only in which optional fields can be sent.
    String dCollectionOwner = null;
    addCollectionOrIdentify(objectTag, parentTag, dCollectionName,
      dCollectionOwner);
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name unless the
   * collection already exists.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * <li>dCollectionOwner: The collection owner.</li>
   * </ul>
   */
  public void addCollectionOrIdentify(String objectTag, String parentTag,
      String dCollectionName, String dCollectionOwner)
          throws IdcClientException {
    // Mark defaults to null and is therefore omitted from the request.
    String dCollectionMark = null;
    addCollectionOrIdentify(objectTag, parentTag, dCollectionName,
      dCollectionOwner, dCollectionMark);
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name unless the
   * collection already exists.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * <li>dCollectionOwner: The collection owner.</li>
   * <li>dCollectionMark: The collection mark.</li>
   * </ul>
   */
  public void addCollectionOrIdentify(String objectTag, String parentTag,
      String dCollectionName, String dCollectionOwner, String dCollectionMark)
          throws IdcClientException {
    // Security group and force-folder flag both default to null, which the blank checks in
    // addCollection turn into omitted fields.
    String dSecurityGroup = null;
    String xForceFolderSecurity = null;
    addCollectionOrIdentify(objectTag, parentTag, dCollectionName,
      dCollectionOwner, dCollectionMark, dSecurityGroup,
      xForceFolderSecurity);
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name unless the
   * collection already exists.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * <li>dCollectionOwner: The collection owner.</li>
   * <li>dCollectionMark: The collection mark.</li>
   * <li>dSecurityGroup: The collection security group.</li>
   * <li>xForceFolderSecurity: The collection force folder security
   * value; sent as "TRUE" or "FALSE" and omitted if missing or
   * empty.</li>
   * </ul>
   */
  public void addCollectionOrIdentify(String objectTag, String parentTag,
      String dCollectionName, String dCollectionOwner, String dCollectionMark,
      String dSecurityGroup, String xForceFolderSecurity)
          throws IdcClientException {
    // Perform the add but ignore the exists if it occurs
    try {
      // Only ServiceException is inspected below; other IdcClientException types, and the
      // RuntimeExceptions addCollection itself throws, pass straight through.
      addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner,
        dCollectionMark, dSecurityGroup, xForceFolderSecurity);
    } catch (ServiceException se) {
      // Any status other than -17 is rethrown unchanged, so real failures come out exactly as
      // addCollection raised them.
      if (se.getStatusCode() != RESOURCE_EXISTS) {
        throw se;
      }
      // Logged as a warning so a script that runs twice shows which collections were reused.
      log(WARNING + "Collection not added; Resource already exists.");
      // dCollectionName is used as a path relative to the parent, so the existing child is found
      // by name. Owner, mark, security group and force-folder values given to this call are not
      // applied to that existing collection.
      identifyCollectionByRelativePath(objectTag, parentTag, dCollectionName);
    }
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * </ul>
   */
  public void addCollection(String objectTag, String parentTag,
      String dCollectionName) throws IdcClientException {
    // Owner defaults to null and is omitted from the request.
    String dCollectionOwner = null;
    addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner);
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * <li>dCollectionOwner: The collection owner; omitted if missing or
   * empty.</li>
   * </ul>
   */
  public void addCollection(String objectTag, String parentTag,
      String dCollectionName, String dCollectionOwner)
          throws IdcClientException {
    // Mark defaults to null and is omitted from the request.
    String dCollectionMark = null;
    addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner,
      dCollectionMark);
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * <li>dCollectionOwner: The collection owner; omitted if missing or
   * empty.</li>
   * <li>dCollectionMark: The collection mark; omitted if missing or
   * empty.</li>
   * </ul>
   */
  public void addCollection(String objectTag, String parentTag,
      String dCollectionName, String dCollectionOwner, String dCollectionMark)
          throws IdcClientException {
    // Security group and force-folder flag default to null and are omitted from the request.
    String dSecurityGroup = null;
    String xForceFolderSecurity = null;
    addCollection(objectTag, parentTag, dCollectionName, dCollectionOwner,
      dCollectionMark, dSecurityGroup, xForceFolderSecurity);
  }

  /**
   * <p>Adds the collection relative to the parent identified by the
   * specified parent tag having the specified collection name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>parentTag: Specifies the tag for a previously identified object
   * that represents the parent.</li>
   * <li>dCollectionName: The collection name.</li>
   * <li>dCollectionOwner: The collection owner; omitted if missing or
   * empty.</li>
   * <li>dCollectionMark: The collection mark; omitted if missing or
   * empty.</li>
   * <li>dSecurityGroup: The collection security group; omitted if missing
   * or empty.</li>
   * <li>xForceFolderSecurity: The collection force folder security
   * value; sent as "TRUE" or "FALSE" and omitted if missing or
   * empty.</li>
   * </ul>
   */
  public void addCollection(String objectTag, String parentTag,
      String dCollectionName, String dCollectionOwner, String dCollectionMark,
      String dSecurityGroup, String xForceFolderSecurity)
          throws IdcClientException {
    // Get the binder registered at the parent tag
    DataBinder binder = (DataBinder)lookupObject(parentTag);
    // The parent's dCollectionID is parsed into a Long before any request is sent. A missing value
    // makes Long.valueOf throw NumberFormatException, and so does a non-numeric one, so a parent
    // tag holding a non-collection binder fails here.
    DataObject parentDO = binder.getLocalData();

    // Get the ID...
    Long collectionId = Long.valueOf(
      parentDO.get("dCollectionID"));

    // Client and context are fetched only after the parent ID parsed, so a bad parent tag never
    // touches the server.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "COLLECTION_ADD");
    // hasParentCollectionID tells the request to use the ID form of the parent, matching the
    // ID-based lookup used for collections elsewhere in this class.
    db.putLocal("hasParentCollectionID", "1");
    // The ID goes out as collectionId.toString(), so a stored value such as "007" is sent as "7".
    db.putLocal("dParentCollectionID", collectionId.toString());
    db.putLocal("dCollectionName", dCollectionName);
    // Optional fields are sent only when they hold non-blank text. A whitespace-only value is
    // dropped, while a non-blank value is sent untrimmed, spaces included.
    if (dCollectionOwner != null && dCollectionOwner.trim().length() > 0) {
      db.putLocal("dCollectionOwner", dCollectionOwner);
    }
    if (dCollectionMark != null && dCollectionMark.trim().length() > 0) {
      db.putLocal("dCollectionMark", dCollectionMark);
    }
    if (dSecurityGroup != null && dSecurityGroup.trim().length() > 0) {
      db.putLocal("dSecurityGroup", dSecurityGroup);
    }
    // Any non-blank flag is normalised before sending: "1" or "true" in any case becomes "TRUE",
    // and everything else, "yes" for instance, becomes "FALSE".
    if (xForceFolderSecurity != null &&
        xForceFolderSecurity.trim().length() > 0) {
      xForceFolderSecurity = convertToBoolean(xForceFolderSecurity, false) ?
        "TRUE" : "FALSE";
      db.putLocal("xForceFolderSecurity", xForceFolderSecurity);
    }
    logRequest(db);
    // A ServiceException from this call, such as the -17 exists status, propagates out unchanged,
    // which is what addCollectionOrIdentify relies on.
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // The COLLECTION_ADD reply must carry the new dCollectionID; without it the add is treated as
    // failed even though the server returned no error status.
    DataObject dataObject = responseBinder.getLocalData();
    String dCollectionID = dataObject.get("dCollectionID");
    if (dCollectionID == null || dCollectionID.trim().length() == 0) {
      throw new RuntimeException("collection missing dCollectionID.");
    }
    // The add reply itself is never registered. The tag instead gets a fresh COLLECTION_GET_INFO
    // binder for the new collection, so added and identified collections produce binders of the
    // same shape.
    identifyCollectionById(objectTag, dCollectionID);
  }

  /**
   * Logs the collection represented by a previously identified
   * collection binder that is associated with the specified object tag.
   */
  public void logCollection(String objectTag) {
    // The tag must hold a DataBinder; the cast fails for any other registered type.
    DataBinder binder = (DataBinder)lookupObject(objectTag);
    DataObject obj = binder.getLocalData();
    String name = obj.get("dCollectionName");
    String path = obj.get("dCollectionPath");
    String collectionId = obj.get("dCollectionID");
    String owner = obj.get("dCollectionOwner");
    String guid = obj.get("dCollectionGUID");
    String mark;
    // Dates are read through getDate even when they will not be logged.
    Date created = obj.getDate("dCreateDate");
    Date lastmodified = obj.getDate("dLastModifiedDate");
    mark = null;
    // Mark comes from the PATH result set, and the loop overwrites it on every row, so the value
    // logged is the last row's dCollectionMark, or null when the set is absent or empty.
    DataResultSet pathRs = binder.getResultSet("PATH");
    if (pathRs != null) {
      for (DataObject dataObject : pathRs.getRows()) {
        mark = dataObject.get("dCollectionMark");
      }
    }
    // One indent for the heading and two for each field line, giving a nested block in the log.
    String prefix = INDENT;
    log(prefix + "Collection :-");
    prefix += INDENT;
    log(prefix + "name         : " + name);
    log(prefix + "path         : " + path);
    log(prefix + "collection id: " + collectionId);
    log(prefix + "owner        : " + owner);
    log(prefix + "guid         : " + guid);
    log(prefix + "mark         : " + mark);
    // Dates are read above this check but logged only while the driver's show-dates option is on.
    if (getShowDates()) {
      log(prefix + "created      : " + created);
      log(prefix + "last modified: " + lastmodified);
    }
    // The trailing blank line separates this block from the next log entry.
    log();
  }

  /**
   * <p>Caches a binder to identify the security group having the
   * specified security group name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the object
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dGroupName: The name of the security group.</li>
   * </ul>
   */
  public void identifySecurityGroup(String objectTag, String dGroupName)
          throws IdcClientException {
    // The QUERY_GROUP reply is stored as it comes back; the by-tag group methods and
    // logSecurityGroup later read dGroupName from its SECURITY_GROUPS result set.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "QUERY_GROUP");
    db.putLocal("dGroupName", dGroupName);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Both addSecurityGroup and the exists paths of addSecurityGroupOrIdentify end here, so the
    // group tag always holds a QUERY_GROUP reply.
    registerObject(objectTag, responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Adds the security group having the specified security group name
   * unless the security group already exists.
   *
   * <p>Note that errors which indicate that the policy resource already
   * exists are logged as warnings and otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dGroupName: The name of the new security group.</li>
   * <li>dDescription: The description of the new security group.</li>
   * </ul>
   */
  public void addSecurityGroupOrIdentify(String objectTag, String dGroupName,
      String dDescription) throws IdcClientException {
    // Privilege defaults to "0" in both overloads that take no privilege argument.
    String dPrivilege = "0";
    addSecurityGroupOrIdentify(objectTag, dGroupName, dDescription, dPrivilege);
  }

  /**
   * <p>Adds the security group having the specified security group name
   * unless the security group already exists.
   *
   * <p>Note that errors which indicate that the policy resource already
   * exists are logged as warnings and otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dGroupName: The name of the new security group.</li>
   * <li>dDescription: The description of the new security group.</li>
   * <li>dPrivilege: The privilege level for the new security group.</li>
   * </ul>
   */
  public void addSecurityGroupOrIdentify(String objectTag, String dGroupName,
      String dDescription, String dPrivilege)
          throws IdcClientException {
    try {
      addSecurityGroup(objectTag, dGroupName, dDescription, dPrivilege);
    } catch (ServiceException se) {
      // StatusMessage is read only from the exception's binder; a null binder leaves msg null,
      // which rules out the -1 branch below.
      DataBinder db = se.getBinder();
      String msg = db == null ? null : db.getLocal("StatusMessage");
      // Status -17 is taken to mean the group exists, and identifySecurityGroup then registers the
      // existing group under objectTag, so the tag is set whichever path succeeded.
      if (se.getStatusCode() == RESOURCE_EXISTS) {
        log(WARNING + "Security Group not added; Resource already exists.");
        // Description and privilege given to this call are not applied to the existing group; only
        // its current state is fetched.
        identifySecurityGroup(objectTag, dGroupName);
      } else if (se.getStatusCode() == -1 && msg != null &&
          (msg.indexOf("resource already exists") != -1 ||
          msg.indexOf("PolicyObjectAlreadyExistsException") != -1 ||
          msg.indexOf("JPS-10405") != -1)) {
        // The policy store reports that the resource already exists
        log(WARNING + "Security Group not added. Policy Resource exists.");
        // Status -1 counts as "exists" only when the message contains one of the three listed
        // markers; every other -1 reaches the rethrow below.
        identifySecurityGroup(objectTag, dGroupName);
      } else {
        // Anything that is not an exists case propagates unchanged.
        throw se;
      }
    }
  }

  /**
   * <p>Adds the security group having the specified security group name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dGroupName: The name of the new security group.</li>
   * <li>dDescription: The description of the new security group.</li>
   * </ul>
   */
  public void addSecurityGroup(String objectTag, String dGroupName,
      String dDescription) throws IdcClientException {
    // Privilege defaults to "0" here as well.
    String dPrivilege = "0";
    addSecurityGroup(objectTag, dGroupName, dDescription, dPrivilege);
  }

  /**
   * <p>Adds the security group having the specified security group name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dGroupName: The name of the new security group.</li>
   * <li>dDescription: The description of the new security group.</li>
   * <li>dPrivilege: The privilege level for the new security group.</li>
   * </ul>
   */
  public void addSecurityGroup(String objectTag, String dGroupName,
      String dDescription, String dPrivilege)
          throws IdcClientException {
    // The ADD_GROUP reply is logged but not registered; the QUERY_GROUP request made afterwards by
    // identifySecurityGroup supplies the binder for objectTag and for LAST_RESPONSE_KEY.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ADD_GROUP");
    db.putLocal("dGroupName", dGroupName);
    db.putLocal("dDescription", dDescription);
    // dPrivilege is sent exactly as given, with no blank check, unlike the optional collection and
    // role fields.
    db.putLocal("dPrivilege", dPrivilege);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // A second request after the add means objectTag holds the group as read back, not the add
    // reply.
    identifySecurityGroup(objectTag, dGroupName);
  }

  /**
   * <p>Modifies the security group at the specified object tag (which
   * should represent a previously identified security group).
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: The object tag corresponding to the previously
   * identified security group.</li>
   * <li>dDescription: The new description of the security group.</li>
   * </ul>
   */
  public void editSecurityGroupByTag(String objectTag, String dDescription)
          throws IdcClientException {
    // The tag must hold a DataBinder from a group lookup; the group name is taken from it, not
    // passed in.
    DataBinder binder = (DataBinder)lookupObject(objectTag);

    // Get the name
    String dGroupName = null;
    // The loop keeps overwriting dGroupName, so the last row of SECURITY_GROUPS wins when the
    // binder holds several groups.
    DataResultSet sGroupRs = binder.getResultSet("SECURITY_GROUPS");
    if (sGroupRs != null) {
      for (DataObject dataObject : sGroupRs.getRows()) {
        dGroupName = dataObject.get("dGroupName");
      }
    }
    // A missing result set, no rows, or a blank name all end in this exception before any edit is
    // sent.
    if (dGroupName == null || dGroupName.trim().length() == 0) {
      throw new RuntimeException(
        "Object found at tag is not a security group: " + objectTag +
        "; missing dGroupName.");
    }
    // objectTag is reused, so after EDIT_GROUP the tag is refreshed by a new QUERY_GROUP binder
    // that shows the new description.
    editSecurityGroupByName(objectTag, dGroupName, dDescription);
  }

  /**
   * <p>Modifies the security group having the specified security group
   * name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: The object tag corresponding to the previously
   * identified security group.</li>
   * <li>dGroupName: The name of the security group to be modified.</li>
   * <li>dDescription: The new description of the security group.</li>
   * </ul>
   */
  public void editSecurityGroupByName(String objectTag, String dGroupName,
      String dDescription) throws IdcClientException {
    // Only name and description are sent; privilege is not part of this edit.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "EDIT_GROUP");
    db.putLocal("dGroupName", dGroupName);
    db.putLocal("dDescription", dDescription);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // The EDIT_GROUP reply is logged but not registered; the follow-up lookup replaces both
    // objectTag and LAST_RESPONSE_KEY.
    identifySecurityGroup(objectTag, dGroupName);
  }

  /**
   * <p>Deletes the security group at the specified object tag (which
   * should represent a previously identified security group).
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: The object tag corresponding to the security group
   * that will be deleted.</li>
   * </ul>
   */
  public void deleteSecurityGroupByTag(String objectTag)
          throws IdcClientException {
    // Same name extraction as editSecurityGroupByTag: the last SECURITY_GROUPS row's dGroupName is
    // used.
    DataBinder binder = (DataBinder)lookupObject(objectTag);
    // Get the name
    String dGroupName = null;
    DataResultSet sGroupRs = binder.getResultSet("SECURITY_GROUPS");
    if (sGroupRs != null) {
      for (DataObject dataObject : sGroupRs.getRows()) {
        dGroupName = dataObject.get("dGroupName");
      }
    }
    if (dGroupName == null || dGroupName.trim().length() == 0) {
      throw new RuntimeException(
        "Object found at tag is not a security group: " + objectTag +
        "; missing dGroupName.");
    }
    // The binder under objectTag stays registered after the group is deleted; only
    // LAST_RESPONSE_KEY is updated by the delete.
    deleteSecurityGroupByName(dGroupName);
  }

  /**
   * <p>Deletes the security group having the specified security group
   * name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dGroupName: The name of the security group that will be
   * deleted.</li>
   * </ul>
   */
  public void deleteSecurityGroupByName(String dGroupName)
          throws IdcClientException {
    // Deletion is by name alone, with no prior lookup.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "DELETE_GROUP");
    db.putLocal("dGroupName", dGroupName);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // No object tag is involved, so no tagged binder is replaced here.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Logs the security group represented by a previously identified
   * security group binder that is associated with the specified object
   * tag.
   */
  public void logSecurityGroup(String objectTag) {
    // The tag must hold a DataBinder; the cast fails for other registered types.
    DataBinder binder = (DataBinder)lookupObject(objectTag);
    String name = null;
    String description = null;
    // Name and description come from the same last row, so they always describe one group; with no
    // SECURITY_GROUPS set both are logged as null.
    DataResultSet sGroupRs = binder.getResultSet("SECURITY_GROUPS");
    if (sGroupRs != null) {
      for (DataObject dataObject : sGroupRs.getRows()) {
        name = dataObject.get("dGroupName");
        description = dataObject.get("dDescription");
      }
    }
    // Same two-level indent layout as logCollection.
    String prefix = INDENT;
    log(prefix + "Security Group :-");
    prefix += INDENT;
    log(prefix + "name         : " + name);
    log(prefix + "description  : " + description);
    log();
  }

  /**
   * <p>Adds the role having the specified name unless the role already
   * exists.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dRoleName: The name of the new role.</li>
   * </ul>
   */
  public void addRoleOrIdentify(String objectTag, String dRoleName)
          throws IdcClientException {
    // Unlike the group variant, the exists path does not query the role. It sends
    // EDIT_ROLE_DISPLAY_NAME with an empty display name, and that reply is what gets registered
    // under objectTag.
    try {
      // The two-argument addRole sends privilege "0" and no display name.
      addRole(objectTag, dRoleName);
    } catch (ServiceException se) {
      DataBinder db = se.getBinder();
      // A null exception binder leaves msg null and so blocks the -1 branch.
      String msg = db == null ? null : db.getLocal("StatusMessage");
      // Status -17 is the first exists case.
      if (se.getStatusCode() == RESOURCE_EXISTS) {
        log(WARNING + "Role not added; Resource already exists.");
        String dRoleDisplayName = "";
        // An empty dRoleDisplayName is sent on purpose, since editRoleDisplayNameByName has no
        // blank check. Afterwards the tag holds that reply rather than the role's full definition.
        editRoleDisplayNameByName(objectTag, dRoleName, dRoleDisplayName);
      } else if (se.getStatusCode() == -1 && msg != null &&
          (msg.indexOf("Role already exists") != -1 ||
          msg.indexOf("PolicyObjectAlreadyExistsException") != -1)) {
        // The policy store reports that the role already exists
        log(WARNING + "Role not added; Policy Resource exists.");
        String dRoleDisplayName = "";
        // Status -1 reaches here only when its message holds one of the two listed markers; the
        // same empty display-name edit is then made.
        editRoleDisplayNameByName(objectTag, dRoleName, dRoleDisplayName);
      } else {
        // Any other failure propagates unchanged.
        throw se;
      }
    }
  }

  /**
   * <p>Adds the role having the specified name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dRoleName: The name of the new role.</li>
   * </ul>
   */
  public void addRole(String objectTag, String dRoleName)
          throws IdcClientException {
    // Privilege defaults to "0".
    String dPrivilege = "0";
    // A null display name is dropped by the blank check in the four-argument overload.
    String dRoleDisplayName = null;
    addRole(objectTag, dRoleName, dPrivilege, dRoleDisplayName);
  }

  /**
   * <p>Adds the role having the specified name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>dRoleName: The name of the new role.</li>
   * <li>dPrivilege: The privilege level of the new role.</li>
   * <li>dRoleDisplayName: The role display name; omitted if missing or
   * empty.</li>
   * </ul>
   */
  public void addRole(String objectTag, String dRoleName, String dPrivilege,
      String dRoleDisplayName) throws IdcClientException {
    // Unlike addSecurityGroup, no follow-up lookup is made; the ADD_ROLE reply itself is tagged.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ADD_ROLE");
    db.putLocal("dRoleName", dRoleName);
    db.putLocal("dPrivilege", dPrivilege);
    // Display name is sent only when non-blank, and then untrimmed.
    if (dRoleDisplayName != null && dRoleDisplayName.trim().length() > 0) {
      db.putLocal("dRoleDisplayName", dRoleDisplayName);
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // editRoleByTag and deleteRoleByTag later read dRoleName from this reply's local data, so they
    // depend on the tagged binder carrying that field.
    registerObject(objectTag, responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Modifies the role at the specified object tag (which should
   * represent a previously identified role).
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: The object tag corresponding to the previously
   * identified role.</li>
   * <li>groupTag: The object tag corresponding to the previously
   * identified security group that contains the role.</li>
   * <li>dPrivilege: The new privilege of the role.</li>
   * </ul>
   */
  public void editRoleByTag(String objectTag, String groupTag,
      String dPrivilege) throws IdcClientException {
    // The role tag must hold a binder with dRoleName in its local data, such as an ADD_ROLE or
    // EDIT_ROLE reply.
    DataBinder binder = (DataBinder)lookupObject(objectTag);
    // The name is read from local data, not from a result set as for groups.
    String dRoleName = binder.getLocalData().get("dRoleName");
    if (dRoleName == null || dRoleName.trim().length() == 0) {
      throw new RuntimeException("Object found at tag is not a role: " +
        objectTag + "; missing dRoleName.");
    }

    // Get the group binder
    binder = (DataBinder)lookupObject(groupTag);

    // Get the name
    String dGroupName = null;
    // The group binder is read like the other by-tag group methods: the last SECURITY_GROUPS row
    // wins.
    DataResultSet sGroupRs = binder.getResultSet("SECURITY_GROUPS");
    if (sGroupRs != null) {
      for (DataObject dataObject : sGroupRs.getRows()) {
        dGroupName = dataObject.get("dGroupName");
      }
    }
    // The role is checked first, so a bad role tag is reported before a bad group tag.
    if (dGroupName == null || dGroupName.trim().length() == 0) {
      throw new RuntimeException(
        "Object found at group tag is not a security group: " + groupTag +
        "; missing dGroupName.");
    }
    // No display name is passed, so this path changes only the group and privilege fields in the
    // request.
    String dRoleDisplayName = null;
    // objectTag is overwritten by the EDIT_ROLE reply inside editRoleByName.
    editRoleByName(objectTag, dRoleName, dGroupName, dPrivilege,
      dRoleDisplayName);
  }

  /**
   * <p>Modifies the role having the specified role and group name values.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: The object tag corresponding to the previously
   * identified role.</li>
   * <li>dRoleName: The role name of the role to be modified.</li>
   * <li>dGroupName: The group name of the role to be modified.</li>
   * <li>dPrivilege: The new privilege of the role.</li>
   * <li>dRoleDisplayName: The new role display name; omitted if missing
   * or empty.</li>
   * </ul>
   */
  public void editRoleByName(String objectTag, String dRoleName,
      String dGroupName, String dPrivilege, String dRoleDisplayName)
          throws IdcClientException {
    // Role and group name together say which role entry is edited; both are sent as given.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "EDIT_ROLE");
    db.putLocal("dRoleName", dRoleName);
    db.putLocal("dGroupName", dGroupName);
    db.putLocal("dPrivilege", dPrivilege);
    // Display name is optional here and omitted when blank.
    if (dRoleDisplayName != null && dRoleDisplayName.trim().length() > 0) {
      db.putLocal("dRoleDisplayName", dRoleDisplayName);
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // The tag is replaced by the EDIT_ROLE reply, so a later ...ByTag call needs that reply to
    // carry dRoleName too.
    registerObject(objectTag, responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Modifies the role display name of the role having the specified
   * role name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: The object tag corresponding to the previously
   * identified role.</li>
   * <li>dRoleName: The role name of the role to be modified.</li>
   * <li>dRoleDisplayName: The new role display name.</li>
   * </ul>
   */
  public void editRoleDisplayNameByName(String objectTag,
      String dRoleName, String dRoleDisplayName) throws IdcClientException {
    // This request carries no privilege or group, only the display name.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "EDIT_ROLE_DISPLAY_NAME");
    db.putLocal("dRoleName", dRoleName);
    // No blank check here, which is what lets addRoleOrIdentify send an empty display name.
    db.putLocal("dRoleDisplayName", dRoleDisplayName);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Registers under objectTag even on the exists path of addRoleOrIdentify.
    registerObject(objectTag, responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Deletes the role at the specified object tag (which should
   * represent a previously identified role).
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: The object tag corresponding to the role that will be
   * deleted.</li>
   * </ul>
   */
  public void deleteRoleByTag(String objectTag) throws IdcClientException {
    // The tag must hold a DataBinder; the cast fails otherwise.
    DataBinder binder = (DataBinder)lookupObject(objectTag);
    // Get the name
    String dRoleName = binder.getLocalData().get("dRoleName");
    // A blank name stops the delete before any request.
    if (dRoleName == null || dRoleName.trim().length() == 0) {
      throw new RuntimeException("Object found at tag is not a role: " +
        objectTag + "; missing dRoleName.");
    }
    // The tagged binder stays registered after the delete.
    deleteRoleByName(dRoleName);
  }

  /**
   * <p>Deletes the role having the specified role name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dRoleName: The role name of the role to be deleted.</li>
   * </ul>
   */
  public void deleteRoleByName(String dRoleName)
          throws IdcClientException {
    // Deletion is by role name alone.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "DELETE_ROLE");
    db.putLocal("dRoleName", dRoleName);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only LAST_RESPONSE_KEY is updated.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Adds the metadata field having the specified dName value that has
   * the specified dType unless a metadata field having the same dName
   * value already exists. If the dType value is "Decimal" a value of "2"
   * will be specified for the dDecimalScale value.
   *
   * <p>If a resource already exists exception is encountered it is
   * logged as a warning and otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * <li>dType: The dType value.</li>
   * <li>dDefaultValue: The dDefaultValue value; this value will be empty
   * if missing or empty.</li>
   * <li>dCaption: The dCaption value.</li>
   * <li>dIsRequired: Indicates whether the dIsRequired field should be
   * set to '0' (if the value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsSearchable: Indicates whether the dIsSearchable field should
   * be set to '1' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).</li>
   * <li>dIsOptionList: Indicates whether the dIsOptionList field should
   * be set to '0' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).  Note that if the
   * resulting value is '0' then the dOptionListType binder argument is
   * set to empty</li>
   * <li>dOptionListKey: The dOptionListKey value; this value is ignored
   * if the dIsOptionList is '0'.</li>
   * <li>dOptionListType: The dOptionListType value; this value is
   * ignored if the dIsOptionList is '0'.</li>
   * <li>dOrder: The dOrder value; this value defaults to '100' if
   * missing or empty.</li>
   * </ul>
   */
  public void addMetadataFieldIgnoreResourceExists(String dName, String dType,
      String dDefaultValue, String dCaption, String dIsRequired,
      String dIsEnabled, String dIsSearchable, String dIsOptionList,
      String dOptionListKey, String dOptionListType, String dOrder)
          throws IdcClientException {
    // Only the exact, case-sensitive dType "Decimal" gets scale "2"; "decimal" gets null, which
    // the twelve-argument form then omits from the request.
    String dDecimalScale = "Decimal".equals(dType) ? "2" : null;
    // Forwards to the overload that carries an explicit scale, so both ignore-exists entry points
    // share one catch block.
    this.addMetadataFieldIgnoreResourceExists(dName, dType, dDecimalScale,
      dDefaultValue, dCaption, dIsRequired, dIsEnabled, dIsSearchable,
      dIsOptionList, dOptionListKey, dOptionListType, dOrder);
  }

  /**
   * <p>Adds the metadata field having the specified dName value that has
   * the specified dType unless a metadata field having the same dName
   * value already exists.
   *
   * <p>If a resource already exists exception is encountered it is
   * logged as a warning and otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * <li>dType: The dType value.</li>
   * <li>dDecimalScale: The dDecimalScale value; this field is omitted
   * if missing or empty.</li>
   * <li>dDefaultValue: The dDefaultValue value; this value will be empty
   * if missing or empty.</li>
   * <li>dCaption: The dCaption value.</li>
   * <li>dIsRequired: Indicates whether the dIsRequired field should be
   * set to '0' (if the value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsSearchable: Indicates whether the dIsSearchable field should
   * be set to '1' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).</li>
   * <li>dIsOptionList: Indicates whether the dIsOptionList field should
   * be set to '0' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).  Note that if the
   * resulting value is '0' then the dOptionListType binder argument is
   * set to empty</li>
   * <li>dOptionListKey: The dOptionListKey value; this value is ignored
   * if the dIsOptionList is '0'.</li>
   * <li>dOptionListType: The dOptionListType value; this value is
   * ignored if the dIsOptionList is '0'.</li>
   * <li>dOrder: The dOrder value; this value defaults to '100' if
   * missing or empty.</li>
   * </ul>
   */
  public void addMetadataFieldIgnoreResourceExists(String dName, String dType,
      String dDecimalScale, String dDefaultValue, String dCaption,
      String dIsRequired, String dIsEnabled, String dIsSearchable,
      String dIsOptionList, String dOptionListKey, String dOptionListType,
      String dOrder) throws IdcClientException {
    // addMetadataField raises ServiceException on a rejected add; other exceptions are not caught
    // here.
    try {
      addMetadataField(dName, dType, dDecimalScale, dDefaultValue, dCaption,
        dIsRequired, dIsEnabled, dIsSearchable, dIsOptionList,
        dOptionListKey, dOptionListType, dOrder);
    } catch (ServiceException se) {
      // A null exception binder leaves msg null, so only the -17 branch can match.
      DataBinder db = se.getBinder();
      String msg = db == null ? null : db.getLocal("StatusMessage");
      // Nothing is registered on the exists path, so LAST_RESPONSE_KEY keeps whatever an earlier
      // call stored.
      if (se.getStatusCode() == RESOURCE_EXISTS) {
        log(WARNING + "Metadata field not added; Resource already exists.");
      } else if (se.getStatusCode() == -1  && msg != null &&
          msg.indexOf("already exists") != -1) {
        // This branch takes any -1 whose message contains "already exists", a looser match than
        // the role and group variants use.
        log(WARNING + "Metadata field not added. Resource already exists.");
      } else {
        // All other failures propagate unchanged.
        throw se;
      }
    }
  }

  /**
   * <p>Adds the metadata field having the specified dName value that has
   * the specified dType. If the dType value is "Decimal" a value of "2"
   * will be specified for the dDecimalScale value.
   *
   * <p>Note that if a metadata field having the same dName value exists
   * an error will occur.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * <li>dType: The dType value.</li>
   * <li>dDefaultValue: The dDefaultValue value; this value will be empty
   * if missing or empty.</li>
   * <li>dCaption: The dCaption value.</li>
   * <li>dIsRequired: Indicates whether the dIsRequired field should be
   * set to '0' (if the value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsSearchable: Indicates whether the dIsSearchable field should
   * be set to '1' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).</li>
   * <li>dIsOptionList: Indicates whether the dIsOptionList field should
   * be set to '0' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).  Note that if the
   * resulting value is '0' then the dOptionListType binder argument is
   * set to empty</li>
   * <li>dOptionListKey: The dOptionListKey value; this value is ignored
   * if the dIsOptionList is '0'.</li>
   * <li>dOptionListType: The dOptionListType value; this value is
   * ignored if the dIsOptionList is '0'.</li>
   * <li>dOrder: The dOrder value; this value defaults to '100' if
   * missing or empty.</li>
   * </ul>
   */
  public void addMetadataField(String dName, String dType,
      String dDefaultValue, String dCaption, String dIsRequired,
      String dIsEnabled, String dIsSearchable, String dIsOptionList,
      String dOptionListKey, String dOptionListType, String dOrder)
          throws IdcClientException {
    // Same "Decimal" rule as the ignore-exists overload: exact case only.
    String dDecimalScale = "Decimal".equals(dType) ? "2" : null;
    addMetadataField(dName, dType, dDecimalScale, dDefaultValue, dCaption,
      dIsRequired, dIsEnabled, dIsSearchable, dIsOptionList,
      dOptionListKey, dOptionListType, dOrder);
  }

  /**
   * <p>Adds the metadata field having the specified dName value that has
   * the specified dType.
   *
   * <p>Note that if a metadata field having the same dName value exists
   * an error will occur.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * <li>dType: The dType value.</li>
   * <li>dDecimalScale: The dDecimalScale value; this field is omitted
   * if missing or empty.</li>
   * <li>dDefaultValue: The dDefaultValue value; this value will be empty
   * if missing or empty.</li>
   * <li>dCaption: The dCaption value.</li>
   * <li>dIsRequired: Indicates whether the dIsRequired field should be
   * set to '0' (if the value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsSearchable: Indicates whether the dIsSearchable field should
   * be set to '1' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).</li>
   * <li>dIsOptionList: Indicates whether the dIsOptionList field should
   * be set to '0' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).  Note that if the
   * resulting value is '0' then the dOptionListType binder argument is
   * set to empty</li>
   * <li>dOptionListKey: The dOptionListKey value; this value is ignored
   * if the dIsOptionList is '0'.</li>
   * <li>dOptionListType: The dOptionListType value; this value is
   * ignored if the dIsOptionList is '0'.</li>
   * <li>dOrder: The dOrder value; this value defaults to '100' if
   * missing or empty.</li>
   * </ul>
   */
  public void addMetadataField(String dName, String dType,
      String dDecimalScale, String dDefaultValue, String dCaption,
      String dIsRequired, String dIsEnabled, String dIsSearchable,
      String dIsOptionList, String dOptionListKey, String dOptionListType,
      String dOrder) throws IdcClientException {
    // Builds an ADD_METADEF binder in which the three flags are always sent as "1" or "0",
    // option-list fields depend on dIsOptionList, and dDefaultValue and dOrder are always present.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    // Each flag is folded to "1" or "0" through convertToBoolean, with missing or blank input
    // taking the given default: dIsEnabled null gives "1", dIsRequired null gives "0", and "yes"
    // gives "0".
    dIsRequired = convertToBoolean(dIsRequired, false) ? "1" : "0";
    dIsEnabled = convertToBoolean(dIsEnabled, true) ? "1" : "0";
    dIsSearchable = convertToBoolean(dIsSearchable, true) ? "1" : "0";
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ADD_METADEF");
    db.putLocal("dName", dName);
    db.putLocal("dType", dType);
    // Scale is optional and omitted when blank.
    if (dDecimalScale != null && dDecimalScale.trim().length() > 0) {
      db.putLocal("dDecimalScale", dDecimalScale);
    }
    // An empty string is sent when no default value is specified
    if (dDefaultValue != null && dDefaultValue.trim().length() > 0) {
      // A non-blank default is sent untrimmed, so " x " keeps its spaces.
      db.putLocal("dDefaultValue", dDefaultValue);
    } else {
      db.putLocal("dDefaultValue", "");
    }
    // Caption is sent with no blank check.
    db.putLocal("dCaption", dCaption);
    db.putLocal("dIsRequired", dIsRequired);
    db.putLocal("dIsEnabled", dIsEnabled);
    db.putLocal("dIsSearchable", dIsSearchable);
    // When the field is not an option list, dOptionListKey is not sent at all while
    // dOptionListType is sent empty; when it is, both are sent as given.
    boolean isOptionList = convertToBoolean(dIsOptionList, false);
    if (!isOptionList) {
      db.putLocal("dIsOptionList", "0");
      db.putLocal("dOptionListType", "");
    } else {
      db.putLocal("dIsOptionList", "1");
      db.putLocal("dOptionListKey", dOptionListKey);
      db.putLocal("dOptionListType", dOptionListType);
    }
    // dOrder is not checked to be numeric, so "abc" goes out as is; only a blank value becomes
    // "100".
    if (dOrder != null && dOrder.trim().length() > 0) {
      db.putLocal("dOrder", dOrder);
    } else {
      db.putLocal("dOrder", "100");
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // No object tag; only LAST_RESPONSE_KEY holds the reply.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Edits the metadata field having the specified dName value.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * <li>dType: The dType value.</li>
   * <li>dDefaultValue: The dDefaultValue value; this value will be empty
   * if missing or empty.</li>
   * <li>dCaption: The dCaption value.</li>
   * <li>dIsRequired: Indicates whether the dIsRequired field should be
   * set to '0' (if the value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dIsSearchable: Indicates whether the dIsSearchable field should
   * be set to '1' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).</li>
   * <li>dIsOptionList: Indicates whether the dIsOptionList field should
   * be set to '0' (default if value is missing or empty), '1' (if the
   * value is "true" or "1"), or '0' (any other value).  Note that if the
   * resulting value is '0' then the dOptionListType binder argument is
   * set to empty</li>
   * <li>dOptionListKey: The dOptionListKey value; this value is ignored
   * if the dIsOptionList is '0'.</li>
   * <li>dOptionListType: The dOptionListType value; this value is
   * ignored if the dIsOptionList is '0'.</li>
   * <li>dOrder: The dOrder value; this value defaults to '100' if
   * missing or empty.</li>
   * </ul>
   */
  public void editMetadataField(String dName, String dType,
      String dDefaultValue, String dCaption, String dIsRequired,
      String dIsEnabled, String dIsSearchable, String dIsOptionList,
      String dOptionListKey, String dOptionListType, String dOrder)
          throws IdcClientException {
    // Same flag folding, defaults and option-list handling as addMetadataField, sent to
    // EDIT_METADEF; fields not sent are not read back from the server first.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    dIsRequired = convertToBoolean(dIsRequired, false) ? "1" : "0";
    dIsEnabled = convertToBoolean(dIsEnabled, true) ? "1" : "0";
    dIsSearchable = convertToBoolean(dIsSearchable, true) ? "1" : "0";
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "EDIT_METADEF");
    db.putLocal("dName", dName);
    // No dDecimalScale is sent on edit, unlike addMetadataField; editDocMetadataField is the
    // method that carries every current field along.
    db.putLocal("dType", dType);
    // An empty string is sent when no default value is specified
    if (dDefaultValue != null && dDefaultValue.trim().length() > 0) {
      db.putLocal("dDefaultValue", dDefaultValue);
    } else {
      db.putLocal("dDefaultValue", "");
    }
    db.putLocal("dCaption", dCaption);
    db.putLocal("dIsRequired", dIsRequired);
    db.putLocal("dIsEnabled", dIsEnabled);
    db.putLocal("dIsSearchable", dIsSearchable);
    // Option-list rules match addMetadataField exactly.
    boolean isOptionList = convertToBoolean(dIsOptionList, false);
    if (!isOptionList) {
      db.putLocal("dIsOptionList", "0");
      db.putLocal("dOptionListType", "");
    } else {
      db.putLocal("dIsOptionList", "1");
      db.putLocal("dOptionListKey", dOptionListKey);
      db.putLocal("dOptionListType", dOptionListType);
    }
    if (dOrder != null && dOrder.trim().length() > 0) {
      db.putLocal("dOrder", dOrder);
    } else {
      db.putLocal("dOrder", "100");
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // No object tag; only LAST_RESPONSE_KEY holds the reply.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Edits a document metadata field by way of the
   * GET_DOC_METADATA_INFO and EDIT_METADEF services.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * <li>updates: An array token of name=value pairs that are applied on
   * top of the current definition of the field.</li>
   * </ul>
   */
  public void editDocMetadataField(String dName, String updates)
          throws IdcClientException {
    // Two requests: the first reads every current definition, the second sends EDIT_METADEF built
    // from the matching row with the updates laid over it.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();

    // Get the existing metadata field related information
    DataBinder db = idcClient.createBinder();
    // GET_DOC_METADATA_INFO is sent with no other fields; the whole DocMetaDefinition result set
    // comes back and is searched on the client side.
    db.putLocal("IdcService", "GET_DOC_METADATA_INFO");
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);

    DataResultSet resultSet = responseBinder.getResultSet("DocMetaDefinition");
    DataObject match = null;
    // The first row whose dName equals the argument exactly, case included, is used; later
    // duplicates are never seen.
    for (DataObject dataObject : resultSet.getRows()) {
      if (dName.equals(dataObject.get("dName"))) {
        match = dataObject;
        break;
      }
    }
    // Nothing is sent for EDIT_METADEF when the field is unknown.
    if (match == null) {
      throw new RuntimeException(
        "No existing document metadata object found matching specified " +
        "dName: " + dName);
    }

    // Use defaults associated with current metadata field as the basis
    // for the edit operation
    db = idcClient.createBinder();
    // A new binder is created so that no field of the info request carries over into the edit.
    db.putLocal("IdcService", "EDIT_METADEF");
    // IsDocMetaField and dName are put before the updates, so an update entry with either name
    // replaces them, and the copy loop below then skips them.
    db.putLocal("IsDocMetaField", "true");
    db.putLocal("dName", dName);
    // Note that each update value takes the form NNNN=MMMM where NNNN
    // maps to the key and MMMM maps to the value
    if (updates != null && updates.trim().length() > 0) {
      // The driver splits the token; this method sees only the resulting strings.
      String[] updatesArray = m_Driver.getStringsFromArrayToken(updates);
      int length = updatesArray == null ? 0 : updatesArray.length;
      for (int i = 0; i < length; i++) {
        String nvp = updatesArray[i];
        // Entries shorter than two characters are skipped; so are entries with no "=" or with "="
        // at position 0, all without a warning.
        if (nvp == null || nvp.length() <= 1) {
          continue;
        }
        int index = nvp.indexOf("=");
        if (index <= 0) {
          continue;
        }
        // The split is at the first "=", so "dCaption=New=Title" sets dCaption to "New=Title".
        String name = nvp.substring(0, index);
        String value = nvp.substring(index+1);
        // Names are not trimmed, so "dCaption =X" sets the key "dCaption " with a trailing space.
        db.putLocal(name, value);
      }
    }
    // Prepopulate the remaining fields from the current metadata
    // definition
    for (String key : match.keySet()) {
      // Skip any key that has already been placed into the binder;
      // the data comprising the updates argument should take
      // precedence over any "currently existing" values
      if (db.getLocalData().containsKey(key)) {
        continue;
      }
      // Every other field of the current row is copied, so the request carries the full
      // definition: with update dCaption=New, the row's dCaption is skipped while its dType,
      // dOrder and the rest go through unchanged.
      db.putLocal(key, match.get(key));
    }
    logRequest(db);
    response = idcClient.sendRequest(userContext, db);
    responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only the edit reply is registered; the info reply is just logged.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Deletes the metadata field having the specified dName value unless
   * no metadata field having the specified dName value exists.
   *
   * <p>Note that if no metadata field having the specified dName value
   * exists a warning is logged and the error is otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * </ul>
   */
  public void deleteMetadataFieldIgnoreResourceNotFound(String dName)
          throws IdcClientException {
    // Perform the delete but ignore the resource not found error if it occurs
    try {
      // The delete is attempted straight away, with no lookup first.
      deleteMetadataField(dName);
    } catch (ServiceException se) {
      // Only status -16 is absorbed; other codes are rethrown unchanged.
      if (se.getStatusCode() != RESOURCE_NOT_FOUND) {
        throw se;
      }
      // Nothing is registered on this path, so LAST_RESPONSE_KEY keeps its earlier value.
      log(WARNING + "Metadata field not deleted; Resource not found.");
    }
  }

  /**
   * <p>Deletes the metadata field having the specified dName value.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dName: The dName value.</li>
   * </ul>
   */
  public void deleteMetadataField(String dName)
          throws IdcClientException {
    // Deletes by dName alone.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "DEL_METADEF");
    db.putLocal("dName", dName);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only LAST_RESPONSE_KEY is updated.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Updates the metadata table.
   *
   * <p>Unless the strategy is "IGNORE", a warning is logged if the
   * metadata change was bounced because it could result in data loss.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dNamesToDeleteList: The fields that should be deleted; empty if
   * missing.</li>
   * <li>typeChangePrecisionDataLossStrategy: The strategy associated with
   * changing a dType to one from which possible precision loss could
   * occur (e.g. from "Memo" to "Text"). "IGNORE" applies the change,
   * "THROW" logs a warning and throws an exception, and any other value
   * logs a warning.</li>
   * </ul>
   */
  public void updateMetaTable(String dNamesToDeleteList,
      String typeChangePrecisionDataLossStrategy) throws IdcClientException {
    // Sends UPDATE_META_TABLE and inspects isBounced in the reply to decide between carrying on,
    // warning, and throwing.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    // Defaults to warn without throwing, which covers null and every unrecognised strategy.
    boolean warn = true;
    boolean throwE = false;
    // Strategy names match exactly and case-sensitively, so "ignore" or "throw" in lower case fall
    // into the default warn-only path.
    if ("IGNORE".equals(typeChangePrecisionDataLossStrategy)) {
      warn = false;
    } else if ("THROW".equals(typeChangePrecisionDataLossStrategy)) {
      throwE = true;
    }
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "UPDATE_META_TABLE");
    // isBounceOnChange is sent unless the strategy is IGNORE, and the reply's isBounced is
    // examined only in that same case.
    if (warn) {
      db.putLocal("isBounceOnChange", "1");
    }
    // A blank list sends an empty MetaFieldsToDelete rather than leaving the field out.
    if (dNamesToDeleteList != null &&
        dNamesToDeleteList.trim().length() > 0) {
      db.putLocal("MetaFieldsToDelete", dNamesToDeleteList);
    } else {
      db.putLocal("MetaFieldsToDelete", "");
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // The reply is registered before the bounce check, so LAST_RESPONSE_KEY holds it even when
    // THROW raises an exception.
    registerObject(LAST_RESPONSE_KEY, responseBinder);

    DataObject dataObject = responseBinder.getLocalData();
    // Only the exact text "1" counts as bounced.
    if (warn && "1".equals(dataObject.get("isBounced"))) {
      log(WARNING + "Schema not changed; Type change could lead to data " +
        "loss");
      // The bounced field list is logged as the server sent it, null included.
      String bouncedFields = dataObject.get("BouncedFields");
      log(WARNING + "Offending fields: " + bouncedFields);
      // With THROW the warnings are logged first, then the exception carries the same field list.
      if (throwE) {
        throw new RuntimeException("Type change will lead to data loss: " +
          bouncedFields);
      }
    }
  }

  /**
   * Rebuild the document index collection. If the status cannot be
   * determined or the status is not idle a warning is logged.
   */
  public void rebuildDocumentIndex()
          throws IdcClientException {
    // Check the search indexer status to confirm if the index rebuild
    // can be started
    IdcClient idcClient = getCurrentClient();
    // Reads the indexer status, then, only when the rebuild cycle is idle, sends a start action in
    // a second request.
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    // The same service name serves both the status query and the start action.
    db.putLocal("IdcService", "CONTROL_SEARCH_INDEX");
    db.putLocal("getStatus", "1");
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);

    // Look for the rebuild status
    String status = null;
    // Status comes from INDEXER_STATUS, one row per cycle.
    DataResultSet statusRs = responseBinder.getResultSet("INDEXER_STATUS");
    if (statusRs != null) {
      for (DataObject dataObject : statusRs.getRows()) {
        // Only the "rebuild" cycle is of interest
        if (!("rebuild".equals(dataObject.get("sCycleID")))) {
          continue;
        }
        // Only the first row whose sCycleID is exactly "rebuild" counts; a missing set or no such
        // row leaves status null.
        status = dataObject.get("status");
        break;
      }
    }
    // An unknown status is treated like a busy one: nothing is started.
    if (status == null) {
      log(WARNING + "Unable to determine collection rebuild current status!");
      log(WARNING + "Document index rebuild job will not be submitted.");
    } else if (!"idle".equals(status)) {
      log(WARNING + "Index rebuild status is not idle :- status=" + status);
      log(WARNING + "Document index rebuild job will not be submitted.");
    } else {      
      // Initiate the rebuild
      db.putLocal("PerformProcessConversion", "1");
      // The status request binder is reused, so getStatus=1 is still in it when the cycle and
      // action fields are added.
      db.putLocal("cycleID", "rebuild");
      db.putLocal("action", "start");
      // The reused binder is logged again, now holding both the status and the start fields.
      logRequest(db);
      response = idcClient.sendRequest(userContext, db);
      responseBinder = response.getResponseAsBinder();
      // The start reply is logged but, unlike most operations, registered nowhere, and the status
      // reply is not registered either.
      logResponse(responseBinder);
    }
  }

  /**
   * <p>Caches a binder associated with the provider having the specified
   * name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>objectTag: Specifies the tag for a binder to be registered as an
   * object such that it can be used later during the script; the binder
   * that is registered will be the most recent binder received from a
   * client/server request (the last binder will have been received by
   * RIDC).</li>
   * <li>pName: The provider name.</li>
   * </ul>
   */
  public void identifyProvider(String objectTag, String pName)
          throws IdcClientException {
    // Registers the provider binder under objectTag and LAST_RESPONSE_KEY; a ServiceException for
    // an unknown provider propagates to the caller.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "GET_PROVIDER_INFO");
    db.putLocal("pName", pName);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Callers in this class pass fixed tags, "provider" or "fsprovider", so each provider check
    // replaces whatever an earlier one left under that tag.
    registerObject(objectTag, responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Adds the document extension having the specified dExtension value
   * unless a document extension having the same dExtension value already
   * exists.
   *
   * <p>If a resource already exists exception is encountered it is
   * logged as a warning and otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dExtension: The dExtension value.</li>
   * <li>dFormat: The dFormat value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * </ul>
   */
  public void addDocExtensionIgnoreResourceExists(String dExtension,
      String dFormat, String dIsEnabled) throws IdcClientException {
    // Same pattern as the metadata variant: -17, or -1 with "already exists" in the message, is
    // logged and absorbed.
    try {
      addDocExtension(dExtension, dFormat, dIsEnabled);
    } catch (ServiceException se) {
      DataBinder db = se.getBinder();
      // A null exception binder leaves msg null, so only -17 can match.
      String msg = db == null ? null : db.getLocal("StatusMessage");
      // Nothing is registered on the exists paths.
      if (se.getStatusCode() == RESOURCE_EXISTS) {
        log(WARNING + "Doc Extension not added; Resource already exists.");
      } else if (se.getStatusCode() == -1  && msg != null &&
          msg.indexOf("already exists") != -1) {
        log(WARNING + "Doc Extension not added. Resource already exists.");
      } else {
        // Other failures propagate unchanged.
        throw se;
      }
    }
  }

  /**
   * <p>Adds the document extension having the specified dExtension
   * value.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dExtension: The dExtension value.</li>
   * <li>dFormat: The dFormat value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * </ul>
   */
  public void addDocExtension(String dExtension,
      String dFormat, String dIsEnabled) throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    // Folded to "1"/"0" with default true, so a blank dIsEnabled enables the extension.
    dIsEnabled = convertToBoolean(dIsEnabled, true) ? "1" : "0";
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ADD_DOCEXTENSION");
    db.putLocal("dExtension", dExtension);
    db.putLocal("dFormat", dFormat);
    db.putLocal("dIsEnabled", dIsEnabled);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only LAST_RESPONSE_KEY holds the reply.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Edits the document extension having the specified dExtension
   * value.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dExtension: The dExtension value.</li>
   * <li>dFormat: The dFormat value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * </ul>
   */
  public void editDocExtension(String dExtension, String dFormat,
      String dIsEnabled) throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    // Same folding as addDocExtension; extension and format are sent as given.
    dIsEnabled = convertToBoolean(dIsEnabled, true) ? "1" : "0";
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "EDIT_DOCEXTENSION");
    db.putLocal("dExtension", dExtension);
    db.putLocal("dFormat", dFormat);
    db.putLocal("dIsEnabled", dIsEnabled);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Adds the document format having the specified dFormat value unless
   * a document format having the same dFormat value already exists.
   *
   * <p>If a resource already exists exception is encountered it is
   * logged as a warning and otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dFormat: The dFormat value.</li>
   * <li>dConversion: The dConversion value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dDescription: The dDescription value.</li>
   * </ul>
   */
  public void addDocFormatIgnoreResourceExists(String dFormat,
      String dConversion, String dIsEnabled, String dDescription)
          throws IdcClientException {
    try {
      addDocFormat(dFormat, dConversion, dIsEnabled, dDescription);
    } catch (ServiceException se) {
      DataBinder db = se.getBinder();
      String msg = db == null ? null : db.getLocal("StatusMessage");
      if (se.getStatusCode() == RESOURCE_EXISTS) {
        log(WARNING + "Doc Format not added; Resource already exists.");
      } else if (se.getStatusCode() == -1  && msg != null &&
          msg.indexOf("already exists") != -1) {
        log(WARNING + "Doc Format not added. Resource already exists.");
      } else {
        throw se;
      }
    }
  }

  /**
   * <p>Adds the document format having the specified dFormat value.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dFormat: The dFormat value.</li>
   * <li>dConversion: The dConversion value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dDescription: The dDescription value.</li>
   * </ul>
   */
  public void addDocFormat(String dFormat, String dConversion,
      String dIsEnabled, String dDescription) throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    // Folded to "1"/"0" with default true.
    dIsEnabled = convertToBoolean(dIsEnabled, true) ? "1" : "0";
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ADD_DOCFORMAT");
    db.putLocal("dFormat", dFormat);
    db.putLocal("dConversion", dConversion);
    db.putLocal("dIsEnabled", dIsEnabled);
    db.putLocal("dDescription", dDescription);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Edits the document format having the specified dFormat value.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dFormat: The dFormat value.</li>
   * <li>dConversion: The dConversion value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dDescription: The dDescription value.</li>
   * </ul>
   */
  public void editDocFormat(String dFormat, String dConversion,
      String dIsEnabled, String dDescription) throws IdcClientException {
    // Same fields as addDocFormat, sent to EDIT_DOCFORMAT.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    dIsEnabled = convertToBoolean(dIsEnabled, true) ? "1" : "0";
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "EDIT_DOCFORMAT");
    db.putLocal("dFormat", dFormat);
    db.putLocal("dConversion", dConversion);
    db.putLocal("dIsEnabled", dIsEnabled);
    db.putLocal("dDescription", dDescription);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * <p>Adds the document format having the specified dFormat value unless
   * a document format having the same dFormat value already exists if the
   * specified provider is obtained.
   *
   * <p>If the provider cannot be obtained a warning is logged and no
   * other action is taken.
   *
   * <p>If a resource already exists exception is encountered it is
   * logged as a warning and otherwise ignored.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dFormat: The dFormat value.</li>
   * <li>dConversion: The dConversion value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dDescription: The dDescription value.</li>
   * <li>pName: The provider name.</li>
   * </ul>
   */
  public void addDocFormatIgnoreResourceExistsIfProviderFound(String dFormat,
      String dConversion, String dIsEnabled, String dDescription,
      String pName) throws IdcClientException {
    // identifyProvider registers its reply under the fixed tag "provider" and as last response; a
    // failure there becomes a warning and the format is not added.
    boolean providerPresent = false;
    try {
      // A found provider also replaces LAST_RESPONSE_KEY before the add runs.
      identifyProvider("provider", pName);
      // Set only when identifyProvider returned without a ServiceException.
      providerPresent = true;
    } catch (ServiceException se) {
      DataBinder db = se.getBinder();
      String msg = db == null ? null : db.getLocal("StatusMessage");
      // Only ServiceException is absorbed; other IdcClientException types still propagate.
      log(WARNING + "Doc Format not added. Could not find provider: " + msg);
    }

    // The add itself may still absorb an exists error inside addDocFormatIgnoreResourceExists.
    if (providerPresent) {
      addDocFormatIgnoreResourceExists(dFormat, dConversion, dIsEnabled,
        dDescription);
    }
  }

  /**
   * <p>Adds the document format having the specified dFormat value if the
   * specified provider is obtained.
   *
   * <p>If the provider cannot be obtained a warning is logged and no
   * other action is taken.
   *
   * <p>Note that if a document format having the same dFormat value
   * exists an error will occur.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dFormat: The dFormat value.</li>
   * <li>dConversion: The dConversion value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dDescription: The dDescription value.</li>
   * <li>pName: The provider name.</li>
   * </ul>
   */
  public void addDocFormatIfProviderFound(String dFormat,
      String dConversion, String dIsEnabled, String dDescription,
      String pName) throws IdcClientException {
    // Same provider gate as above, but the add that follows does not absorb an exists error.
    boolean providerPresent = false;
    try {
      // Replaces the "provider" tag on success.
      identifyProvider("provider", pName);
      providerPresent = true;
    } catch (ServiceException se) {
      DataBinder db = se.getBinder();
      String msg = db == null ? null : db.getLocal("StatusMessage");
      log(WARNING + "Doc Format not added. Could not find provider: " + msg);
    }

    if (providerPresent) {
      // Any ServiceException from the add, exists included, propagates.
      addDocFormat(dFormat, dConversion, dIsEnabled, dDescription);
    }
  }

  /**
   * <p>Edits the document format having the specified dFormat value if
   * the specified provider is obtained.
   *
   * <p>If the provider cannot be obtained a warning is logged and no
   * other action is taken.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>dFormat: The dFormat value.</li>
   * <li>dConversion: The dConversion value.</li>
   * <li>dIsEnabled: Indicates whether the dIsEnabled field should be set
   * to '1' (default if value is missing or empty), '1' (if the value is
   * "true" or "1"), or '0' (any other value).</li>
   * <li>dDescription: The dDescription value.</li>
   * <li>pName: The provider name.</li>
   * </ul>
   */
  public void editDocFormatIfProviderFound(String dFormat,
      String dConversion, String dIsEnabled, String dDescription,
      String pName) throws IdcClientException {
    // Same provider gate, followed by an edit.
    boolean providerPresent = false;
    try {
      identifyProvider("provider", pName);
      providerPresent = true;
    } catch (ServiceException se) {
      DataBinder db = se.getBinder();
      String msg = db == null ? null : db.getLocal("StatusMessage");
      // The warning says "updated" here; otherwise handling matches the add variants.
      log(WARNING + "Doc Format not updated. Could not find provider: " + msg);
    }

    if (providerPresent) {
      // Runs only after the provider lookup succeeded.
      editDocFormat(dFormat, dConversion, dIsEnabled, dDescription);
    }
  }

  /**
   * Adds or edits a storage rule of the specified provider by way of the
   * FS_EDIT_STORAGE_RULE service.
   */
  public void editStorageRule(String storageRule, String providerName,
      String storageType, String enableWebRenditions, String dispersion,
      String endDispersionMarker, String fsWeblayoutDir,
      String fsHttpWebRoot, String vaultPath, String webviewablePath,
      String weburlFilePath, String isEdit)
          throws IdcClientException {
    // Builds one FS_EDIT_STORAGE_RULE request from the given values; only the two flags are
    // transformed, and every path field is sent exactly as passed.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();

    // enableWebRenditions is inverted into IsWeblessStore: missing or blank defaults to true and
    // gives "0", while "false" gives "1". Anything other than "1" or "true" counts as false, so
    // "yes" also gives "1".
    String IsWeblessStore =
      convertToBoolean(enableWebRenditions, true) ? "0" : "1";
    // isEdit also defaults to true when blank. True sends "1"; anything else sends an empty
    // isRuleEdit, so the "0" passed by addJdbcStorageRule goes out as "".
    String isRuleEdit = convertToBoolean(isEdit, true) ? "1" : "";
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "FS_EDIT_STORAGE_RULE");
    // isRuleEdit is always present in the request, either "1" or empty.
    db.putLocal("isRuleEdit", isRuleEdit);
    db.putLocal("pName", providerName);
    db.putLocal("StorageRule", storageRule);
    db.putLocal("StorageType", storageType);
    db.putLocal("IsWeblessStore", IsWeblessStore);
    db.putLocal("dispersion", dispersion);
    // The argument name differs from the request field: endDispersionMarker is sent as
    // endDispMarker.
    db.putLocal("endDispMarker", endDispersionMarker);
    db.putLocal("FsWeblayoutDir", fsWeblayoutDir);
    db.putLocal("FsHttpWebRoot", fsHttpWebRoot);
    db.putLocal("vault", vaultPath);
    db.putLocal("web", webviewablePath);
    // The web URL path is sent under the dotted field name weburl.file.
    db.putLocal("weburl.file", weburlFilePath);

    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only LAST_RESPONSE_KEY holds the reply.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Adds same JDBC storage rule as copy from <i>DispByContentId</i> or
   * <i>default</i> storage rule if any, with the default provider. Note
   * that if a rule by that name already exists the error is thrown.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>storageRule: The storage rule name.</li>
   * </ul>
   */
  public void addJdbcStorageRule(String storageRule)
      throws IdcClientException {
    // The provider defaults to the fixed name "DefaultFileStore".
    String providerName = "DefaultFileStore";
    addJdbcStorageRule(storageRule, providerName);
  }

  /**
   * Adds same JDBC storage rule as copy from <i>DispByContentId</i> or
   * <i>default</i> storage rule if any, with the default provider if no
   * rule already exists by that name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>storageRule: The storage rule name.</li>
   * </ul>
   */
  public void addJdbcStorageRuleIfNoExistingRule(String storageRule)
      throws IdcClientException {
    // Same default provider name as addJdbcStorageRule.
    String providerName = "DefaultFileStore";
    addJdbcStorageRuleIfNoExistingRule(storageRule, providerName);
  }

  /**
   * Adds same JDBC storage rule as copy from <i>DispByContentId</i> or
   * <i>default</i> storage rule if any. Note that if a rule by that name
   * exists or the provider does not exist the error is thrown.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>storageRule: The storage rule name.</li>
   * <li>providerName: The provider name.</li>
   * </ul>
   */
  public void addJdbcStorageRule(String storageRule, String providerName)
      throws IdcClientException {
    // "1" folds to true in editStorageRule, so IsWeblessStore goes out as "0".
    String enableWebRenditions = "1";
    addJdbcStorageRule(storageRule, providerName, enableWebRenditions);
  }

  /**
   * Adds same JDBC storage rule as copy from <i>DispByContentId</i> or
   * <i>default</i> storage rule if any if no rule already exists by that
   * name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>storageRule: The storage rule name.</li>
   * <li>providerName: The provider name.</li>
   * </ul>
   */
  public void addJdbcStorageRuleIfNoExistingRule(String storageRule, String providerName)
      throws IdcClientException {
    // Same web-renditions default as addJdbcStorageRule.
    String enableWebRenditions = "1";
    addJdbcStorageRuleIfNoExistingRule(storageRule, providerName, enableWebRenditions);
  }

  /**
   * Adds same JDBC storage rule as copy from <i>DispByContentId</i> or
   * <i>default</i> storage rule if any. Note that if a rule by that name
   * exists or the provider does not exist the error is thrown.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>storageRule: The storage rule name.</li>
   * <li>providerName: The provider name.</li>
   * <li>enableWebRenditions: Web renditions are enabled if the value is
   * missing, empty, "true" or "1", and disabled otherwise.</li>
   * </ul>
   */
  public void addJdbcStorageRule(String storageRule, String providerName, String enableWebRenditions)
      throws IdcClientException {
    // The provider is checked first, so an unknown provider fails here with a ServiceException
    // before any storage-rule request; the reply replaces the "fsprovider" tag.
    identifyProvider("fsprovider", providerName);
    // The rule type is fixed; only the path-construction values come from a template or the
    // fallback block.
    String storageType = "JdbcStorage";
    String dispersion = null;
    String endDispersionMarker = null;
    String fsWeblayoutDir = null;
    String fsHttpWebRoot = null;
    String vaultPath = null;
    String webviewablePath = null;
    String weburlFilePath = null;
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    // Only the template lookup is inside the try; a ServiceException there is downgraded to a
    // warning, and the fixed fallback paths below are then used.
    try {
      DataBinder db = idcClient.createBinder();
      // FS_GET_STORAGE_RULE is asked for the provider's rules; its reply is logged but not
      // registered.
      db.putLocal("IdcService", "FS_GET_STORAGE_RULE");
      db.putLocal("pName", providerName);
      logRequest(db);
      ServiceResponse response = idcClient.sendRequest(userContext, db);
      DataBinder responseBinder = response.getResponseAsBinder();
      logResponse(responseBinder);

      // Get the path construction rules from the DispByContentId or default storage rule
      String storageRuleToCopyFrom = null;
      // Template precedence follows this array, not row order: DispByContentId is preferred even
      // when "default" appears earlier in StorageRules.
      String[] templates = new String[] {"DispByContentId", "default"};
      DataResultSet resultSet = responseBinder.getResultSet("StorageRules");
      for (String rule : templates) {
        for (DataObject dataObject : resultSet.getRows()) {
          // Rule names must match exactly, case included.
          if (rule.equals((dataObject.get("StorageRule")))) {
            storageRuleToCopyFrom = rule;
            break;
          }
        }
        // Use first found match
        if (storageRuleToCopyFrom != null) {
          // Stops at the first template name found among the rules.
          break;
        }
      }

      // With neither template present all seven values stay null, and the fallback block below
      // supplies them.
      if (storageRuleToCopyFrom != null) {
        DataResultSet resultSet2 = responseBinder.getResultSet("PathConstruction");
        for (DataObject dataObject : resultSet2.getRows()) {
          // Each PathConstruction row for the chosen rule fills one of seven values keyed by its
          // FileStore column; unknown FileStore values are ignored, and a later row for the same
          // key overwrites an earlier one.
          if (storageRuleToCopyFrom.equals(dataObject.get("StorageRule"))) {
            if ("dispersion".equals(dataObject.get("FileStore"))) {
              dispersion = dataObject.get("PathExpression");
            } else if ("endDispMarker".equals(dataObject.get("FileStore"))) {
              endDispersionMarker = dataObject.get("PathExpression");
            } else if ("FsWeblayoutDir".equals(dataObject.get("FileStore"))) {
              fsWeblayoutDir = dataObject.get("PathExpression");
            } else if ("FsHttpWebRoot".equals(dataObject.get("FileStore"))) {
              fsHttpWebRoot = dataObject.get("PathExpression");
            } else if ("vault".equals(dataObject.get("FileStore"))) {
              vaultPath = dataObject.get("PathExpression");
            } else if ("web".equals(dataObject.get("FileStore"))) {
              webviewablePath = dataObject.get("PathExpression");
            } else if ("weburl.file".equals(dataObject.get("FileStore"))) {
              weburlFilePath = dataObject.get("PathExpression");
            }
          }
        }
      }
    } catch (ServiceException se) {
      // The exception message is logged without a stack trace.
      log(WARNING + "Problem encountered obtaining template storage rule to "
        + "use for path construction rules: " + se.getMessage());
    }

    // Define default storage rule related values if any are missing
    if (dispersion == null ||
        endDispersionMarker == null ||
        fsWeblayoutDir == null ||
        fsHttpWebRoot == null ||
        vaultPath == null ||
        webviewablePath == null ||
        weburlFilePath == null)
    {
      // All seven values are replaced, not just the missing ones, so a template that supplies six
      // of seven keys is discarded entirely.
      log(WARNING + "Leveraging hard-coded values for storage rule path "
        + "construction rules.");
      // These expressions are sent verbatim; the $...$ tokens are not expanded here.
      dispersion = "$dDocName[-9:-6:0:b]/$dDocName[-6:-3:0:b]";
      endDispersionMarker = "~edisp";
      fsWeblayoutDir = "$#env.WeblayoutDir$";
      fsHttpWebRoot = "$HttpWebRoot$";
      // The vault path refers to $dispersion$, so it is meant to be used together with the
      // dispersion value above.
      vaultPath = "$#env.VaultDir$$dDocType$/$dDocAccount$/$dispersion$/"
        + "$dID$$ExtensionSeparator$$dExtension$";
      // The web path refers to $FsWeblayoutDir$, $dispersion$ and $endDispMarker$, the other
      // values set in this block.
      webviewablePath = "$FsWeblayoutDir$groups/$dSecurityGroup$/"
        + "$dDocAccount$/documents/$dDocType$/$dispersion$/$endDispMarker$/$dDocName$"
        + "$RenditionSpecifier$$RevisionLabel$$ExtensionSeparator$"
        + "$dWebExtension$";
      // The string split across lines rejoins as "...$ExtensionSeparator$$dWebExtension$", the
      // same tail as the web path.
      weburlFilePath = "$FsHttpWebRoot$groups/$dSecurityGroup$/$dDocAccount$/"
        + "documents/$dDocType$/$dispersion$/$endDispMarker$/"
        + "$dDocName$$RenditionSpecifier$$RevisionLabel$$ExtensionSeparator"
        + "$$dWebExtension$";
    }

    // "0" folds to false, so isRuleEdit goes out empty and the request is built as an add.
    String isEdit = "0";
    // Web renditions are passed through unfolded; editStorageRule does the folding.
    editStorageRule(storageRule, providerName, storageType, enableWebRenditions,
                   dispersion, endDispersionMarker, fsWeblayoutDir, fsHttpWebRoot,
                   vaultPath, webviewablePath, weburlFilePath, isEdit);
  }

  /**
   * Adds same JDBC storage rule as copy from <i>DispByContentId</i> or
   * <i>default</i> storage rule if any if no rule already exists by that
   * name.
   *
   * <p>The following key arguments are checked:<ul>
   * <li>storageRule: The storage rule name.</li>
   * <li>providerName: The provider name.</li>
   * <li>enableWebRenditions: Web renditions are enabled if the value is
   * missing, empty, "true" or "1", and disabled otherwise.</li>
   * </ul>
   */
  public void addJdbcStorageRuleIfNoExistingRule(String storageRule, String providerName, String enableWebRenditions)
      throws IdcClientException {
    // Provider check comes first, as in addJdbcStorageRule; an unknown provider fails here.
    identifyProvider("fsprovider", providerName);
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    // This lookup is separate from the template lookup inside addJdbcStorageRule, so an add makes
    // two FS_GET_STORAGE_RULE requests in all.
    db.putLocal("IdcService", "FS_GET_STORAGE_RULE");
    db.putLocal("pName", providerName);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);

    // Stays false unless a row's StorageRule equals the requested name exactly, case included.
    boolean existingRule = false;
    DataResultSet resultSet = responseBinder.getResultSet("StorageRules");
    for (DataObject dataObject : resultSet.getRows()) {
      if ((storageRule.equals((dataObject.get("StorageRule"))))) {
        existingRule = true;
        break;
      }
    }
    if (existingRule) {
      // Logged as INFO rather than WARNING; nothing is sent for the existing rule.
      log(INFO + "Storage rule not added; Rule already exists.");
    } else {
      // The add repeats the provider and template lookups, and a -1 reply whose message contains
      // the quoted phrase is still treated as an existing rule.
      try {
        addJdbcStorageRule(storageRule, providerName, enableWebRenditions);
      } catch (ServiceException se) {
        if ((se.getStatusCode() == -1) &&
            (se.getStatusMessage().indexOf(
              "rule by that name already exists in the system") != -1)) {
          log(INFO + "Storage rule not added. Rule already exists.");
        } else {
          // Any other failure propagates unchanged.
          throw se;
        }
      }
    }
  }

  /**
   * Gets the config file property having the specified property name such
   * that a parameter table argument is saved to the specified variable
   * name.
   *
   * @param varName the parameter table argument name to associate with
   *   the retrieved property value
   * @param propName the property name
   * @throws IdcClientException
  */
  public void getConfigFileProperty(String varName, String propName)
          throws IdcClientException {
    // Each call fetches the whole property set with one request; a missing property gives null,
    // which is stored as is.
    String value = getConfigFilePropertyValue(propName);
    ParameterTable pt = getParameterTable();
    // Stores under varName, not under the property name.
    pt.addValue(varName, value, false, true);
  }

  /**
   * Gets the config file property having the specified property name from
   * the underlying config file.
   *
   * <p>If the value is empty and a default value is specified the default
   * value is placed into the parameter table using the specified variable
   * name.
   *
   * <p>The parameter table argument is saved such that the parameter is
   * not computed.
   *
   * @param varName the parameter table argument name to associate with
   *   the retrieved property value
   * @param propName the property name
   * @param defaultValue the default value that will be placed into the
   *   parameter table if the specified property is not defined
   * @throws IdcClientException
  */
  public void getConfigFileProperty(String varName, String propName,
      String defaultValue) throws IdcClientException {
    String value = getConfigFilePropertyValue(propName);
    ParameterTable pt = getParameterTable();
    // Only null or empty falls back to the default; a value of " " is kept, since it is not
    // trimmed.
    pt.addValue(varName,
      (value == null || value.length() == 0) ? defaultValue : value,
      false, true);
  }

  /**
   * Gets the config file property having the specified property name from
   * the underlying config file.
   *
   * @param propName the property name
   *
   * @return the property value, or null if not defined
   * @throws IdcClientException
   */
  protected String getConfigFilePropertyValue(String propName)
      throws IdcClientException {
    // Fetches every property, then picks one; callers that need several names make one request per
    // name.
    DataBinder responseBinder = getConfigFileProperties();
    DataObject obj = responseBinder.getLocalData();
    // Only local data is consulted.
    String value = obj.get(propName);
    return value;
  }

  /**
   * Gets the config file properties for the underlying config file.
   * @return the response binder
   * @throws IdcClientException
   */
  protected DataBinder getConfigFileProperties()
      throws IdcClientException {

    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    ParameterTable pt = getParameterTable();
    // The flag defaults to true, so without it GET_GEN_SYS_PROPS is used; an explicit false
    // selects GET_GEN_SYS_PROPS_ADMIN.
    boolean useAdminServerServices = pt.getBoolean(
      USE_ADMINSERVER_SERVICES_FOR_CONFIG, true);
    db.putLocal("IdcService",
      useAdminServerServices ? "GET_GEN_SYS_PROPS" : "GET_GEN_SYS_PROPS_ADMIN");
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Registering here means every config getter, and every additional-variables update,
    // overwrites LAST_RESPONSE_KEY with this properties reply, and updates then overwrite it again
    // with the set reply.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
    // The binder is returned as well, so callers read fields directly instead of looking up the
    // tag.
    return responseBinder;
  }

  /**
   * Sets the specified standard config file property to the specified
   * value.
   *
   * @param propertyName the name of the property that will be set
   * @param propertyValue the value of the property that will be set
   * @throws IdcClientException
   */
  public void setConfigFileProperty(String propertyName, String propertyValue)
      throws IdcClientException {
    // Null second and third names make those slots drop out in the three-pair form.
    setConfigFileProperties(propertyName, propertyValue, null, null);
  }

  /**
   * Sets the specified standard config file properties to the specified
   * respective values.
   *
   * @param property1Name the name of the first property that will be set
   * @param property1Value the value of the first property that will be set
   * @param property2Name the name of the second property that will be set
   * @param property2Value the value of the second property that will be set
   * @throws IdcClientException
   */
  public void setConfigFileProperties(String property1Name,
      String property1Value,String property2Name, String property2Value)
          throws IdcClientException {
    // The third slot is passed as null and dropped.
    setConfigFileProperties(property1Name, property1Value, property2Name,
      property2Value, null, null);
  }

  /**
   * Sets the specified standard config file properties to the specified
   * respective values.
   *
   * @param property1Name the name of the first property that will be set
   * @param property1Value the value of the first property that will be set
   * @param property2Name the name of the second property that will be set
   * @param property2Value the value of the second property that will be set
   * @param property3Name the name of the third property that will be set
   * @param property3Value the value of the third property that will be set
   * @throws IdcClientException
   */
  public void setConfigFileProperties(String property1Name,
      String property1Value, String property2Name, String property2Value,
      String property3Name, String property3Value)
          throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    ParameterTable pt = getParameterTable();
    // Same flag and default as getConfigFileProperties: true, or absent, selects SET_SYS_PROPS,
    // and false selects SET_SYS_PROPS_ADMIN.
    boolean useAdminServerServices = pt.getBoolean(
      USE_ADMINSERVER_SERVICES_FOR_CONFIG, true);
    db.putLocal("IdcService",
      useAdminServerServices ? "SET_SYS_PROPS" : "SET_SYS_PROPS_ADMIN");

    // A pair is sent only with a non-blank name and a non-null value, so an empty-string value is
    // still sent while null is not.
    if (property1Name != null && property1Name.trim().length() > 0 &&
        property1Value != null) {
      db.putLocal(property1Name, property1Value);
    }

    if (property2Name != null && property2Name.trim().length() > 0 &&
        property2Value != null) {
      db.putLocal(property2Name, property2Value);
    }

    if (property3Name != null && property3Name.trim().length() > 0 &&
        property3Value != null) {
      db.putLocal(property3Name, property3Value);
    }

    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only LAST_RESPONSE_KEY holds the reply.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Stores the specified property value into the underlying parameter table
   * such that the propName is saved as a variable using the specified
   * varName name.
   *
   * <p>The parameter table argument is saved such that the parameter is
   * not computed.
   *
   * @param varName the parameter table argument name to associate with
   *   the retrieved property value
   * @param propName the property name
   * @throws IdcClientException
   */
  public void getConfigFileAdditionalVariablesProperty(String varName,
      String propName) throws IdcClientException {
    // Parses cfgExtraVariables fresh on each call, one request per call.
    Map<String, String> m = getConfigFileAdditionalVariablesAsMap();
    // An absent name gives null from the map, and null is stored as is.
    String value = m.get(propName);

    ParameterTable pt = getParameterTable();
    pt.addValue(varName, value, false, true);
  }

  /**
   * Stores the specified property value into the underlying parameter table
   * such that the propName is saved as a variable using the specified
   * varName name.
   *
   * <p>If the value read from the property is null or an empty string the
   * specified defaultValue value is used.
   *
   * <p>The parameter table argument is saved such that the parameter is
   * not computed.
   *
   * @param varName the parameter table argument name to associate with
   *   the retrieved property value
   * @param propName the property name
   * @param defaultValue the default value that will be placed into the
   *   parameter table if the specified property is not defined
   * @throws IdcClientException
   */
  public void getConfigFileAdditionalVariablesProperty(String varName,
      String propName, String defaultValue)
          throws IdcClientException {
    Map<String, String> m = getConfigFileAdditionalVariablesAsMap();
    String value = m.get(propName);

    ParameterTable pt = getParameterTable();
    // Only null or empty falls back to defaultValue; whitespace is kept.
    pt.addValue(varName,
      (value == null || value.length() == 0) ? defaultValue : value,
      false, true);
  }

  /**
   * Gets the config file 'additional variables' properties for the
   * underlying config file as a map.
   *
   * @return the properties keyed by name, in file order
   * @throws IdcClientException
   */
  protected Map<String, String> getConfigFileAdditionalVariablesAsMap()
      throws IdcClientException {
    // Additional variables live as one multi-line text property, cfgExtraVariables; every getter
    // and setter in this group reads the whole text and parses it here.
    String cfgExtraVariables =
      getConfigFilePropertyValue("cfgExtraVariables");
    // LinkedHashMap keeps file order, so writing the map back reproduces the remaining lines in
    // their original order.
    Map<String, String> m = new LinkedHashMap<String, String>();
    if (cfgExtraVariables != null) {
      // Split on "\n" only; with CRLF text, the trim below removes the "\r" from each line.
      String[] extras = cfgExtraVariables.split("\n");
      for (int i = 0; i < extras.length; i++) {
        // Trimming first means an indented "#" line still counts as a comment and leading spaces
        // never reach a key.
        String extra = extras[i].trim();
        // Skip comments
        if (extra.startsWith("#")) {
          continue;
        }
        // Lines with no "=" are dropped, which includes blank lines.
        int index = extra.indexOf("=");
        if (index == -1) {
          continue;
        }
        // The key is everything before the first "=", so "a = 1" yields key "a " and value " 1",
        // with inner spaces kept on both sides.
        String key = extra.substring(0, index);
        String val = extra.substring(index+1);
        // For a duplicate key the later line's value wins, while the key keeps the position of its
        // first appearance.
        m.put(key, val);
      }
    }
    return m;
  }

  /**
   * Sets the config file 'additional variables' property having the
   * specified property name to the specified property value.
   *
   * @param propertyName the property name
   * @param propertyValue the property value
   * @throws IdcClientException
   */
  public void setConfigFileAdditionalVariablesProperty(String propertyName,
      String propertyValue) throws IdcClientException {
    // A read-modify-write of the whole cfgExtraVariables text, costing two requests per call.
    // Comment lines and lines without "=" are not kept by the parse, so the text written back no
    // longer contains them.
    Map<String, String> m = getConfigFileAdditionalVariablesAsMap();
    // Putting an existing key keeps its place in the map order; a new key is appended at the end.
    m.put(propertyName, propertyValue);
    String cfgExtraVariables = convertAdditionalVariablesMapToString(m);
    // The whole rebuilt text replaces the old property value in one set.
    setConfigFileProperty("cfgExtraVariables", cfgExtraVariables);
  }

  /**
   * Sets the config file 'additional variables' property having the
   * specified property name to the specified property value and stores
   * the value in the parameter table.
   *
   * <p>The parameter table argument is saved such that the parameter is
   * not computed.
   *
   * @param varName the parameter table argument name to associate with
   *   the property value as set
   * @param propertyName the property name
   * @param propertyValue the property value
   * @throws IdcClientException
   */
  public void setAndGetConfigFileAdditionalVariablesProperty(String varName,
      String propertyName, String propertyValue) throws IdcClientException {
    setConfigFileAdditionalVariablesProperty(propertyName, propertyValue);
    ParameterTable pt = getParameterTable();
    // The value stored is the one requested, not one read back from the server.
    pt.addValue(varName, propertyValue, false, true);
  }

  /**
   * Deletes the config file 'additional variables' property having the
   * specified property name.
   *
   * @param propertyName the property name
   * @throws IdcClientException
   */
  public void deleteConfigFileAdditionalVariablesProperty(String propertyName)
      throws IdcClientException {
    Map<String, String> m = getConfigFileAdditionalVariablesAsMap();
    // Removing a key that is absent leaves the map unchanged, but the text is still written back.
    m.remove(propertyName);
    String cfgExtraVariables = convertAdditionalVariablesMapToString(m);
    setConfigFileProperty("cfgExtraVariables", cfgExtraVariables);
  }

  /**
   * Returns the additional variables values specified by the specified
   * map into a String such that each value is of the form key=value and
   * such that each are separated by an EOL (<code>\n</code>).
   *
   * As an example, if the map contains the values: a=1, b=2 and c=3, the
   * returned String will take the form:
   * <blockquote><pre>
   *   a=1
   *   b=2
   *   c=3
   * </pre></blockquote>
   *
   * @param m the Map containing the property values keyed by their
   *   respective names.
   * @return a String representing the list of properties specified by the
   * map
   */
  protected String convertAdditionalVariablesMapToString(Map<String, String> m) {
    StringBuilder builder = new StringBuilder("");
    // Entries come out in map order, which is file order for a map built by
    // getConfigFileAdditionalVariablesAsMap.
    for (Map.Entry<String, String> entry : m.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // A newline goes between entries only, so there is no trailing newline, and an empty map
      // yields "".
      if (builder.length() > 0) {
        builder.append("\n");
      }
      // A null value is appended as the text "null".
      builder.append(key).append("=").append(value);
    }
    return builder.toString();
  }

  /**
   * Adds the specified value to the config file 'additional variables'
   * property having the specified property name that contains multiple
   * values separated by a comma, and stores the resulting value in the
   * parameter table.
   *
   * <p>The value is not added again if it is already found in the
   * property value.
   *
   * <p>The parameter table argument is saved such that the parameter is
   * not computed.
   *
   * @param varName the parameter table argument name to associate with
   *   the resulting property value
   * @param propertyName the property name
   * @param additionalValue the value to add
   * @throws IdcClientException
   */
  public void addToAndGetMultiValuedConfigFileAdditionalVariablesProperty(
      String varName, String propertyName, String additionalValue)
          throws IdcClientException {
    // The property holds a comma-separated list; the new value is prepended unless a trimmed entry
    // already equals it.
    Map<String, String> m = getConfigFileAdditionalVariablesAsMap();
    String multiValue = m.get(propertyName);
    // A missing or empty property becomes just the new value.
    if (multiValue == null || multiValue.length() == 0) {
      multiValue = additionalValue;
    } else {
      boolean existing = false;
      // Membership is checked against trimmed entries: with "a, b" and "b" nothing changes; with
      // "c" the result is "c,a, b", prepended with no space and the original spacing kept.
      String[] values = multiValue.split(",");
      for (String value : values) {
        if (additionalValue.equals(value.trim())) {
          existing = true;
          break;
        }
      }
      if (!existing) {
        multiValue = additionalValue + "," + multiValue;
      }
    }
    // The property is written back even when the value was already present.
    m.put(propertyName, multiValue);
    String cfgExtraVariables = convertAdditionalVariablesMapToString(m);
    setConfigFileProperty("cfgExtraVariables", cfgExtraVariables);

    ParameterTable pt = getParameterTable();
    // The parameter table gets the full resulting list, not just the added value.
    pt.addValue(varName, multiValue, false, true);
  }

  /**
   * Adds the specified group to the <i>SpecialAuthGroups</i> special auth
   * groups variable.
   *
   * <p>The group is not added again if it is already present in the
   * <i>SpecialAuthGroups</i> special auth groups variable.
   *
   * @param additionalGroup the group that will be added if not present
   * @throws IdcClientException
   */
  public void addToSpecialAuthGroups(String additionalGroup)
          throws IdcClientException {
    // Same merge as addToAndGetMultiValuedConfigFileAdditionalVariablesProperty with the fixed
    // name SpecialAuthGroups, but nothing is stored in the parameter table.
    Map<String, String> m = getConfigFileAdditionalVariablesAsMap();
    String specialAuthGroups = m.get("SpecialAuthGroups");
    if (specialAuthGroups == null || specialAuthGroups.length() == 0) {
      specialAuthGroups = additionalGroup;
    } else {
      boolean existing = false;
      // Existing entries are compared trimmed and left untouched.
      String[] authGroups = specialAuthGroups.split(",");
      for (String group : authGroups) {
        if (additionalGroup.equals(group.trim())) {
          existing = true;
          break;
        }
      }
      if (!existing) {
        // New groups go to the front of the list.
        specialAuthGroups = additionalGroup + "," + specialAuthGroups;
      }
    }
    m.put("SpecialAuthGroups", specialAuthGroups);
    String cfgExtraVariables = convertAdditionalVariablesMapToString(m);
    // Written back even when nothing changed.
    setConfigFileProperty("cfgExtraVariables", cfgExtraVariables);
  }

  /**
   * Deletes the specified group from the <i>SpecialAuthGroups</i> special
   * auth groups variable; the variable is removed if no group remains.
   *
   * @param deletedGroup the group that will be deleted if present
   * @throws IdcClientException
   */
  public void deleteFromSpecialAuthGroups(String deletedGroup)
          throws IdcClientException {
    // Remove the deleted group from the comma-delimited list... constructing
    // a new CSV string
    Map<String, String> m = getConfigFileAdditionalVariablesAsMap();
    String specialAuthGroups = m.get("SpecialAuthGroups");
    // A missing variable skips the rebuild, and the removal below then leaves the map as it was.
    if (specialAuthGroups != null) {
      StringBuilder builder = new StringBuilder("");
      // Every remaining entry is trimmed on rebuild: "a, b ,c" minus "b" becomes "a,c".
      String[] authGroups = specialAuthGroups.split(",");
      for (String group : authGroups) {
        // Every entry that equals the group after trimming is removed, so duplicates all go.
        if (!deletedGroup.equals(group.trim())) {
          if (builder.length() > 0) {
            builder.append(",");
          }
          builder.append(group.trim());
        }
      }
      specialAuthGroups = builder.toString();
    }
    // An absent variable, or one left empty, is removed so no "SpecialAuthGroups=" line is
    // written; a write request is still sent even when nothing changed.
    if (specialAuthGroups == null || specialAuthGroups.length() == 0) {
      m.remove("SpecialAuthGroups");
    } else {
      m.put("SpecialAuthGroups", specialAuthGroups);
    }
    String cfgExtraVariables = convertAdditionalVariablesMapToString(m);
    setConfigFileProperty("cfgExtraVariables", cfgExtraVariables);
  }

  /**
   * Add an ORAbpel connection.
   *
   * <p>Note that this service does not test the connection.
   */
  public void addOraBpelConnection(String obConfigID,
      String obConfigDescription, String obDomain,
      String obInitialContextFactory, String obProviderUrl,
      String obSecurityPrincipal, String obSecurityCredentials)
          throws IdcClientException {
    // Sends ORABPEL_CONFIGURATION_UPDATE marked as a new connection; the credential fields are
    // added only after the request has been logged.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ORABPEL_CONFIGURATION_UPDATE");
    db.putLocal("obType", "connection");
    // isNewBpel marks this as a new configuration rather than a change to an existing one.
    db.putLocal("isNewBpel", "1");
    db.putLocal("obConfigID", obConfigID);
    db.putLocal("obConfigDescription", obConfigDescription);
    db.putLocal("obDomain", obDomain);
    db.putLocal("obInitialContextFactory", obInitialContextFactory);
    db.putLocal("obProviderUrl", obProviderUrl);
    db.putLocal("obSecurityPrincipal", obSecurityPrincipal);
    // Log the request before the credentials are added so they never
    // reach the log
    logRequest(db);
    // The same credential value goes in under two field names, obSecurityCredentials and
    // cobSecurityCredentials.
    db.putLocal("obSecurityCredentials", obSecurityCredentials);
    db.putLocal("cobSecurityCredentials", obSecurityCredentials);
    // The reply is still logged in full and registered as last response.
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Add an ORAbpel connection.
   *
   * <p>Note that this service does not test the connection.
   */
  public void addOraBpelConnection(String obConfigID,
      String obConfigDescription, String obDomain,
      String obInitialContextFactory, String obProviderUrl,
      String obSecurityCsfKey)
          throws IdcClientException {
    // Passes a key name instead of credentials, so the whole request, key included, is logged.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ORABPEL_CONFIGURATION_UPDATE");
    db.putLocal("obType", "connection");
    db.putLocal("isNewBpel", "1");
    db.putLocal("obConfigID", obConfigID);
    db.putLocal("obConfigDescription", obConfigDescription);
    db.putLocal("obDomain", obDomain);
    db.putLocal("obInitialContextFactory", obInitialContextFactory);
    db.putLocal("obProviderUrl", obProviderUrl);
    // Only the key name is sent; no credential fields appear in this request.
    db.putLocal("obSecurityCsfKey", obSecurityCsfKey);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Tests an ORAbpel connection.
   */
  public void testOraBpelConnection(String obConfigID)
          throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    // Tests a stored connection by its config ID only.
    db.putLocal("IdcService", "ORABPEL_CONNECTION_TEST");
    db.putLocal("obType", "connection");
    db.putLocal("obConfigID", obConfigID);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    // Success requires ValidationMessage to equal that exact string. On any other value the
    // exception is thrown before logResponse and registerObject, so LAST_RESPONSE_KEY still holds
    // the previous reply.
    String validationMessage = responseBinder.getLocal("ValidationMessage");
    if (!"wwOBConnectionValidationSucceded".equals(validationMessage)) {
      throw new RuntimeException(
        "Bpel Connection Validation Failed.");
    }
    // Reached only on success.
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Delete an ORAbpel connection.
   */
  public void deleteOraBpelConnection(String obConfigID)
          throws IdcClientException {
    // Delegates with the fixed type "connection".
    deleteOraBpelConfiguration(obConfigID, "connection");
  }

  /**
   * Add an ORAbpel process.
   */
  public void addOraBpelProcess(String processDefinition)
          throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    // The process definition is uploaded as a file rather than sent as field values.
    db.putLocal("IdcService", "ORABPEL_IMPORT_PROCESS");
    try {
      // TransferFile construction is the step that can throw IOException here; it is replaced by a
      // RuntimeException that does not carry the cause.
      db.addFile("processDefinitionFile", new TransferFile(
        new File(processDefinition)));
    } catch (IOException e) {
      throw new RuntimeException(
        "Bpel Connection Validation Failed.");
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Add an ORAbpel process.
   */
  public void addOraBpelProcess(String processDefinitionDir,
      String processDefinitionFile)
          throws IdcClientException {
    // Joined with the platform separator, so a directory that already ends with one gives a
    // doubled separator.
    addOraBpelProcess(
      processDefinitionDir + File.separator + processDefinitionFile);
  }

  /**
   * Delete an ORAbpel process.
   */
  public void deleteOraBpelProcess(String obConfigID)
          throws IdcClientException {
    // Delegates with the fixed type "process".
    deleteOraBpelConfiguration(obConfigID, "process");
  }

  /**
   * Delete an ORAbpel configuration.
   */
  public void deleteOraBpelConfiguration(String obConfigID, String obType)
          throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "ORABPEL_CONFIGURATION_DELETE");
    // obType selects which kind of configuration the ID refers to.
    db.putLocal("obType", obType);
    db.putLocal("obConfigID", obConfigID);
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Import specified profile definition file.
   */
  public void importDocProfile(String docProfileLoc)
          throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    // This form sends no addProfileTriggerValueToOptionList field at all.
    db.putLocal("IdcService", "IMPORT_DOCPROFILE");
    try {
      db.addFile("docProfileDefinitionFile", new TransferFile(
        new File(docProfileLoc)));
    } catch (IOException e) {
      // The IOException cause is not attached.
      throw new RuntimeException("Unable to attach doc profile definition");
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Import specified profile definition file.
   */
  public void importDocProfile(String docProfileDirectory,
      String docProfileFileName, String createTriggerValue)
          throws IdcClientException {
    // Delegates to the two-string overload, so the trigger field is sent. A call with only two
    // strings binds to that overload as location and trigger value, not as directory and file
    // name.
    importDocProfile(
      docProfileDirectory + File.separator + docProfileFileName,
      createTriggerValue);
  }

  /**
   * Import specified profile definition file.
   */
  public void importDocProfile(String docProfileLoc, String createTriggerValue)
          throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    db.putLocal("IdcService", "IMPORT_DOCPROFILE");
    // The trigger value is sent with no blank check.
    db.putLocal("addProfileTriggerValueToOptionList", createTriggerValue);
    try {
      db.addFile("docProfileDefinitionFile", new TransferFile(
        new File(docProfileLoc)));
    } catch (IOException e) {
      throw new RuntimeException("Unable to attach doc profile definition");
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Import specified rule definition file.
   */
  public void importDocRule(String docProfileLoc)
          throws IdcClientException {
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();
    // Same upload shape as importDocProfile, under the file field docRuleDefinitionFile.
    db.putLocal("IdcService", "IMPORT_DOCRULE");
    try {
      db.addFile("docRuleDefinitionFile", new TransferFile(
        new File(docProfileLoc)));
    } catch (IOException e) {
      throw new RuntimeException("Unable to attach doc profile definition");
    }
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Import specified rule definition file.
   */
  public void importDocRule(String docProfileDirectory,
      String docProfileFileName)
          throws IdcClientException {
    // Joined with the platform separator like the other directory-plus-file forms.
    importDocRule(docProfileDirectory + File.separator + docProfileFileName);
  }

  /**
   * Invokes the Oracle Content Server service described by the binder
   * properties file at the specified binderPropFile, ignoring the
   * ServiceException if its status code is one of those contained in the
   * specified comma-delimited integer status code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>The binder properties file is read as properties and the resulting
   * property names and values are added to a binder.  The IdcClient which
   * is currently registered (i.e. the result from getCurrentClient()) is
   * used to create a binder. The IdcContext which is currently registered
   * (i.e. the result from getCurrentContext()) is used with the binder
   * to perform the request.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * <p>Note that the caller of this operation must ensure that any name
   * and value data contained in the file corresponds to name and value
   * data that is understood by the service.</p>
   *
   * @param binderPropFile the file from which to retrieve the data which
   *   will populate the binder
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String binderPropFile, String codes)
          throws IdcClientException {
    // Runs the properties-file form of callService; a ServiceException is then either absorbed or
    // rethrown according to the codes list.
    try {
      callService(binderPropFile);
    } catch (ServiceException se) {
      // The error binder, when present, replaces LAST_RESPONSE_KEY before the codes are checked,
      // so later save... helpers read the failure reply whether or not it is rethrown.
      DataBinder db = se.getBinder();
      if (db != null) {
        registerObject(LAST_RESPONSE_KEY, db);
      }
      String msg = db == null ? null : db.getLocal("StatusMessage");
      int code = se.getStatusCode();
      boolean exceptionIgnored = true;
      // Blank codes means every ServiceException is swallowed; otherwise only listed codes are.
      // With codes "-16,-17", status -17 is ignored and -1 is rethrown.
      if (codes != null && codes.trim().length() > 0) {
        // The driver splits the codes token.
        String[] codesArray = m_Driver.getStringsFromArrayToken(codes);
        int length = codesArray == null ? 0 : codesArray.length;
        boolean ignored = false;
        for (int i = 0; i < length; i++) {
          // A non-numeric entry makes new Integer throw NumberFormatException out of the catch
          // block, replacing the original ServiceException.
          int ignoredCode = new Integer(codesArray[i]).intValue();
          if (code == ignoredCode) {
            ignored = true;
            break;
          }
        }
        exceptionIgnored = ignored;
      }
      // Rethrows the original exception object unchanged.
      if (!exceptionIgnored) {
        throw se;
      }
      // The warning is written only with verbose logging, so ignored failures are otherwise
      // silent.
      if (isVerboseLogging()) {
        log(WARNING + "Ignoring SE with status code " + code +
          " and message: [" + msg + "].");
      }
    }
  }

  /**
   * Invokes the Oracle Content Server service described by the binder
   * properties file at the specified binderPropFile, registering the
   * resulting binder as the last response.
   *
   * <p>The binder properties file is read as properties and the resulting
   * property names and values are added to a binder.  The IdcClient which
   * is currently registered (i.e. the result from getCurrentClient()) is
   * used to create a binder. The IdcContext which is currently registered
   * (i.e. the result from getCurrentContext()) is used with the binder
   * to perform the request.</p>
   *
   * <p>Note that no exception is ever silently ignored; any status code
   * received in response to performing the request causes an exception to
   * be thrown.</p>
   *
   * <p>Note that the caller of this operation must ensure that any name
   * and value data contained in the file corresponds to name and value
   * data that is understood by the service.</p>
   *
   * @param binderPropFile the binder properties file containing the
   *   service name (via the IdcService field) along with the other
   *   tuples
   * @throws IdcClientException
   */
  public void callService(String binderPropFile)
          throws IdcClientException {
    // Read properties and place into request binder as name and value
    // pairs and invoke sendRequest

    File file = new File(binderPropFile);
    // Existence, file type and readability are checked before opening, so a directory or an
    // unreadable path fails with IllegalArgumentException.
    if (!file.exists() || !file.isFile() || !file.canRead()) {
      throw new IllegalArgumentException("Request binder properties " +
        "file '" + binderPropFile + "' cannot be read.");
    }
    // Declared outside the try so the finally block can close it.
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      // Read the properties from the file
      Properties properties = new Properties();
      // Properties.load reads the stream as ISO-8859-1 with backslash escapes; the file must
      // itself name IdcService, since no service name is added here.
      properties.load(in);
      Set<String> propNames = properties.stringPropertyNames();
      // An empty file is rejected before any client or context is used.
      if (propNames == null || propNames.size() <= 0) {
        throw new IllegalStateException(
          "Request binder properties file contains no " + "suitable rows.");
      }
      IdcClient idcClient = getCurrentClient();
      IdcContext userContext = getCurrentContext();
      DataBinder db = idcClient.createBinder();
      // Key order follows the Set, not the file, and empty keys are skipped.
      for (String key : propNames) {
        if (key != null && key.length() > 0) {
          String value = properties.getProperty(key);
          // Every key from stringPropertyNames has a value, so the empty-string substitute is only
          // a guard.
          db.putLocal(key, value == null ? "" : value);
        }
      }
      logRequest(db);
      ServiceResponse response = idcClient.sendRequest(userContext, db);
      DataBinder responseBinder = response.getResponseAsBinder();
      logResponse(responseBinder);
      // The reply is registered only as last response; no object tag is involved.
      registerObject(LAST_RESPONSE_KEY, responseBinder);
    } catch (FileNotFoundException e) {
      // FileNotFoundException can still occur if the file changes between the checks above and the
      // open; it is wrapped with its cause.
      throw new IllegalArgumentException("Request binder properties " +
        "file '" + file + "' was not found.", e);
    } catch (IOException e) {
      // Other read errors are wrapped with their cause as IllegalStateException.
      throw new IllegalStateException(
        "Error reading request binder properties from stream.", e);
    } finally {
      if (in != null) {
        try {
          // A failure on close is ignored so it cannot hide the outcome of the request.
          in.close();
        } catch (IOException ignored) {
          /* ignored */}
      }
    }
  }

  /**
   * Invokes the Oracle Content Server service using the specified single
   * parameter, ignoring the ServiceException if its status code is one of
   * those contained in the specified comma-delimited integer status code
   * string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String codes)
          throws IdcClientException {
    // Pads the eleven unused pairs with null; the twelve-pair callService drops any pair with a
    // null name, so they never reach the binder.
    String param2 = null;
    String value2 = null;
    String param3 = null;
    String value3 = null;
    String param4 = null;
    String value4 = null;
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // The codes argument always comes last, so each overload is told apart by its argument count
    // alone.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified single
   * parameter.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1)
          throws IdcClientException {
    // Same padding without status filtering; a ServiceException propagates.
    String param2 = null;
    String value2 = null;
    String param3 = null;
    String value3 = null;
    String param4 = null;
    String value4 = null;
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // All single-pair requests end up in the same twelve-pair builder.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified two
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String codes)
          throws IdcClientException {
    // Two pairs plus codes; the remaining ten pairs are padded with null.
    String param3 = null;
    String value3 = null;
    String param4 = null;
    String value4 = null;
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the twelve-pair ignoring form, which owns the single catch block.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified two
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2) throws IdcClientException {
    // Two pairs, no filtering; ten null pairs are dropped downstream.
    String param3 = null;
    String value3 = null;
    String param4 = null;
    String value4 = null;
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // One builder serves every pair count.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified three
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String codes) throws IdcClientException {
    // Three pairs plus codes; nine null pairs are padded.
    String param4 = null;
    String value4 = null;
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Status filtering happens only in the twelve-pair overload.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified three
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3)
          throws IdcClientException {
    // Three pairs, no filtering.
    String param4 = null;
    String value4 = null;
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Null names are dropped by the twelve-pair builder.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified four
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String codes)
          throws IdcClientException {
    // Four pairs plus codes; eight null pairs are padded.
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the single status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified four
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4) throws IdcClientException {
    // Four pairs, no filtering.
    String param5 = null;
    String value5 = null;
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Every unused slot reaches the builder as a null pair and is skipped.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified five
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String codes) throws IdcClientException {
    // Five pairs plus codes; seven null pairs are padded.
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified five
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5)
          throws IdcClientException {
    // Five pairs, no filtering.
    String param6 = null;
    String value6 = null;
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Unused slots are dropped downstream.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified six
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6,
      String codes) throws IdcClientException {
    // Six pairs plus codes; six null pairs are padded.
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified six
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6) throws IdcClientException {
    // Six pairs, no filtering.
    String param7 = null;
    String value7 = null;
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Unused slots are dropped downstream.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified seven
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String codes) throws IdcClientException {
    // Seven pairs plus codes; five null pairs are padded.
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified seven
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7)
          throws IdcClientException {
    // Seven pairs, no filtering.
    String param8 = null;
    String value8 = null;
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Unused slots are dropped downstream.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified eight
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8,
      String codes) throws IdcClientException {
    // Eight pairs plus codes; four null pairs are padded.
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified eight
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8) throws IdcClientException {
    // Eight pairs, no filtering.
    String param9 = null;
    String value9 = null;
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Unused slots are dropped downstream.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified nine
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9,
      String codes) throws IdcClientException {
    // Nine pairs plus codes; three null pairs are padded.
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified nine
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9)
          throws IdcClientException {
    // Nine pairs, no filtering.
    String param10 = null;
    String value10 = null;
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Unused slots are dropped downstream.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified ten
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @param param10 the tenth parameter
   * @param value10 the value of the tenth parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9,
      String param10, String value10,
      String codes) throws IdcClientException {
    // Ten pairs plus codes; two null pairs are padded.
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Forwards to the status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified ten
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @param param10 the tenth parameter
   * @param value10 the value of the tenth parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9,
      String param10, String value10) throws IdcClientException {
    // Ten pairs, no filtering.
    String param11 = null;
    String value11 = null;
    String param12 = null;
    String value12 = null;
    // Unused slots are dropped downstream.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified eleven
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @param param10 the tenth parameter
   * @param value10 the value of the tenth parameter
   * @param param11 the eleventh parameter
   * @param value11 the value of the eleventh parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9,
      String param10, String value10, String param11, String value11,
      String codes) throws IdcClientException {
    // Eleven pairs plus codes; one null pair is padded.
    String param12 = null;
    String value12 = null;
    // Forwards to the status-filtering implementation.
    callServiceIgnoringSpecificResponseStatusCodes(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12,
        codes);
  }

  /**
   * Invokes the Oracle Content Server service using the specified eleven
   * parameters.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @param param10 the tenth parameter
   * @param value10 the value of the tenth parameter
   * @param param11 the eleventh parameter
   * @param value11 the value of the eleventh parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9,
      String param10, String value10, String param11, String value11)
          throws IdcClientException {
    // Eleven pairs, no filtering.
    String param12 = null;
    String value12 = null;
    // The last slot is dropped downstream.
    callService(idcService,
        param1, value1, param2, value2, param3, value3,
        param4, value4, param5, value5, param6, value6,
        param7, value7, param8, value8, param9, value9,
        param10, value10, param11, value11, param12, value12);
  }

  /**
   * Invokes the Oracle Content Server service using the specified twelve
   * parameters, ignoring the ServiceException if its status code is one
   * of those contained in the specified comma-delimited integer status
   * code string.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * <p>Note that if codes is missing or empty then the exception is
   * ignored; any recognized status codes must be separated by a comma
   * (',').</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @param param10 the tenth parameter
   * @param value10 the value of the tenth parameter
   * @param param11 the eleventh parameter
   * @param value11 the value of the eleventh parameter
   * @param param12 the twelfth parameter
   * @param value12 the value of the twelfth parameter
   * @param codes ignored comma-delimited status codes
   * @throws IdcClientException
   */
  public void callServiceIgnoringSpecificResponseStatusCodes(
      String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9,
      String param10, String value10, String param11, String value11,
      String param12, String value12,
      String codes) throws IdcClientException {
    // Every pair-based ignoring overload ends here; the filtering below matches the
    // properties-file variant line for line.
    try {
      // Only ServiceException is caught; other IdcClientException types propagate.
      callService(idcService, param1, value1, param2, value2,
                  param3, value3, param4, value4, param5, value5, param6, value6,
                  param7, value7, param8, value8, param9, value9,
                  param10, value10, param11, value11, param12, value12);
    } catch (ServiceException se) {
      // The error binder, when present, becomes the last response even when the exception is then
      // rethrown.
      DataBinder db = se.getBinder();
      if (db != null) {
        registerObject(LAST_RESPONSE_KEY, db);
      }
      String msg = db == null ? null : db.getLocal("StatusMessage");
      // Status is read once and used both for matching and for the warning text.
      int code = se.getStatusCode();

      // True until a non-blank codes list narrows it.
      boolean exceptionIgnored = true;
      if (codes != null && codes.trim().length() > 0) {
        // The driver splits the codes token.
        String[] codesArray = m_Driver.getStringsFromArrayToken(codes);
        int length = codesArray == null ? 0 : codesArray.length;
        boolean ignored = false;
        for (int i = 0; i < length; i++) {
          // A non-numeric entry throws NumberFormatException from inside the catch block,
          // replacing the ServiceException.
          int ignoredCode = new Integer(codesArray[i]).intValue();
          if (code == ignoredCode) {
            ignored = true;
            break;
          }
        }
        exceptionIgnored = ignored;
      }
      // Rethrows the original exception unchanged.
      if (!exceptionIgnored) {
        throw se;
      }
      // Ignored failures are silent unless verbose logging is on.
      if (isVerboseLogging()) {
        log(WARNING + "Ignoring SE with status code " + code +
          " and message: [" + msg + "].");
      }
    }
  }

  /**
   * Invokes the Oracle Content Server service using the specified twelve
   * parameters.  Parameters whose name is missing or empty, or whose value
   * is null, are not sent.
   *
   * <p>Requests are sent directly to the corresponding client.</p>
   *
   * @param idcService the service to invoke
   * @param param1 the first parameter
   * @param value1 the value of the first parameter
   * @param param2 the second parameter
   * @param value2 the value of the second parameter
   * @param param3 the third parameter
   * @param value3 the value of the third parameter
   * @param param4 the fourth parameter
   * @param value4 the value of the fourth parameter
   * @param param5 the fifth parameter
   * @param value5 the value of the fifth parameter
   * @param param6 the sixth parameter
   * @param value6 the value of the sixth parameter
   * @param param7 the seventh parameter
   * @param value7 the value of the seventh parameter
   * @param param8 the eighth parameter
   * @param value8 the value of the eighth parameter
   * @param param9 the ninth parameter
   * @param value9 the value of the ninth parameter
   * @param param10 the tenth parameter
   * @param value10 the value of the tenth parameter
   * @param param11 the eleventh parameter
   * @param value11 the value of the eleventh parameter
   * @param param12 the twelfth parameter
   * @param value12 the value of the twelfth parameter
   * @throws IdcClientException
   */
  public void callService(String idcService, String param1, String value1,
      String param2, String value2, String param3, String value3,
      String param4, String value4, String param5, String value5,
      String param6, String value6, String param7, String value7,
      String param8, String value8, String param9, String value9,
      String param10, String value10, String param11, String value11,
      String param12, String value12) throws IdcClientException {
    // The common request builder: it sets IdcService, adds each usable pair in slot order, sends,
    // logs and registers the reply as last response.
    IdcClient idcClient = getCurrentClient();
    IdcContext userContext = getCurrentContext();
    DataBinder db = idcClient.createBinder();

    // The service name is set with no blank check.
    db.putLocal("IdcService", idcService);

    // A pair is dropped when its name is blank or its value is null, but an empty-string value is
    // sent: ("dTitle", "") goes out, (" ", "x") does not.
    if (param1 != null && param1.trim().length() > 0 && value1 != null) {
      db.putLocal(param1, value1);
    }
    if (param2 != null && param2.trim().length() > 0 && value2 != null) {
      db.putLocal(param2, value2);
    }
    if (param3 != null && param3.trim().length() > 0 && value3 != null) {
      db.putLocal(param3, value3);
    }
    if (param4 != null && param4.trim().length() > 0 && value4 != null) {
      db.putLocal(param4, value4);
    }

    // Pairs are added in slot order, so a name repeated in a later slot is put after the earlier
    // one.
    if (param5 != null && param5.trim().length() > 0 && value5 != null) {
      db.putLocal(param5, value5);
    }
    if (param6 != null && param6.trim().length() > 0 && value6 != null) {
      db.putLocal(param6, value6);
    }
    if (param7 != null && param7.trim().length() > 0 && value7 != null) {
      db.putLocal(param7, value7);
    }
    if (param8 != null && param8.trim().length() > 0 && value8 != null) {
      db.putLocal(param8, value8);
    }
    if (param9 != null && param9.trim().length() > 0 && value9 != null) {
      db.putLocal(param9, value9);
    }
    if (param10 != null && param10.trim().length() > 0 && value10 != null) {
      db.putLocal(param10, value10);
    }
    if (param11 != null && param11.trim().length() > 0 && value11 != null) {
      db.putLocal(param11, value11);
    }
    // The last slot follows the same rule as the rest.
    if (param12 != null && param12.trim().length() > 0 && value12 != null) {
      db.putLocal(param12, value12);
    }

    // The request is logged in full, so values passed here appear in verbose logs.
    logRequest(db);
    ServiceResponse response = idcClient.sendRequest(userContext, db);
    DataBinder responseBinder = response.getResponseAsBinder();
    logResponse(responseBinder);
    // Only LAST_RESPONSE_KEY is updated; no object tag is involved.
    registerObject(LAST_RESPONSE_KEY, responseBinder);
  }

  /**
   * Logs the most recent response binder.
   */
  public void logLastResponse() {
    // Logs whatever was last registered, which may be an error binder from an ignoring call.
    logObject(LAST_RESPONSE_KEY);
  }

  /**
   * Logs an object registered from a previous call using the specified
   * value representing the tag.
   *
   * @param objectTag the object tag with which the object was
   *   registered
   */
  public void logObject(String objectTag) {
    // One indent level for the whole object.
    String prefix = INDENT;
    // Dispatch is by runtime type; a null result falls to the last branch, where obj.toString()
    // throws NullPointerException.
    Object obj = lookupObject(objectTag);
    if (obj instanceof DataBinder) {
      logDataBinder((DataBinder)obj, prefix);
    } else if (obj instanceof DataObject) {
      logDataObject((DataObject)obj, prefix);
    } else if (obj instanceof DataResultSet) {
      logDataResultSet((DataResultSet)obj, prefix);
    } else {
      // Objects of any other type are written through toString.
      log(prefix + "Logging Object.toString():");
      log(prefix + obj.toString());
    }
  }

  /**
   * Saves the specified local data property value of the most recent
   * response binder using the specified variable name.
   *
   * @param varName the variable name to assign the value to
   * @param propName the local data field name
   */
  public void saveResponseBinderLocalDataPropertyToVariable(String varName,
      String propName) {
    ParameterTable pt = getParameterTable();
    // Reads from whatever last registered LAST_RESPONSE_KEY, including error binders stored by the
    // ignoring call variants.
    DataBinder binder = (DataBinder)lookupObject(LAST_RESPONSE_KEY);
    DataObject obj = binder.getLocalData();
    // Local data only; a missing field stores null.
    String value = obj.get(propName);
    pt.addValue(varName, value, false, true);
  }

  /**
   * Saves the specified DataObject property value in the most recent
   * binder index 0 associated with the specified result set object such
   * that the property value is stored using the specified variable name.
   *
   * @param varName the variable name to assign the value to
   * @param rsName The name for the ResultSet.
   * @param propName The field name.
   */
  public void saveResponseBinderResultSetPropertyToVariable(String varName,
      String rsName, String propName) {
    // Row index defaults to the string "0".
    String rowIndex = "0";
    saveResponseBinderResultSetPropertyToVariable(varName, rsName, rowIndex,
      propName);
  }

  /**
   * Saves the specified DataObject property value in the most recent
   * binder index N associated with the specified result set object such
   * that the property value is stored using the specified variable name.
   *
   * @param varName the variable name to assign the value to
   * @param rsName the name for the ResultSet.
   * @param rowIndex the row index
   * @param propName the prop name
   */
  public void saveResponseBinderResultSetPropertyToVariable(String varName,
      String rsName, String rowIndex, String propName) {
    ParameterTable pt = getParameterTable();
    DataBinder binder = (DataBinder)lookupObject(LAST_RESPONSE_KEY);
    DataResultSet rs = binder.getResultSet(rsName);
    // An unparseable rowIndex falls back to 0, so "x" reads the first row; an index past the end,
    // or a missing result set, stores null.
    int index = convertToInteger(rowIndex, 0);
    String value = null;
    int i = 0;
    if (rs != null) {
      for (DataObject dataObject : rs.getRows()) {
        // Post-increment compares before counting, so index 0 matches the first row.
        if (index == i++) {
          value = dataObject.get(propName);
          break;
        }
      }
    }
    // A null value is still stored under varName.
    pt.addValue(varName, value, false, true);
  }

  /**
   * Saves the specified DataObject property value in the most recent
   * binder having the row property name having the row prop value, such
   * that the property value is stored using the specified variable
   * name.
   *
   * @param varName the variable name to assign the value to
   * @param rsName the name for the ResultSet
   * @param rowPropName the row prop name
   * @param rowPropValue the row prop value
   * @param propName the prop name
   */
  public void saveResponseBinderResultSetPropertyToVariable(String varName,
      String rsName, String rowPropName, String rowPropValue, String propName) {
    ParameterTable pt = getParameterTable();
    DataBinder binder = (DataBinder)lookupObject(LAST_RESPONSE_KEY);
    DataResultSet rs = binder.getResultSet(rsName);
    String value = null;
    if (rs != null) {
      for (DataObject dataObject : rs.getRows()) {
        // Each row's rowPropName value is cast and equals is called on it, so every row checked
        // before the match must carry that field; the first match wins, and no match stores null.
        if (dataObject.get(rowPropName).equals(rowPropValue)) {
          value = dataObject.get(propName);
          break;
        }
      }
    }
    pt.addValue(varName, value, false, true);
  }

  /**
   * Sets the default ScriptOperations implementation class name on the
   * driver.
   */
  public void setDefaultScriptOperationsClass(String className) {
    // Forwarded to the driver unchanged.
    m_Driver.setDefaultScriptOperationsClass(className);
  }

  /**
   * <p>Registers the IdcClient associated with the specified target URL with
   * the specified client tag.</p>
   *
   * <p>An error occurs if a client is already associated with the specified
   * client tag (identifier).</p>
   *
   * @param clientTag the tag that will be associated with the client that
   * is obtained
   * @param url the URL (target) associated with the client that is obtained
   * @throws oracle.stellent.ridc.IdcClientException if there are client
   *   problems
   */
  public void createClient(String clientTag, String url)
          throws IdcClientException {
    // Duplicate tags are refused before any client is created.
    if (clientExists(clientTag)) {
      throw new RuntimeException(
        "A client is already registered with the specified tag: " +
        clientTag);
    }
    // The driver builds the client from the URL.
    IdcClient client = createClient(url);
    // Registration happens only after creation succeeds.
    registerNewClient(clientTag, client);
  }


  /**
   * Sets the current client such that subsequent operations which depend
   * upon the client to be "current" will be requesting the specified
   * tagged client.
   *
   * @param clientTag the tag for the client
   */
  public void setCurrentClient(String clientTag) {
    // The tag is looked up first, then the client is made current on the driver.
    IdcClient client = lookupClientByTag(clientTag);
    setCurrentClient(client);
  }

  /**
   * Removes (de-registers) an already registered client.
   *
   * <p>A subsequent operation must be performed to ensure that there is
   * still a client defined, otherwise subsequent client requests will
   * fail.</p>
   *
   * @param clientTag the tag corresponding to the IdcClient to be removed
   */
  public void removeClient(String clientTag) {
    // The tag is looked up first, and both tag and client are passed to the driver.
    IdcClient client = lookupClientByTag(clientTag);
    deregisterClient(clientTag, client);
  }

  /**
   * <p>Creates a new IdcContext for the specified username but having no
   * password.  The context is stored indexed by the specified context
   * tag.</p>
   *
   * <p>An error occurs if a context is already associated with the
   * specified context tag (identifier).</p>
   *
   * @param contextTag the tag that will be associated with the context that
   * is created
   * @param username the user name
   * @throws IdcClientException error connecting
   */
  public void createContext(String contextTag, String username)
          throws IdcClientException {
    createContext(contextTag, username, null);
  }

  /**
   * <p>Creates a new IdcContext for the specified credentials.  The
   * context is stored indexed by the specified context tag.</p>
   *
   * <p>An error occurs if a context is already associated with the
   * specified context tag (identifier).</p>
   *
   * @param contextTag the tag that will be associated with the context that
   * is created
   * @param username the user name
   * @param password the user password
   * @throws IdcClientException error connecting
   */
  public void createContext(String contextTag, String username, String password)
          throws IdcClientException {
    // The tag check comes before connect, so a duplicate tag fails without connect being called.
    if (contextExists(contextTag)) {
      throw new RuntimeException(
        "A context is already registered with the specified tag: " +
        contextTag);
    }
    // connect runs only for a free tag.
    IdcContext context = connect(username, password);
    registerNewContext(contextTag, context);
  }

  /**
   * Sets the current context such that subsequent operations which depend
   * upon the context to be "current" will be using the specified
   * tagged context, for example when sending a request.
   *
   * @param contextTag the tag for the context
   */
  public void setCurrentContext(String contextTag) {
    // The tag is looked up first, then the context is made current on the driver.
    IdcContext context = lookupContextByTag(contextTag);
    setCurrentContext(context);
  }

  /**
   * Removes (de-registers) an already registered IdcContext.
   *
   * <p>A subsequent operation must be performed to ensure that there is
   * still a context defined, otherwise subsequent IdcContext requests will
   * fail.</p>
   *
   * @param contextTag the tag corresponding to the IdcContext to be removed
   */
  public void removeContext(String contextTag) {
    // The tag is looked up first, and both tag and context are passed to the driver.
    IdcContext context = lookupContextByTag(contextTag);
    deregisterContext(contextTag, context);
  }

  /**
   * Does nothing.
   */
  public void comment() {
  }

  /**
   * Does nothing.
   */
  public void comment(String message) {
  }

  /**
   * Sleeps for specified number of milliseconds.  Use carefully.
   */
  public void sleep(String sleepLength) throws Exception {
    // Unparseable or null input becomes 0 ms; a negative number makes Thread.sleep throw
    // IllegalArgumentException.
    int delay = convertToInteger(sleepLength, 0);
    Thread.sleep(delay);
  }

  /**
   * Concatenates the specified strings together and associates the
   * concatenated value with the specified parameter table variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * <p>If only a single string value is specified the result will be a
   * value associated with that variable name in the parameter table that
   * is simply a copy of the specified value.</p>
   *
   * <p>As an example, s1 = "123456", s2 = "_" and s3 = "v2" result in the
   * parameter table holding the value <code>123456_v2</code> associated
   * with the varName parameter table variable name.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   */
  public void concatenateStrings(String varName, String s1) {
    // Pads the six unused strings with null, which the seven-string form skips.
    concatenateStrings(varName, s1, null, null, null, null, null, null);
  }

  /**
   * Concatenates the specified strings together and associates the
   * concatenated value with the specified parameter table variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   */
  public void concatenateStrings(String varName, String s1, String s2) {
    // Five null strings are padded.
    concatenateStrings(varName, s1, s2, null, null, null, null, null);
  }

  /**
   * Concatenates the specified strings together and associates the
   * concatenated value with the specified parameter table variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   * @param s3 the third String to concatenate (ok if null)
   */
  public void concatenateStrings(String varName, String s1, String s2,
      String s3) {
    // Four null strings are padded.
    concatenateStrings(varName, s1, s2, s3, null, null, null, null);

  }

  /**
   * Concatenates the specified strings together and associates the
   * concatenated value with the specified parameter table variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   * @param s3 the third String to concatenate (ok if null)
   * @param s4 the fourth String to concatenate (ok if null)
   */
  public void concatenateStrings(String varName, String s1, String s2,
      String s3, String s4) {
    // Three null strings are padded.
    concatenateStrings(varName, s1, s2, s3, s4, null, null, null);
  }

  /**
   * Concatenates the specified strings together and associates the
   * concatenated value with the specified parameter table variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   * @param s3 the third String to concatenate (ok if null)
   * @param s4 the fourth String to concatenate (ok if null)
   * @param s5 the fifth String to concatenate (ok if null)
   */
  public void concatenateStrings(String varName, String s1, String s2,
      String s3, String s4, String s5) {
    // Two null strings are padded.
    concatenateStrings(varName, s1, s2, s3, s4, s5, null, null);
  }

  /**
   * Concatenates the specified strings together and associates the
   * concatenated value with the specified parameter table variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   * @param s3 the third String to concatenate (ok if null)
   * @param s4 the fourth String to concatenate (ok if null)
   * @param s5 the fifth String to concatenate (ok if null)
   * @param s6 the sixth String to concatenate (ok if null)
   */
  public void concatenateStrings(String varName, String s1, String s2,
      String s3, String s4, String s5, String s6) {
    // One null string is padded.
    concatenateStrings(varName, s1, s2, s3, s4, s5, s6, null);
  }

  /**
   * Concatenates the specified strings together and associates the
   * concatenated value with the specified parameter table variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.  If all strings are null an
   * empty string is associated with the variable name.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   * @param s3 the third String to concatenate (ok if null)
   * @param s4 the fourth String to concatenate (ok if null)
   * @param s5 the fifth String to concatenate (ok if null)
   * @param s6 the sixth String to concatenate (ok if null)
   * @param s7 the seventh String to concatenate (ok if null)
   */
  public void concatenateStrings(String varName, String s1, String s2,
      String s3, String s4, String s5, String s6, String s7) {
    ParameterTable pt = getParameterTable();
    // varName is checked after the table is fetched but before anything is stored.
    if (varName == null) {
      throw new RuntimeException(
        "A non-null variable name must be specified in the first argument");
    }
    // Starts from "" so that all-null input stores an empty string; "ab", null, "cd" gives "abcd".
    String value = "";
    if (s1 != null) {
      value += s1;
    }
    if (s2 != null) {
      value += s2;
    }
    if (s3 != null) {
      value += s3;
    }
    if (s4 != null) {
      value += s4;
    }
    if (s5 != null) {
      value += s5;
    }
    if (s6 != null) {
      value += s6;
    }
    if (s7 != null) {
      value += s7;
    }
    // Overwrites any earlier value under varName.
    pt.addValue(varName, value, false, true);
  }

  /**
   * Concatenates the specified strings converted to upper case and
   * associates the concatenated value with the specified parameter table
   * variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   */
  public void concatenateToUpperStrings(String varName, String s1) {
    // Pads with null, and null pieces are skipped.
    concatenateToUpperStrings(varName, s1, null, null);
  }

  /**
   * Concatenates the specified strings converted to upper case and
   * associates the concatenated value with the specified parameter table
   * variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   */
  public void concatenateToUpperStrings(String varName, String s1, String s2) {
    // Pads the third string with null.
    concatenateToUpperStrings(varName, s1, s2, null);
  }

  /**
   * Concatenates the specified strings converted to upper case and
   * associates the concatenated value with the specified parameter table
   * variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   * @param s3 the third String to concatenate (ok if null)
   */
  public void concatenateToUpperStrings(String varName,
      String s1, String s2, String s3) {
    // toUpperCase uses the JVM default locale, so the result for some letters depends on that
    // locale.
    s1 = s1 == null ? null : s1.toUpperCase();
    s2 = s2 == null ? null : s2.toUpperCase();
    s3 = s3 == null ? null : s3.toUpperCase();
    // Forwards the converted pieces to the three-string concatenateStrings.
    concatenateStrings(varName, s1, s2, s3);
  }

  /**
   * Concatenates the specified strings converted to lower case and
   * associates the concatenated value with the specified parameter table
   * variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   */
  public void concatenateToLowerStrings(String varName, String s1) {
    // Pads with null, and null pieces are skipped.
    concatenateToLowerStrings(varName, s1, null, null);
  }

  /**
   * Concatenates the specified strings converted to lower case and
   * associates the concatenated value with the specified parameter table
   * variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   */
  public void concatenateToLowerStrings(String varName, String s1, String s2) {
    concatenateToLowerStrings(varName, s1, s2, null);
  }

  /**
   * Concatenates the specified strings converted to lower case and
   * associates the concatenated value with the specified parameter table
   * variable name.
   *
   * <p>Null string arguments are ignored such that they are treated
   * the same as if they were not specified.</p>
   *
   * @param varName the variable name with which the concatenated value
   *   is associated
   * @param s1 the first String to concatenate (ok if null)
   * @param s2 the second String to concatenate (ok if null)
   * @param s3 the third String to concatenate (ok if null)
   */
  public void concatenateToLowerStrings(String varName,
      String s1, String s2, String s3) {
    // toLowerCase uses the JVM default locale, as the upper-case variant does.
    s1 = s1 == null ? null : s1.toLowerCase();
    s2 = s2 == null ? null : s2.toLowerCase();
    s3 = s3 == null ? null : s3.toLowerCase();
    concatenateStrings(varName, s1, s2, s3);
  }

  /**
   * Sets the specified variable name to the specified value in the
   * parameter table.
   *
   * @param varName the variable name with which the value is associated
   * @param value the value
   */
  public void setValue(String varName, String value) {
    // The table is fetched before varName is checked.
    ParameterTable pt = getParameterTable();
    if (varName == null) {
      throw new RuntimeException(
        "A non-null variable name must be specified in the first argument");
    }
    // A null value is stored as is.
    pt.addValue(varName, value, false, true);
  }

  /**
   * Throws an exception if the specified value is null, using the
   * specified message.
   *
   * @param value the value which will be tested
   * @param msg the message to set in the exception that is thrown
   *   (if value is null)
   */
  public void throwIfNull(String value, String msg) {
    // An empty string passes this check.
    if (value == null) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Throws an exception if the specified value is null or empty, using
   * the specified message.
   *
   * @param value the value which will be tested
   * @param msg the message to set in the exception that is thrown
   *   (if value is empty)
   */
  public void throwIfEmpty(String value, String msg) {
    // Whitespace-only input passes this check; throwIfTrimmedEmpty rejects it.
    if (value == null || value.length() == 0) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Throws an exception if the specified value is null or its trimmed
   * value is empty, using the specified message.
   *
   * @param value the value which will be tested after being trimmed
   * @param msg the message to set in the exception that is thrown
   */
  public void throwIfTrimmedEmpty(String value, String msg) {
    // Trims only for the test; the value itself is not changed.
    if (value == null || value.trim().length() == 0) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Throws an exception if the specified values match, using the
   * specified message.
   *
   * @param value1 the value which will be tested
   * @param value2 the value which will be tested
   * @param msg the message to set in the exception that is thrown
   */
  public void throwIfMatches(String value1, String value2, String msg) {
    // value1 null throws NullPointerException instead of the message, and value2 null counts as no
    // match.
    if (value1.equals(value2)) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Throws an exception if the specified values do not match, using the
   * specified message.
   *
   * @param value1 the value which will be tested
   * @param value2 the value which will be tested
   * @param msg the message to set in the exception that is thrown
   */
  public void throwIfNotMatches(String value1, String value2, String msg) {
    // value2 null counts as a mismatch and throws msg; value1 null throws NullPointerException.
    if (!value1.equals(value2)) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Throws an exception if the specified result set does not have any
   * row containing a DataObject whose value for the specified key name is
   * equal to the specified value.
   *
   * <p>Note that this test is performed on the most recent response
   * binder (registered with the LAST_RESPONSE_KEY tag).</p>
   *
   * @param rsName the name of the result set
   * @param doKeyName the key name for the DataObject to use to perform
   *   the test
   * @param doKeyValue the expected value for the specified doKeyName
   * @param msg the message to set in the exception that is thrown
   */
  public void throwIfResponseBinderResultSetRowMissing(String rsName,
      String doKeyName, String doKeyValue, String msg) {
    // Reads the last response, which may be an error binder from an ignoring call.
    DataBinder binder = (DataBinder)lookupObject(LAST_RESPONSE_KEY);
    DataResultSet rs = binder.getResultSet(rsName);
    DataObject match = null;
    for (DataObject dataObject : rs.getRows()) {
      // doKeyValue is on the left of equals, so rows without doKeyName simply do not match.
      if (doKeyValue.equals(dataObject.get(doKeyName))) {
        match = dataObject;
        break;
      }
    }
    // The exception carries only msg, not the result set contents.
    if (match == null) {
      throw new RuntimeException(msg);
    }
  }

  /**
   * Gets an input string from the console system.
   * @param varName the variable name that identifies the name of the
   *   variable with which the input value will be assigned and stored
   *   in the parameter table
   * @param prompt the prompt to output (a '> ' is placed after the prompt).
   * @param defValue the default value; if not null, this value is
   *   placed in [] brackets placed before the '> ' string.
   * @param skipIfSetVal a String indicating whether the prompting should
   *   be skipped if the parameter table already has an entry for the
   *   specified varName. Specify "true" or "1" to use the existing
   *   value.
   * @param requiredVal a String indicating whether input is required
   * @return the value that was read, or the default or existing value
   */
  public String getConsoleInputString(String varName, String prompt,
      String defValue, String skipIfSetVal, String requiredVal) {

    // Echo defaults to visible input.
    return getConsoleInputString(varName, prompt,
      defValue, skipIfSetVal, requiredVal, "true");
  }

  /**
   * Securely gets an input string from the console system.
   * @param varName the variable name that identifies the name of the
   *   variable with which the input value will be assigned and stored
   *   in the parameter table
   * @param prompt the prompt to output (a '> ' is placed after the prompt).
   * @param defValue the default value; if not null, this value is
   *   placed in [] brackets placed before the '> ' string.
   * @param skipIfSetVal a String indicating whether the prompting should
   *   be skipped if the parameter table already has an entry for the
   *   specified varName. Specify "true" or "1" to use the existing
   *   value.
   * @param requiredVal a String indicating whether input is required
   * @return the value that was read, or the default or existing value
   */
  public String getConsoleSecureInputString(String varName, String prompt,
      String defValue, String skipIfSetVal, String requiredVal) {

    // "false" makes the shared method read with readPassword, so the input is not shown.
    return getConsoleInputString(varName, prompt,
      defValue, skipIfSetVal, requiredVal, "false");
  }

  /**
   * Gets an input string from the console system (optionally securely).
   * @param varName the variable name that identifies the name of the
   *   variable with which the input value will be assigned and stored
   *   in the parameter table
   * @param prompt the prompt to output (a '> ' is placed after the prompt).
   * @param defValue the default value; if not null, this value is
   *   placed in [] brackets placed before the '> ' string.
   * @param skipIfSetVal a String indicating whether the prompting should
   *   be skipped if the parameter table already has an entry for the
   *   specified varName.
   * @param requiredVal a String indicating whether input is required
   * @param echoInputVal a String indicating whether the input is echoed
   * @return the value that was read, or the default or existing value
   */
  public String getConsoleInputString(String varName, String prompt,
      String defValue, String skipIfSetVal, String requiredVal, String echoInputVal) {
    ParameterTable pt = getParameterTable();
    // Required and skip-if-set default to false, echo to true; each is folded by convertToBoolean.
    boolean required = convertToBoolean(requiredVal, false);
    boolean skipIfSet = convertToBoolean(skipIfSetVal, false);
    boolean echoInput = convertToBoolean(echoInputVal, true);

    if (varName == null) {
      throw new RuntimeException(
        "A non-null variable name must be specified in the first argument");
    }
    // The existing value is read before prompting and later serves as the fallback when input is
    // blank, no default is given, and input is not required.
    String currValue = pt.getString(varName, false);
    // With skip-if-set, an existing value returns straight away without touching the console.
    if (currValue != null && skipIfSet) {
      return currValue;
    }
    // Prompt "Port" with default "80" shows "Port [80] > "; with no default, "Port > ".
    String actualPrompt =
      defValue == null ? prompt + " > " : prompt + " [" + defValue + "] > ";
    String value = null;
    // System.console() is null when the JVM has no interactive terminal, such as when input is
    // piped in.
    Console console = System.console();
    if (console == null) {
      throw new IllegalStateException("No Console available");
    }
    if (echoInput) {
      // The "%s" format keeps any "%" in the prompt from being read as a format specifier.
      value = console.readLine("%s", actualPrompt);
    } else {
      // readPassword returns null at end of input, which is turned into a null value here.
      char[] inputChars = console.readPassword("%s", actualPrompt);
      value = inputChars == null ? null : new String(inputChars);
    }
    // Resolution order: trimmed non-empty input, then defValue, then, when input is not required,
    // the existing value. Blank input with default "x" stores and returns "x".
    if (value == null) {
      value = defValue;
    } else {
      value = value.trim();
      if (value.equals("")) {
        value = defValue;
      }
    }
    // Only a non-null result is written to the table; returning currValue does not rewrite it.
    if (value != null) {
      pt.addValue(varName, value, false, true);
    } else {
      // Reached only when input, default and stored value are all absent and input is required.
      if (required) {
        throw new RuntimeException("Input is required");
      } else {
        value = currValue;
      }
    }
    // The returned value is the trimmed input, the default, or the earlier table value.
    return value;
  }

  /**
   * Gets an input boolean from the console system.
   * @param varName the variable name that identifies the name of the
   *   variable with which the input value will be assigned and stored
   *   in the parameter table
   * @param prompt the prompt to output (a '> ' is placed after the prompt).
   * @param defValue the default value; if not null, this value is
   *   placed in [] brackets placed before the '> ' string.
   * @param skipIfSetVal a String indicating whether the prompting should
   *   be skipped if the parameter table already has an entry for the
   *   specified varName. Specify "true" or "1" to use the existing
   *   value.
   * @param requiredVal a String indicating whether input is required
   * @return "true", "false" or null
   * @throws java.lang.Exception
   */
  public String getConsoleInputBoolean(String varName, String prompt,
      String defValue, String skipIfSetVal, String requiredVal)
          throws Exception {
    // The string prompt stores the raw reply first; the normalised form then replaces it.
    ParameterTable pt = getParameterTable();
    // Returns the actual value if skipIfSetVal is true
    String reply = getConsoleInputString(varName, prompt,
      defValue, skipIfSetVal, requiredVal);

    // Place expected boolean value as a string
    reply = normalizeBooleanString(reply);
    // The table ends up with "true" or "false" in place of the raw text: "no" becomes "false",
    // "yes" becomes "true"; a null reply leaves the raw entry as it was.
    if (reply != null) {
      pt.addValue(varName, reply, false, true);
    }
    return reply;
  }

  /**
   * Only the first character is examined: "0" gives "false", an empty string or null gives null,
   * and "Off" gives "true" since "O" is not in the false set.
   */
  private String normalizeBooleanString(String rawValue) {
    String result = null;
    if (rawValue == null || rawValue.length() == 0) {
      result = null;
    } else {
      // The first character determines the boolean values
      // true: (T / t / 1 / anything else)
      // false (N / n / F / f / 0)
      // Place expected boolean value as a string
      result =
        (rawValue.startsWith("N") || rawValue.startsWith("n")
          || rawValue.startsWith("F") || rawValue.startsWith("f") || rawValue.startsWith("0"))
          ? "false" : "true";
    }
    return result;
  }

  /**
   * Outputs a blank line to the console system.
   */
  public void writeConsoleOutputString() throws Exception {
    // A null prompt prints a blank line.
    writeConsoleOutputString(null);
  }

  /**
   * Outputs the specified message except if the message is null in which
   * case a blank line is output for the console.
   * @param prompt the String to be output
   */
  public void writeConsoleOutputString(String prompt) {
    // Writes straight to System.out, not to the log writer.
    if (prompt == null) {
      System.out.println();
    } else {
      System.out.println(prompt);
    }
  }

  /**
   * Converts a String to its boolean value; "1" and "true" (ignoring
   * case) are true, any other non-empty value is false.
   * @param value the String which might be converted to its boolean
   *   value.
   * @param defaultValue the value returned if the String is missing or
   *   empty.
   * @return the boolean value
   */
  protected boolean convertToBoolean(String value, boolean defaultValue) {
    boolean booleanValue = defaultValue;
    // The blank test trims but the comparison does not: " 1" and " true" are non-blank and compare
    // false, while " " returns the default.
    if (value != null && value.trim().length() > 0) {
      // Only "1" exactly and "true" in any case are true.
      booleanValue = ("1".equals(value) || "true".equalsIgnoreCase(value));
    }
    return booleanValue;
  }

  /**
   * Converts a String value to its parsed integer value using the
   * specified default value if the value cannot be parsed.
   *
   * <p>The String is parsed using Integer.parseInt().
   *
   * @param value the String to be parsed
   * @param defaultValue the returned default value if the value is null
   *   or cannot be parsed
   * @return the parsed value that was retrieved from the String or the
   *   default value
   */
  protected int convertToInteger(String value, int defaultValue) {
    int intValue = defaultValue;
    if (value != null) {
      try {
        // parseInt rejects surrounding spaces and values outside the int range, so " 5" and
        // "2147483648" both return the default.
        intValue = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        /* ignored */
      }
    }
    return intValue;
  }

  /**
   * Same rules as convertToInteger over the long range; nothing in the code above calls it.
   */
  protected long convertToLong(String value, long defaultValue) {
    long longValue = defaultValue;
    if (value != null) {
      try {
        longValue = Long.parseLong(value);
      } catch (NumberFormatException e) {
        /* ignored */
      }
    }
    return longValue;
  }

  /**
   * Converts the specified value (assuming it is an ODBC or ISO8601 date)
   * to a calendar. A null value is returned if the value is missing or
   * empty.
   * @param value the value to convert into a calendar
   * @return the calendar associated with the provided value
   */
  protected Calendar getCalendar(String value) {
    if (value != null && value.trim().length() > 0) {
      try {
        // An empty or whitespace-only value returns null without parsing.
        return decodeDate(value);
      } catch (ParseException exp) {
        // A ParseException is wrapped unchecked, so a malformed date stops the operation instead
        // of yielding null.
        throw new RuntimeException(exp);
      }
    }
    return null;
  }

  /**
   * Encodes the specified Date using the format defined by DATE_FORMAT
   * in GMT. Note that this format does not include timezone information.
   * @param date the Date to format
   * @return a String representation of the provided Date
   */
  protected String encodeDate(Date date) {
    // Output has no zone marker, so a reader must know it is GMT.
    return m_DateFormat.format(date);
  }

  /**
   * Decodes the specified ISO8601 date String. If the value has the ODBC
   * prefix and postfix they are trimmed and the date is interpreted as
   * GMT.
   * @param dateString the String representing the Date
   * @return the calendar parsed from the provided String
   * @throws ParseException parsing issue
   */
  protected Calendar decodeDate(String dateString) throws ParseException {
    TimeZone tz = null;
    // For "{ts 'X'}" the text X between the five-character prefix and the two-character postfix is
    // parsed with GMT; any other string is passed on with a null zone.
    if (dateString.startsWith(ODBC_PREFIX)) {
      dateString = dateString.substring(ODBC_PREFIX.length(),
        dateString.length()-ODBC_POSTFIX.length());
      // The zone is fixed to GMT only for the ODBC form.
      tz = TimeZone.getTimeZone("GMT");
    }
    // ISO8601.parseISO8601 does the parsing; a null zone is passed through for non-ODBC text.
    return ISO8601.parseISO8601(dateString, tz);
  }

  /**
   * Thin pass-throughs from here on let subclasses and the operations above reach driver state
   * without touching m_Driver directly.
   */
  protected String[] getStringsFromArrayToken(String token) {
    return m_Driver.getStringsFromArrayToken(token);
  }

  /**
   * Each request method fetches the current client once, at the start of the call.
   */
  protected IdcClient getCurrentClient() {
    return m_Driver.getCurrentClient();
  }

  protected void setCurrentClient(IdcClient client) {
    m_Driver.setCurrentClient(client);
  }

  protected void registerNewClient(String clientTag, IdcClient client) {
    m_Driver.registerNewClient(clientTag, client);
  }

  protected void deregisterClient(String clientTag, IdcClient client) {
    m_Driver.deregisterClient(clientTag, client);
  }

  protected IdcClient lookupClientByTag(String clientTag) {
    return m_Driver.lookupClientByTag(clientTag);
  }

  protected boolean clientExists(String clientTag) {
    return m_Driver.clientExists(clientTag);
  }

  /**
   * Each request method fetches the current context once, so a context switch takes effect from
   * the next call on.
   */
  protected IdcContext getCurrentContext() {
    return m_Driver.getCurrentContext();
  }

  protected void setCurrentContext(IdcContext context) {
    m_Driver.setCurrentContext(context);
  }

  protected void registerNewContext(String contextTag, IdcContext context) {
    m_Driver.registerNewContext(contextTag, context);
  }

  protected void deregisterContext(String contextTag, IdcContext context) {
    m_Driver.deregisterContext(contextTag, context);
  }

  protected IdcContext lookupContextByTag(String contextTag) {
    return m_Driver.lookupContextByTag(contextTag);
  }

  protected boolean contextExists(String contextTag) {
    return m_Driver.contextExists(contextTag);
  }

  /**
   * Returns whatever was registered under the tag; callers cast the result to the type they
   * expect.
   */
  protected Object lookupObject(String tag) {
    return m_Driver.lookupObject(tag);
  }

  protected boolean objectExists(String tag) {
    return m_Driver.objectExists(tag);
  }

  protected void verifyObjectTagNotExists(String tag) {
    m_Driver.verifyObjectTagNotExists(tag);
  }

  /**
   * Called with LAST_RESPONSE_KEY on nearly every request, so repeated registration under one tag
   * is the normal case.
   */
  protected void registerObject(String tag, Object obj) {
    m_Driver.registerObject(tag, obj);
  }

  protected void deregisterObject(String tag) {
    m_Driver.deregisterObject(tag);
  }

  /**
   * Used only by the public createClient after the duplicate-tag check.
   */
  protected IdcClient createClient(String url)
          throws IdcClientException {
    return m_Driver.createClient(url);
  }

  /**
   * Used only by createContext after the duplicate-tag check.
   */
  protected IdcContext connect(String user, String password)
          throws IdcClientException {
    return m_Driver.connect(user, password);
  }

  /**
   * Gets the parameter table associated with the driver.
   *
   * @return the parameter table associated with this driver.
   */
  public ParameterTable getParameterTable() {
    // Fetched fresh on each call, never cached here.
    return m_Driver.getParameterTable();
  }

  /**
   * <p>Logs an empty line to the logger.</p>
   */
  public void log() {
    m_Driver.log();
  }

  /**
   * <p>Utility method for logging a message.</p>
   *
   * @param message the message that will be logged
   */
  public void log(String message) {
    // Logging goes through the driver, not through m_LogWriter.
    m_Driver.log(message);
  }

  /**
   * <p>Utility method for printing the stacktrace for an exception.</p>
   *
   * @param t the exception/throwable for which the stacktrace will
   *   be formatted
   */
  public void printStackTrace(Throwable t) {
    m_Driver.printStackTrace(t);
  }

  /**
   * Logs a representation of the specified DataBinder.
   * @param db the binder which will be logged
   * @param prefix the prefix to prepend while logging
   */
  public void logDataBinder(DataBinder db, String prefix) {
    m_Driver.logDataBinder(db, prefix);
  }

  /**
   * Logs a representation of the specified DataObject.
   * @param dataObject the DataObject which will be logged
   * @param prefix the prefix to prepend while logging
   */
  public void logDataObject(DataObject dataObject, String prefix) {
    m_Driver.logDataObject(dataObject, prefix);
  }

  /**
   * Logs a representation of the specified DataResultSet.
   * @param rs the resultset which will be logged
   * @param prefix the prefix to prepend while logging
   */
  public void logDataResultSet(DataResultSet rs, String prefix) {
    m_Driver.logDataResultSet(rs, prefix);
  }

  /**
   * Logs details related to the provided request binder when verbose
   * logging is enabled.
   * @param db the request binder
   */
  protected void logRequest(DataBinder db) {
    // IdcService is read from local data only for the header line, and the binder is then logged
    // in full with one indent; that is why addOraBpelConnection adds its credentials after calling
    // this.
    if (isVerboseLogging()) {
      String service = db.getLocalData().get("IdcService");
      log("RIDC request data for service: " + service);
      logDataBinder(db, INDENT);
    }
  }

  /**
   * Logs details related to the provided response binder when verbose
   * logging is enabled.
   * @param db the response binder
   */
  protected void logResponse(DataBinder db) {
    if (isVerboseLogging()) {
      // If the reply lacks IdcService, string concatenation prints "null" in the header line.
      String service = db.getLocalData().get("IdcService");
      log("RIDC response data for service: " + service);
      logDataBinder(db, INDENT);
    }
  }

  /**
   * Diagnostic method returning the release information.
   *
   * @param arg unused
   * @return version string
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed string; the argument is not read.
    return "releaseInfo=dev,releaseRevision=$Rev: 123854 $";
  }
}
