/*
 * Stand-in of the host server core: the content services the remote clients call. PING_SERVER
 * answers with the user; CHECKIN_UNIVERSAL stores the uploaded primaryFile (its temporary copy at
 * primaryFile:path) in the vault (vault/<dID>/<name>) and adds its revision; DOC_INFO and
 * DOC_INFO_BY_NAME and DOC_INFO_BY_NAME_SIMPLE (DOC_INFO_LATESTRELEASE: the latest released one) give a revision's row as
 * DOC_INFO; GET_FILE names the vault file to send back
 * as DownloadFilePath, which the listener streams instead of the binder. The file store's storage
 * rules are rows of StorageRules (FS_EDIT_STORAGE_RULE, FS_GET_STORAGE_RULE); a revision's rule is
 * its xStorageRule, which UPDATE_DOCINFO changes with the other DocMeta fields it is given (the
 * files stay in the vault). With FileStoreUseProvider the check-in also stores the primary file
 * through the file store provider, and GET_FILE names its local path there. Documents holds each
 * revision's primary file (Qdocuments, QdocInfos); the check-in also sets the DocMeta fields it is
 * given. CHECKIN_BYNAME is the same check-in, and so is CHECKIN_ARCHIVE, the archiver's, whose primaryFile
 * is the file's path; DELETE_REV (and DELETE_REV_EX, the retention's) deletes the revision's rows (and with the
 * provider its file); with the provider UPDATE_DOCINFO moves the file to its new storage rule.
 * GENERATE_THUMBNAIL makes a revision's thumbnail rendition, and its conversion state goes to the
 * revision's row (UdocConversionState2). CHECKOUT and UNDO_CHECKOUT set and clear the revision's
 * dIsCheckedOut and dCheckoutUser, and record it as the document's history (dAction, then the
 * postDocHistoryInfo filters); CHECKIN_SEL checks in the next revision of a checked-out item. A check-in fires preComputeDocName before a new item is named
 * and validateCheckinData before its rows are written, and gives the file's digest (primaryFile:checksum). GET_FILE with AuxRenditionType=System sends the
 * revision's auxiliary rendition (Rendition), which IMAGING_CONVERT_SAVE_ANNOTATIONS (a stand-in of the
 * imaging conversion component's service) stores for annotations; RESUBMIT_FOR_CONVERSION checks the
 * revision, as the host converts nothing. DELETE_BYNAME (dDocName; DELETE_BYNAME_NOTRANS, the same inside
 * the caller's request) and DELETE_DOC (dID) delete every
 * revision of the item, after the postComputeDeleteSecurity filters, firing docHandlerDeleteRenditions
 * for each and notifySubjects after them. GET_SYSTEM_AUDIT_INFO lists the server's settings
 * (EnvironmentKeyEvents).
 */
package zendatra.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.refinery.convert.GenerateThumbnailUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

public class ContentServices extends ServiceHandler
{
  static final String H = "zendatra.host.ContentServices";

  /** The registration of these services, in the components' format. */
  static final String REGISTRATION = String.join("\n",
    "@ResultSet Tables", "2", "name", "createSql",
    "Documents", "CREATE TABLE Documents (dID INT PRIMARY KEY, dOriginalName VARCHAR(255), dFileSize BIGINT,"
      + " dFormat VARCHAR(80), dExtension VARCHAR(20), dIsPrimary CHAR(1) DEFAULT '1', dIsWebFormat CHAR(1) DEFAULT '0',"
      + " dWebExtension VARCHAR(20))",
    "RevClasses", "CREATE TABLE RevClasses (dRevClassID INT PRIMARY KEY, dDocName VARCHAR(100), dDocOwner VARCHAR(50),"
      + " dDocCreator VARCHAR(50), dDocLastModifier VARCHAR(50), dDocCreatedDate TIMESTAMP, dDocLastModifiedDate TIMESTAMP);"
      + " ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dRevClassID INT;"
      + " ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dRevRank INT DEFAULT 0",
    "StorageRules", "CREATE TABLE StorageRules (StorageRule VARCHAR(100) PRIMARY KEY, pName VARCHAR(100),"
      + " StorageType VARCHAR(50))",
    "@end",
    "@ResultSet Queries", "3", "name", "queryStr", "parameters",
    "QdocID", "SELECT * FROM Revisions WHERE dID = ?", "dID int",
    // with the revision's metadata fields (DocMeta)
    "QcontentDocInfo", "SELECT r.*, d.dOriginalName, d.dFileSize, d.dFormat, COALESCE(d.dWebExtension, d.dExtension) AS dWebExtension, m.* EXCEPT (dID)"
      + " FROM Revisions r JOIN Documents d ON r.dID = d.dID LEFT JOIN DocMeta m ON r.dID = m.dID WHERE r.dID = ?", "dID int",
    // a content ID is matched whatever its case (a web address has it in lowercase)
    "QcontentLatestID", "SELECT MAX(dID) AS dID FROM Revisions WHERE UPPER(dDocName) = UPPER(?)", "dDocName",
    "QcontentLatestReleasedID", "SELECT MAX(dID) AS dID FROM Revisions WHERE UPPER(dDocName) = UPPER(?) AND dStatus = 'RELEASED'",
    "dDocName",
    "QcontentRevisionID", "SELECT MAX(dID) AS dID FROM Revisions WHERE UPPER(dDocName) = UPPER(?) AND dRevLabel = ?",
    "dDocName,dRevLabel",
    "IcontentRevision", "INSERT INTO Revisions (dID, dDocName, dDocTitle, dDocType, dSecurityGroup, dDocAccount,"
      + " dDocAuthor, dRevLabel, dRevisionID, dReleaseState, dStatus, dInDate)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y', 'RELEASED', CURRENT_TIMESTAMP)",
    "dID int,dDocName,dDocTitle,dDocType,dSecurityGroup,dDocAccount,dDocAuthor,dRevLabel,dRevisionID int",
    "IcontentDocMeta", "INSERT INTO DocMeta (dID) VALUES (?)", "dID int",
    // a document's revisions are ranked from its latest (0); its first revision starts its revision class
    "UcontentRevRank", "UPDATE Revisions SET dRevRank = dRevRank + 1 WHERE dDocName = ?", "dDocName",
    "IcontentRevClass", "INSERT INTO RevClasses (dRevClassID, dDocName, dDocOwner, dDocCreator, dDocLastModifier,"
      + " dDocCreatedDate, dDocLastModifiedDate) SELECT ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP"
      + " WHERE NOT EXISTS (SELECT 1 FROM RevClasses WHERE dDocName = ?)", "dID int,dDocName,dDocAuthor,dDocAuthor,dDocAuthor,dDocName",
    "UcontentRevClass", "UPDATE Revisions SET dRevClassID = (SELECT dRevClassID FROM RevClasses WHERE dDocName = ?)"
      + " WHERE dID = ?", "dDocName,dID int",
    "DcontentStorageRule", "DELETE FROM StorageRules WHERE StorageRule = ?", "StorageRule",
    "IcontentStorageRule", "INSERT INTO StorageRules (StorageRule, pName, StorageType) VALUES (?, ?, ?)",
    "StorageRule,pName,StorageType",
    "QcontentStorageRules", "SELECT * FROM StorageRules WHERE pName = ? ORDER BY StorageRule", "pName",
    "IcontentDocument", "INSERT INTO Documents (dID, dOriginalName, dFileSize, dFormat, dExtension) VALUES (?, ?, ?, ?, ?)",
    "dID int,dOriginalName,dFileSize int,dFormat,dExtension",
    "UcontentWebExtension", "UPDATE Documents SET dWebExtension = ? WHERE dID = ?", "dWebExtension,dID int",
    "Qdocuments", "SELECT * FROM Documents WHERE dID = ?", "dID int",
    "DcontentRevision", "DELETE FROM Revisions WHERE dID = ?", "dID int",
    "DcontentDocMeta", "DELETE FROM DocMeta WHERE dID = ?", "dID int",
    "DcontentDocument", "DELETE FROM Documents WHERE dID = ?", "dID int",
    "QdocInfos", "SELECT r.*, m.*, d.dOriginalName, d.dFileSize, d.dFormat, d.dExtension, d.dIsPrimary, d.dIsWebFormat"
      + " FROM Revisions r JOIN Documents d ON r.dID = d.dID LEFT JOIN DocMeta m ON r.dID = m.dID WHERE r.dID = ?", "dID int",
    // the same with the row of its web-viewable file, where it has one; released at check-in, at its dInDate
    "QindexerDocInfo", "SELECT r.*, m.* EXCEPT (dID), d.dOriginalName, d.dFileSize, d.dFormat, d.dExtension, d.dIsPrimary, d.dIsWebFormat,"
      + " COALESCE(d.dWebExtension, d.dExtension) AS dWebExtension, r.dInDate AS dReleaseDate FROM Revisions r JOIN Documents d ON r.dID = d.dID LEFT JOIN DocMeta m ON r.dID = m.dID"
      + " WHERE r.dID = ? UNION ALL SELECT r.*, m.* EXCEPT (dID), d.dOriginalName, d.dFileSize, d.dFormat, d.dWebExtension, '0', '1',"
      + " d.dWebExtension, r.dInDate FROM Revisions r JOIN Documents d"
      + " ON r.dID = d.dID LEFT JOIN DocMeta m ON r.dID = m.dID WHERE r.dID = ? AND d.dWebExtension IS NOT NULL", "dID int,dID int",
    "UdocConversionState", "UPDATE Revisions SET dRendition1 = ?, dRendition2 = ?, dMessage = ?, dProcessingState = ?"
      + " WHERE dID = ?", "dRendition1,dRendition2,dMessage,dProcessingState,dID int",
    "UdocConversionState2", "UPDATE Revisions SET dRendition1 = ?, dRendition2 = ?, dMessage = ?, dProcessingState = ?"
      + " WHERE dID = ?", "dRendition1,dRendition2,dMessage,dProcessingState,dID int",
    "UcontentStatusByName", "UPDATE Revisions SET dStatus = ? WHERE dDocName = ?", "dStatus,dDocName",
    "UcontentCheckout", "UPDATE Revisions SET dIsCheckedOut = ?, dCheckoutUser = ? WHERE dID = ?",
    "dIsCheckedOut,dCheckoutUser,dID int",
    // a document's revisions, latest first, with the web-viewable file's extension; its content ID in any case
    "QdocName", "SELECT r.*, COALESCE(d.dWebExtension, d.dExtension) AS dWebExtension FROM Revisions r"
      + " LEFT JOIN Documents d ON r.dID = d.dID WHERE UPPER(r.dDocName) = UPPER(?) ORDER BY r.dID DESC", "dDocName",
    "UdocAnnotationDetails", "UPDATE DocMeta SET xAnnotationDetails = 1 WHERE dID = ?", "ipmParentId int",
    // the revisions alone, under the name the delete uses
    "QcontentRevisionsByName", "SELECT * FROM Revisions WHERE dDocName = ? ORDER BY dID DESC", "dDocName",
    "@end",
    "@ResultSet Services", "3", "name", "class", "handlers",
    "CHECKIN_NEW_SUB", "", H, "CHECKIN_NEW_REVISION_SUB", "", H,
    "PING_SERVER", "", H, "CHECKIN_UNIVERSAL", "", H, "CHECKIN_NEW", "", H, "DOC_INFO", "zendatra.server.DocService", H, "DOC_INFO_BY_NAME", "", H, "GET_FILE", "zendatra.server.FileService", H,
    "DOC_INFO_LATESTRELEASE", "", H, "DOC_INFO_BY_NAME_SIMPLE", "", H,
    "FS_EDIT_STORAGE_RULE", "", H, "FS_GET_STORAGE_RULE", "", H, "UPDATE_DOCINFO", "", H, "UPDATE_METADATA", "", H,
    "GENERATE_THUMBNAIL", "", H, "CHECKIN_BYNAME", "", H, "DELETE_REV", "", H, "DELETE_REV_EX", "", H, "UPDATE_DOCINFO_SUB", "", H,
    "CHECKIN_ARCHIVE", "", H,
    "GET_ARCHIVES", "zendatra.server.ArchiveService", "", "ADD_ARCHIVE", "zendatra.server.ArchiveService", "",
    "EDIT_ARCHIVE", "zendatra.server.ArchiveService", "", "EDIT_ARCHIVEDATA", "zendatra.server.ArchiveService", "",
    "DELETE_ARCHIVE", "zendatra.server.ArchiveService", "",
    "COPY_REVISION", "", H, "EXPIRE_UNEXPIRE_DOC_BY_NAME", "", H,
    "EXPORT_ARCHIVE", "", H, "IMPORT_ARCHIVE", "", H,
    "IMAGING_CONVERT_SAVE_ANNOTATIONS", "", H, "RESUBMIT_FOR_CONVERSION", "", H,
    "CHECKOUT", "", H, "UNDO_CHECKOUT", "", H, "DELETE_BYNAME", "", H, "DELETE_DOC", "", H, "DELETE_BYNAME_NOTRANS", "", H,
    "VALIDATE_DOCINFO", "", H, "GET_SYSTEM_AUDIT_INFO", "", H,
    // the update form and the form of a selected document's next revision: the revision, then the form's defaults
    "GET_UPDATE_FORM", "zendatra.server.DocService", H, "CHECKIN_SEL_FORM", "zendatra.server.DocService", H,
    "CHECKIN_SEL_FORM_SUB", "zendatra.server.DocService", H, "CHECKIN_SEL", "", H,
    "@end",
    "@ResultSet ServiceActions", "5", "service", "type", "function", "rsName", "params",
    "PING_SERVER", "code", "pingServer", "", "",
    "CHECKIN_UNIVERSAL", "code", "checkin", "", "",
    "CHECKIN_NEW", "code", "checkin", "", "",
    "CHECKIN_NEW_SUB", "code", "checkin", "", "",
    "CHECKIN_NEW_REVISION_SUB", "code", "checkinNewRevision", "", "",
    "DOC_INFO", "code", "docInfo", "", "",
    "DOC_INFO_BY_NAME", "code", "resolveDocName", "", "",
    "DOC_INFO_BY_NAME", "code", "docInfo", "", "",
    "DOC_INFO_BY_NAME_SIMPLE", "code", "resolveDocName", "", "",
    "DOC_INFO_BY_NAME_SIMPLE", "code", "docInfo", "", "",
    "DOC_INFO_LATESTRELEASE", "code", "resolveLatestRelease", "", "",
    "DOC_INFO_LATESTRELEASE", "code", "docInfo", "", "",
    "GET_FILE", "code", "resolveDocName", "", "",
    "GET_FILE", "code", "docInfo", "", "",
    "GET_FILE", "code", "prepareDownload", "", "",
    "GET_FILE", "code", "filePath", "", "",
    "GET_FILE", "code", "prepareFileResponse", "", "",
    "FS_EDIT_STORAGE_RULE", "execute", "DcontentStorageRule", "", "",
    "FS_EDIT_STORAGE_RULE", "execute", "IcontentStorageRule", "", "",
    "FS_GET_STORAGE_RULE", "select", "QcontentStorageRules", "StorageRules", "",
    "UPDATE_METADATA", "code", "docInfo", "", "",
    "UPDATE_METADATA", "code", "updateDocMeta", "", "",
    "UPDATE_DOCINFO", "code", "docInfo", "", "",
    "UPDATE_DOCINFO", "code", "updateDocMeta", "", "",
    "UPDATE_DOCINFO_SUB", "code", "updateDocMeta", "", "",
    "COPY_REVISION", "code", "copyRevision", "", "",
    "EXPORT_ARCHIVE", "code", "exportArchive", "", "",
    "IMPORT_ARCHIVE", "code", "importArchive", "", "",
    "EXPIRE_UNEXPIRE_DOC_BY_NAME", "code", "expireUnexpire", "", "",
    "GENERATE_THUMBNAIL", "code", "docInfo", "", "",
    "GENERATE_THUMBNAIL", "code", "generateThumbnail", "", "",
    "CHECKIN_BYNAME", "code", "checkin", "", "",
    "CHECKIN_ARCHIVE", "code", "archiveFile", "", "",
    "CHECKIN_ARCHIVE", "code", "checkin", "", "",
    "GET_ARCHIVES", "code", "getArchives", "", "",
    "ADD_ARCHIVE", "code", "addArchive", "", "",
    "ADD_ARCHIVE", "code", "editArchiveData", "", "",
    "EDIT_ARCHIVE", "code", "editArchiveData", "", "",
    "EDIT_ARCHIVEDATA", "code", "editArchiveData", "", "",
    "DELETE_ARCHIVE", "code", "deleteArchive", "", "",
    "DELETE_REV", "code", "deleteRevision", "", "",
    "DELETE_REV", "execute", "DcontentRevision", "", "",
    "DELETE_REV", "execute", "DcontentDocMeta", "", "",
    "DELETE_REV", "execute", "DcontentDocument", "", "",
    "DELETE_REV_EX", "code", "deleteRevision", "", "",
    "DELETE_REV_EX", "execute", "DcontentRevision", "", "",
    "DELETE_REV_EX", "execute", "DcontentDocMeta", "", "",
    "DELETE_REV_EX", "execute", "DcontentDocument", "", "",
    "CHECKOUT", "code", "docInfo", "", "",
    "CHECKOUT", "code", "checkout", "", "",
    "UNDO_CHECKOUT", "code", "docInfo", "", "",
    "UNDO_CHECKOUT", "code", "undoCheckout", "", "",
    "DELETE_BYNAME", "code", "deleteDocument", "", "",
    "DELETE_BYNAME_NOTRANS", "code", "deleteDocument", "", "",
    "DELETE_DOC", "code", "deleteDocument", "", "",
    "IMAGING_CONVERT_SAVE_ANNOTATIONS", "code", "saveAnnotations", "", "",
    "RESUBMIT_FOR_CONVERSION", "code", "docInfo", "", "",
    "VALIDATE_DOCINFO", "code", "validateDocInfo", "", "",
    "GET_SYSTEM_AUDIT_INFO", "code", "systemAuditInfo", "", "",
    "GET_UPDATE_FORM", "code", "docInfo", "", "", "GET_UPDATE_FORM", "code", "loadDefaultInfo", "", "",
    "CHECKIN_SEL_FORM", "code", "docInfo", "", "", "CHECKIN_SEL_FORM", "subservice", "CHECKIN_SEL_FORM_SUB", "", "",
    "CHECKIN_SEL_FORM_SUB", "code", "loadDefaultInfo", "", "",
    "CHECKIN_SEL", "code", "checkinSelected", "", "",
    "@end", "");

  static DataBinder registration() throws IOException
  {
    return ResourceUtils.parse(REGISTRATION);
  }

  /** The server's settings as the system audit page lists them (EnvironmentKeyEvents: KeyName, CurrentValue). */
  public void systemAuditInfo()
  {
    zendatra.data.DataResultSet settings = new zendatra.data.DataResultSet(new String[] {"KeyName", "CurrentValue"});
    java.util.Properties environment = SharedObjects.getEnvironment();
    for (String name : new java.util.TreeSet<>(environment.stringPropertyNames()))
    {
      settings.addRowWithList(java.util.Arrays.asList(name, environment.getProperty(name)));
    }
    m_binder.addResultSet("EnvironmentKeyEvents", settings);
  }

  public void pingServer()
  {
    String user = m_service.getUserData().m_name;
    m_binder.putLocal("dUser", user);
    m_binder.putLocal("StatusMessage", "You are logged in as '" + user + "'.");
    // a client watching the users subject gets its tables: the security groups
    String subjects = m_binder.getLocal("monitoredSubjects");
    if (subjects != null && subjects.matches("(.*,)?users(,.*)?"))
    {
      zendatra.data.DataResultSet groups = new zendatra.data.DataResultSet();
      groups.copy(SharedObjects.getTable("SecurityGroups"));
      m_binder.addResultSet("SecurityGroups", groups);
    }
  }

  /** Sets dID from dDocName: the latest revision, or with RevisionSelectionMethod=Specific the one of dRevLabel. */
  public void resolveDocName() throws DataException, ServiceException
  {
    if (m_binder.getLocal("dID") != null)
    {
      return;
    }
    boolean specific = "Specific".equalsIgnoreCase(m_binder.getLocal("RevisionSelectionMethod"));
    ResultSet rset = m_workspace.createResultSet(specific ? "QcontentRevisionID" : "QcontentLatestID", m_binder);
    String dID = rset.first() ? rset.getStringValue(0) : null;
    if (dID == null || dID.isEmpty())
    {
      throw new ServiceException(-16, "!csUnableToGetRevInfo2," + m_binder.getLocal("dDocName"));
    }
    m_binder.putLocal("dID", dID);
  }

  /** The dID of the document's (dDocName) latest released revision. */
  public void resolveLatestRelease() throws DataException, ServiceException
  {
    ResultSet rset = m_workspace.createResultSet("QcontentLatestReleasedID", m_binder);
    String dID = rset.first() ? rset.getStringValue(0) : null;
    if (dID == null || dID.isEmpty())
    {
      throw new ServiceException(-16, "!csUnableToGetRevInfo2," + m_binder.getLocal("dDocName"));
    }
    m_binder.putLocal("dID", dID);
  }

  public void docInfo() throws DataException, ServiceException
  {
    ResultSet rset = m_workspace.createResultSet("QcontentDocInfo", m_binder);
    if (!rset.first())
    {
      throw new ServiceException(-16, "!csUnableToGetRevInfo," + m_binder.getLocal("dID"));
    }
    // the document check's filters (need-to-know) may refuse the user the revision; the server's own requests pass
    if (m_service.getUserData() != null && Boolean.FALSE.equals(m_service.checkExtendedSecurityModelDocAccess(rset)))
    {
      throw new ServiceException(-20, "!csUserInsufficientAccess," + m_service.getUserData().m_name);
    }
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      // a value the request gives (UPDATE_DOCINFO's new security group, title, ...) stays
      if (m_binder.getLocal(rset.getFieldName(i)) == null)
      {
        m_binder.putLocal(rset.getFieldName(i), rset.getStringValue(i) == null ? "" : rset.getStringValue(i));
      }
    }
    m_binder.addResultSet("DOC_INFO", rset);
    // a revision of metadata sets (xExternalDataSet): the addAuxiliaryData filters add their fields' values to DOC_INFO
    if (rset.getFieldInfo("xExternalDataSet", new zendatra.data.FieldInfo()))
    {
      m_binder.putLocal("AuxMetaMergeSourceRS", "DOC_INFO");
      m_service.executeFilter("addAuxiliaryData");
      m_binder.removeLocal("AuxMetaMergeSourceRS");
    }
    // the document's revisions, the latest first
    zendatra.data.DataResultSet history = new zendatra.data.DataResultSet();
    history.copy(m_workspace.createResultSet("QcontentRevisionsByName", m_binder));
    m_binder.addResultSet("REVISION_HISTORY", history);
    if (m_binder.getLocal("ForceLoadingRenditionsInfo") != null)
    {
      // the revision's renditions: its native file and its web-viewable one
      zendatra.data.DataResultSet renditions = new zendatra.data.DataResultSet(new String[] {"rendType", "rendName", "rendUrl"});
      renditions.addRow(new java.util.Vector<>(java.util.Arrays.asList("primary", "Native File", DirectoryLocator.getCgiWebUrl(true)
        + "?IdcService=GET_FILE&dID=" + m_binder.getLocal("dID"))));
      renditions.addRow(new java.util.Vector<>(java.util.Arrays.asList("web", "Web", zendatra.shared.DocumentPathBuilder
        .computeWebUrlDir(m_binder, true) + m_binder.getLocal("dDocName").toLowerCase() + "." + m_binder.getLocal("dWebExtension"))));
      m_binder.addResultSet("Renditions", renditions);
    }
  }

  /** The vault file; with FileStoreUseProvider the primary file's local path from the file store (a database-stored file is copied there). */
  /** The revision a file request names (dID, else dDocName): resolveDocName under the core's action name. */
  public void computeDocID() throws DataException, ServiceException
  {
    resolveDocName();
  }

  /** The file a file request sends: the revision's row, then its vault file (prepareDownload). */
  public void createFileName() throws DataException, ServiceException
  {
    docInfo();
    prepareDownload();
    // the download: the vault file under its original name and format
    zendatra.common.DataStreamWrapper stream = new zendatra.common.DataStreamWrapper(m_binder.getLocal("DownloadFilePath"),
      m_binder.getLocal("dOriginalName"), m_binder.getLocal("dFormat"));
    stream.m_isSimpleFileStream = true;
    m_service.setDownloadStream(stream);
  }

  public void prepareDownload() throws DataException, ServiceException
  {
    m_binder.putLocal("DownloadFilePath", vaultFile(m_binder.getLocal("dID"), m_binder.getLocal("dOriginalName")).getPath());
    if ("System".equals(m_binder.getLocal("AuxRenditionType")))
    {
      // an auxiliary rendition of the revision, kept beside its file
      m_binder.putLocal("DownloadFilePath", vaultFile(m_binder.getLocal("dID"), m_binder.getLocal("Rendition")).getPath());
      return;
    }
    if (SharedObjects.getEnvValueAsBoolean("FileStoreUseProvider", false))
    {
      JaldeTro fileStore = JaldeTroLoader.initFileStore(m_service);
      m_binder.putLocal("DownloadFilePath", fileStore.getFilesystemPath(primaryDescriptor(fileStore), m_service));
    }
    // a service loading the file inside the server reads its path
    m_service.setCachedObject("PrimaryFilePath", m_binder.getLocal("DownloadFilePath"));
  }

  /** The path of the file to send, as a service calling GET_FILE inside the server reads it (FilePath). */
  public void filePath()
  {
    m_binder.putLocal("FilePath", m_binder.getLocal("DownloadFilePath"));
  }

  /**
   * The file response: FILE_DOC_INFO (the revision's row) and the stream of its file, then the
   * prepareForFileResponse filters, which may send another file in its place (FileService.setFile).
   */
  public void prepareFileResponse() throws DataException, ServiceException
  {
    m_binder.addResultSet("FILE_DOC_INFO", m_binder.getResultSet("DOC_INFO"));
    zendatra.common.DataStreamWrapper stream = m_service.getDownloadStream(true);
    stream.m_filePath = m_binder.getLocal("DownloadFilePath");
    stream.m_clientFileName = m_binder.getLocal("dOriginalName");
    stream.m_dataType = m_binder.getLocal("dFormat");
    stream.m_isSimpleFileStream = true;
    m_service.executeFilter("prepareForFileResponse");
  }

  /** The file store's descriptor of the primary file of dID, from its QdocInfos row. */
  IdcFileDescriptor primaryDescriptor(JaldeTro fileStore) throws DataException, ServiceException
  {
    DataBinder row = new DataBinder();
    row.setLocalData(ResultSetUtils.getCurrentRowProps(m_workspace.createResultSet("QdocInfos", m_binder)));
    row.putLocal("RenditionId", "primaryFile");
    return fileStore.createDescriptor(row, null, m_service);
  }

  /**
   * Stand-in of the imaging conversion component's service (not among the sources): the annotation
   * file (annotationFilePath) becomes the parent revision's (ipmParentId) auxiliary rendition
   * annotationRendition, and the revision's xAnnotationDetails says it has annotations.
   */
  public void saveAnnotations() throws DataException, ServiceException
  {
    String dID = m_binder.getLocal("ipmParentId");
    try
    {
      Files.copy(new File(m_binder.getLocal("annotationFilePath")).toPath(), vaultFile(dID, "annotationRendition").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csCheckinFileCopyError,annotationRendition");
    }
    m_workspace.execute("UdocAnnotationDetails", m_binder);
  }

  /** The revision's delete (DELETE_REV): the updateContentModification filters see it, then its file goes; its rows go next. */
  public void deleteRevision() throws DataException, ServiceException
  {
    // the revision's values (DOC_INFO), which the updateContentModification filters read for its delete
    docInfo();
    updateExtendedAttributes("deleteRev");
    updateContentModification("Delete Revision");
    deleteRevisionFile();
  }

  /** With FileStoreUseProvider, deletes the revision's primary file from the file store. */
  void deleteRevisionFile() throws DataException, ServiceException
  {
    if (SharedObjects.getEnvValueAsBoolean("FileStoreUseProvider", false))
    {
      BaseFileStore fileStore = (BaseFileStore) JaldeTroLoader.initFileStore(m_service);
      try
      {
        fileStore.m_accessImp.deleteFile(primaryDescriptor(fileStore), new HashMap(), m_service);
      }
      catch (IOException e)
      {
        throw new ServiceException(e, "!csUnableToDeleteRevision," + m_binder.getLocal("dID"));
      }
    }
  }

  static File vaultFile(String dID, String name)
  {
    File file = new File(DirectoryLocator.getVaultDirectory() + dID, name);
    // a revision's file keeps the name it was checked in with when its original name changes (a filed
    // document renamed): then it is the one file of its folder (a rendition's name has no extension)
    File[] files = file.exists() || !name.contains(".") ? null : file.getParentFile().listFiles((dir, n) -> n.contains("."));
    return (files == null || files.length != 1) ? file : files[0];
  }

  /** A new item, or with an existing dDocName its next revision. */
  /**
   * A check-in's values checked, without checking in: its title, type and security group, which
   * the request's user may write to, then the validateCheckinData filters as the check-in fires them.
   */
  public void validateDocInfo() throws DataException, ServiceException
  {
    for (String field : new String[] {"dDocTitle", "dDocType", "dSecurityGroup"})
    {
      String value = m_binder.getLocal(field);
      if (value == null || value.trim().isEmpty())
      {
        throw new ServiceException("!csRequiredFieldMissing," + field);
      }
    }
    if ((zendatra.shared.SecurityUtils.determineGroupPrivilege(m_service.getUserData(), m_binder.getLocal("dSecurityGroup")) & 2) == 0)
    {
      throw new ServiceException("!csInsufficientPrivilege," + m_binder.getLocal("dSecurityGroup"));
    }
    m_service.executeFilter("validateCheckinData");
  }

  public void checkin() throws DataException, ServiceException
  {
    String path = m_binder.getLocal("primaryFile:path");
    String name = m_binder.getLocal("primaryFile");
    if (path == null && name != null && new File(name).isFile()
      && new File(name).getAbsolutePath().startsWith(new File(DirectoryLocator.getVaultDirectory()).getAbsolutePath()))
    {
      // a service of the server copies a revision's file: it names the vault file by its path
      path = name;
    }
    if (name == null && path != null && new File(path).isFile())
    {
      // a file an action of the service wrote: it is named by its path
      name = path;
    }
    if (path == null || name == null)
    {
      throw new ServiceException("!csCheckinFileRequired");
    }
    name = new File(name.replace('\\', '/')).getName();
    // a revision's metadata the request leaves out is that of the revision its caller gives for it
    Object cached = m_service.getCachedObject("DocInfoForPopulate");
    ResultSet populate = (cached instanceof ResultSet && ((ResultSet) cached).first()) ? (ResultSet) cached : null;
    for (int i = 0; populate != null && i < populate.getNumFields(); i++)
    {
      String field = populate.getFieldName(i);
      if (field.matches("dDocTitle|dDocType|dSecurityGroup|dDocAccount|x\\w+") && m_binder.getLocal(field) == null)
      {
        m_binder.putLocal(field, populate.getStringValue(i));
      }
    }
    if (m_binder.getLocal("dDocAccount") == null)
    {
      m_binder.putLocal("dDocAccount", "");
    }
    String dID = String.valueOf(IdcCounterUtils.nextValue(m_workspace, "RevID"));
    String docName = m_binder.getLocal("dDocName");
    int revision = 1;
    if (docName != null && !docName.trim().isEmpty())
    {
      ResultSet prior = m_workspace.createResultSet("QcontentLatestID", m_binder);
      if (prior.first() && prior.getStringValue(0) != null && !prior.getStringValue(0).isEmpty())
      {
        m_binder.putLocal("dID", prior.getStringValue(0));
        revision = Integer.parseInt(m_workspace.createResultSet("QcontentDocInfo", m_binder)
          .getStringValueByName("dRevisionID")) + 1;
      }
    }
    // the preComputeDocName filters see a new item before it is named: one left without a name
    // is named by its dID after AutoNumberPrefix when IsAutoNumber is set, else after ID
    m_binder.putLocal("isNew", (revision == 1) ? "1" : "0");
    m_service.executeFilter("preComputeDocName");
    docName = m_binder.getLocal("dDocName");
    if (docName == null || docName.trim().isEmpty())
    {
      String prefix = m_binder.getLocal("AutoNumberPrefix");
      boolean auto = zendatra.common.StringUtils.convertToBool(m_binder.getLocal("IsAutoNumber"), false);
      docName = ((auto && prefix != null) ? prefix : "ID") + dID;
    }
    File target = vaultFile(dID, name);
    try
    {
      target.getParentFile().mkdirs();
      Files.copy(new File(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csCheckinFileCopyError," + name);
    }
    m_binder.putLocal("dID", dID);
    m_binder.putLocal("dDocName", docName);
    m_binder.putLocal("dRevisionID", String.valueOf(revision));
    m_binder.putLocal("dRevLabel", String.valueOf(revision));
    m_binder.putLocal("dDocAuthor", m_service.getUserData().m_name);
    m_binder.putLocal("dOriginalName", name);
    m_binder.putLocal("dFileSize", String.valueOf(target.length()));
    // the uploaded file's digest (Checksum_Algorithm, SHA-256 when unset), in lower-case hex
    String algorithm = SharedObjects.getEnvironmentValue("Checksum_Algorithm");
    try
    {
      m_binder.putLocal("primaryFile:checksum", java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance(
        (algorithm == null || algorithm.isEmpty()) ? "SHA-256" : algorithm.trim()).digest(Files.readAllBytes(target.toPath()))));
    }
    catch (IOException | java.security.NoSuchAlgorithmException e)
    {
      throw new ServiceException(e, "!csCheckinFileCopyError," + name);
    }
    // the format the request gives its file (primaryFile:format), else that of the file's extension, as the server's extension map names it
    String given = m_binder.getLocal("primaryFile:format");
    String format = (given != null) ? given : java.net.URLConnection.guessContentTypeFromName(name);
    // a component may map an extension to its own format (ExtensionFormatMap: dExtension, dFormat)
    zendatra.data.DataResultSet formats = SharedObjects.getTable("ExtensionFormatMap");
    if (given == null && formats != null && name.contains(".") && formats.findRow(0, name.substring(name.lastIndexOf('.') + 1).toLowerCase()) != null)
    {
      format = formats.getStringValue(1);
    }
    m_binder.putLocal("dFormat", format != null ? format
      : "application/" + (name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "octet-stream"));
    m_binder.putLocal("dExtension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
    m_binder.putLocal("dCreateDate", zendatra.common.LocaleUtils.formatODBC(new java.util.Date()));
    // the validateCheckinData filters may still change the revision's values
    m_service.executeFilter("validateCheckinData");
    m_service.executeFilter("postValidateCheckinData");
    // the conversion of the file's format (DocFormats dConversion); the determineDocConversion
    // filters see it as the fifth of DocConversionParams and may change it
    zendatra.server.DocFormats docFormats = (zendatra.server.DocFormats) SharedObjects.getTable("DocFormats");
    String[] conversion = {"PassThru"};
    if (docFormats != null)
    {
      docFormats.determineFormat(m_binder, conversion, null, true, name);
    }
    m_service.setCachedObject("DocConversionParams", new Object[] {null, null, null, null, conversion});
    m_service.executeFilter("determineDocConversion");
    m_binder.putLocal("dConversion", conversion[0]);
    JaldeTro fileStore = JaldeTroLoader.initFileStore(m_service);
    m_binder.putLocal("RenditionId", "primaryFile");
    IdcFileDescriptor descriptor = fileStore.createDescriptor(m_binder, null, m_service);
    if (SharedObjects.getEnvValueAsBoolean("FileStoreUseProvider", false))
    {
      storePrimaryFile(fileStore, descriptor, new File(path));
    }
    // the addFiles filters see the check-in's stored file, then the postAddFiles filters its descriptor
    m_binder.putLocal("isCheckin", "1");
    m_service.executeFilter("addFiles");
    m_service.setCachedObject("primaryFile:descriptor", descriptor);
    m_service.executeFilter("postAddFiles");
    m_workspace.execute("UcontentRevRank", m_binder);
    m_workspace.execute("IcontentRevision", m_binder);
    m_workspace.execute("IcontentRevClass", m_binder);
    m_workspace.execute("UcontentRevClass", m_binder);
    m_workspace.execute("IcontentDocMeta", m_binder);
    updateDocMeta();
    m_workspace.execute("IcontentDocument", m_binder);
    // the new revision's data is made: the createDocData filters see it
    m_service.setCachedObject("attributes:revAction", "newRev");
    m_service.executeFilter("createDocData");
    // the web-viewable step: the createoutputfile filters may make the revision's web file from its native file
    zendatra.server.WebViewableConverterOutput webOutput = new zendatra.server.WebViewableConverterOutput();
    webOutput.init(m_binder, m_service, true, false, true, null);
    webOutput.m_extension = m_binder.getLocal("dExtension");
    webOutput.m_orgPath = target.getPath();
    webOutput.m_fileStore = fileStore;
    webOutput.m_docServiceHandler = new zendatra.server.DocServiceHandler();
    webOutput.m_docServiceHandler.init(m_service);
    m_service.setCachedObject("WebViewableOutput", webOutput);
    m_service.executeFilter("createoutputfile");
    // a file passed through unconverted is its own web-viewable file, in the weblayout; the
    // check-in's alternate file (alternateFile:path, the archiver's alternateFile a path) is it instead
    String alternate = m_binder.getLocal("alternateFile:path") != null ? m_binder.getLocal("alternateFile:path")
      : m_binder.getLocal("alternateFile");
    File webSource = alternate != null && new File(alternate).isFile() ? new File(alternate) : target;
    if (!webOutput.m_hasWebViewable && (webSource != target || "PassThru".equals(conversion[0])))
    {
      m_binder.putLocal("dWebExtension", webSource == target ? m_binder.getLocal("dExtension")
        : alternate.substring(alternate.lastIndexOf('.') + 1));
      m_workspace.execute("UcontentWebExtension", m_binder);
      File web = new File(zendatra.server.DirectoryLocator.computeCurrentReleaseWebPath(docName, m_binder));
      try
      {
        web.getParentFile().mkdirs();
        Files.copy(webSource.toPath(), web.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      catch (IOException e)
      {
        throw new ServiceException(e, "!csCheckinFileCopyError," + web.getName());
      }
    }
    // a new item is checked in: the postCheckinNewFilter filters see it
    if ("1".equals(m_binder.getLocal("isNew")))
    {
      m_service.executeFilter("postCheckinNewFilter");
    }
    else
    {
      // a new revision of an item: the updateContentModification filters see the check-in of a document
      updateContentModification("Checkin Document");
    }
    // the revision is released at once: the indexer's result of it
    indexerResult();
  }

  /** The updateContentModification filters see the revision's action (ActionParam: Update Document, Delete Revision, ...). */
  void updateContentModification(String action) throws DataException, ServiceException
  {
    m_service.setCachedObject("ActionParam", action);
    m_service.executeFilter("updateContentModification");
  }

  /** The updateExtendedAttributes filters see the revision's action (attributes:revAction: deleteRev, deleteDoc) and may refuse it. */
  void updateExtendedAttributes(String revAction) throws DataException, ServiceException
  {
    m_service.setCachedObject("attributes:revAction", revAction);
    m_service.executeFilter("updateExtendedAttributes");
  }

  /** The indexer's result of the released revision dID: the handleIndexerResult filters see its IndexerInfo and values (LoadedProps). */
  void indexerResult() throws DataException, ServiceException
  {
    zendatra.indexer.IndexerInfo info = new zendatra.indexer.IndexerInfo();
    info.m_dID = m_binder.getLocal("dID");
    info.m_indexKey = m_binder.getLocal("dDocName");
    java.util.Properties values = new java.util.Properties();
    ResultSet rset = m_workspace.createResultSet("QcontentDocInfo", m_binder);
    for (int i = 0; rset.first() && i < rset.getNumFields(); i++)
    {
      if (rset.getStringValue(i) != null)
      {
        values.put(rset.getFieldName(i), rset.getStringValue(i));
      }
    }
    java.util.Hashtable loaded = new java.util.Hashtable();
    loaded.put(info.m_dID, values);
    m_service.setCachedObject("IndexerInfo", info);
    m_service.setCachedObject("LoadedProps", loaded);
    // the indexer's record of the revision: its values (Pairs, with its web address URL) and its files'
    // rows (DOC_INFO: the native file, the web-viewable one) as it loads them, before it releases the revision (N)
    DataBinder record = new DataBinder();
    zendatra.data.DataResultSet files = (zendatra.data.DataResultSet) m_workspace.createResultSet("QindexerDocInfo", m_binder);
    for (boolean more = files.first(); more; more = files.next())
    {
      files.setCurrentValue(files.getFieldInfoIndex("dReleaseState"), "N");
    }
    record.addResultSet("DOC_INFO", files);
    DataBinder row = new DataBinder();
    row.setLocalData(values);
    values.put("URL", DirectoryLocator.getWebRoot(false) + DirectoryLocator.computeCurrentReleaseWebPath(info.m_indexKey, row)
      .substring(DirectoryLocator.getWeblayoutDirectory().length()));
    m_service.setCachedObject("Pairs", values);
    // the indexer loaded the record (isSuccess) of the revision it adds (WebChange '+'); its filters run in its own
    // context (IndexerWorkObject, IndexerState: no rebuild), not in the request's
    record.putLocal("isSuccess", "1");
    zendatra.indexer.IndexerWorkObject indexer = new zendatra.indexer.IndexerWorkObject();
    zendatra.indexer.WebChange change = new zendatra.indexer.WebChange();
    change.m_dID = info.m_dID;
    change.m_change = '+';
    indexer.setCachedObject("Pairs", values);
    indexer.setCachedObject("WebChange", change);
    indexer.setCachedObject("IndexerState", new zendatra.indexer.IndexerState(false));
    zendatra.shared.PluginFilters.filter("afterLoadRecordWebChange", m_workspace, record, indexer);
    // its result: the revision indexed without error
    record.putLocal("errCount", "0");
    zendatra.shared.PluginFilters.filter("handleIndexerResult", m_workspace, record, m_service);
  }

  /** The archiver's check-in (CHECKIN_ARCHIVE) names the primary file by its path: a file that is there. */
  public void archiveFile()
  {
    String path = m_binder.getLocal("primaryFile");
    if (m_binder.getLocal("primaryFile:path") == null && path != null && new File(path).isFile())
    {
      m_binder.putLocal("primaryFile:path", path);
    }
  }

  /** Exports the archive (IDC_Name, aArchiveName) through the archiver's handler, a component's subclass where one is aliased. */
  public void exportArchive() throws DataException, ServiceException
  {
    zendatra.server.archive.ArchiveHandler handler = (zendatra.server.archive.ArchiveHandler)
      zendatra.shared.ComponentClassFactory.createClassInstance("ArchiveHandler", "zendatra.server.archive.ArchiveHandler",
      "!csArchiverLoadError");
    handler.m_workspace = m_workspace;
    handler.m_binder = m_binder;
    handler.m_cxt = m_service;
    m_service.setCachedObject("ArchiveHandler", handler);
    try
    {
      handler.doExport();
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csArchiverExportError," + m_binder.getLocal("aArchiveName"));
    }
  }

  /**
   * The archiver's import of the archive aArchiveName: each revision of its batch file (batch.hda, as
   * EXPORT_ARCHIVE writes it) is checked in with its values, its primary file the one of its original
   * name in the archive's folder, else the vault file of the exported revision.
   */
  public void importArchive() throws DataException, ServiceException
  {
    String dir = zendatra.server.archive.ArchiveUtils.buildArchiveDirectory(
      zendatra.server.archive.ArchiveUtils.getCollection(m_binder).m_location, m_binder.get("aArchiveName"));
    ResultSet rows = zendatra.server.archive.ArchiveUtils.readBatchData(dir, "batch.hda").getResultSet("ExportResults");
    for (boolean row = rows.first(); row; row = rows.next())
    {
      DataBinder revision = new DataBinder();
      for (int i = 0; i < rows.getNumFields(); i++)
      {
        if (rows.getFieldName(i).matches("dDocName|dDocTitle|dDocType|dSecurityGroup|dDocAccount|x\\w+"))
        {
          revision.putLocal(rows.getFieldName(i), rows.getStringValue(i));
        }
      }
      String name = ResultSetUtils.getValue(rows, "dOriginalName");
      File file = new File(dir, name);
      revision.putLocal("primaryFile", name);
      revision.putLocal("primaryFile:path", (file.isFile() ? file : vaultFile(ResultSetUtils.getValue(rows, "dID"), name))
        .getPath());
      zendatra.server.ServiceManager.executeService(m_workspace, "CHECKIN_UNIVERSAL", revision, m_service.getUserData());
    }
    m_binder.putLocal("aNumDocuments", String.valueOf(((zendatra.data.DataResultSet) rows).getNumRows()));
  }

  /** A new item (newDocName, else named as a new check-in) from the revision dID: its values and its vault file. */
  public void copyRevision() throws DataException, ServiceException
  {
    docInfo();
    String name = m_binder.getLocal("dOriginalName");
    m_binder.putLocal("primaryFile", name);
    m_binder.putLocal("primaryFile:path", vaultFile(m_binder.getLocal("dID"), name).getPath());
    String newDocName = m_binder.getLocal("newDocName");
    m_binder.putLocal("dDocName", newDocName == null ? "" : newDocName);
    checkin();
  }

  /** The next revision of revision dID's document: its values and, where the request gives none, its file. */
  public void checkinNewRevision() throws DataException, ServiceException
  {
    docInfo();
    if (m_binder.getLocal("primaryFile:path") == null)
    {
      m_binder.putLocal("primaryFile", m_binder.getLocal("dOriginalName"));
      m_binder.putLocal("primaryFile:path", vaultFile(m_binder.getLocal("dID"), m_binder.getLocal("dOriginalName")).getPath());
    }
    checkin();
  }

  /** Every revision of the item dDocName expired (action=expire) or released again. */
  public void expireUnexpire() throws DataException
  {
    m_binder.putLocal("dStatus", "expire".equals(m_binder.getLocal("action")) ? "EXPIRED" : "RELEASED");
    m_workspace.execute("UcontentStatusByName", m_binder);
  }

  /** Stores the primary file through the file store provider, where its storage rule (xStorageRule) puts it. */
  void storePrimaryFile(JaldeTro fileStore, IdcFileDescriptor descriptor, File file) throws DataException, ServiceException
  {
    HashMap args = new HashMap();
    args.put("isNew", "1");
    try
    {
      fileStore.storeFromLocalFile(descriptor, file, args, m_service);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csCheckinFileCopyError," + file.getName());
    }
  }

  /** Makes the revision's thumbnail rendition (the rendition of the setting thumbnailformat in AdditionalRenditions). */
  public void generateThumbnail() throws DataException, ServiceException
  {
    GenerateThumbnailUtils.generateThumbnail(m_binder, m_workspace, m_service);
  }

  /** Sets the DocMeta fields of dID that the request gives (xStorageRule among them). */
  public void updateDocMeta() throws DataException, ServiceException
  {
    // the update's checks: the checkUpdateDocInfo filters compare the values with the revision's DOC_INFO
    m_service.executeFilter("checkUpdateDocInfo");
    m_service.executeFilter("postCheckUpdateDocInfo");
    // with the provider, a new storage rule moves the file where that rule puts it
    BaseFileStore fileStore = null;
    IdcFileDescriptor before = null;
    if (SharedObjects.getEnvValueAsBoolean("FileStoreUseProvider", false)
      && m_workspace.createResultSet("Qdocuments", m_binder).isRowPresent())
    {
      fileStore = (BaseFileStore) JaldeTroLoader.initFileStore(m_service);
      before = primaryDescriptor(fileStore);
    }
    // the revision's own fields given (a sub-service's caller gives the values it changes)
    for (String field : new String[] {"dDocTitle", "dDocType", "dSecurityGroup", "dDocAccount", "dDocAuthor"})
    {
      if (m_binder.getLocal(field) != null)
      {
        ((H2Workspace) m_workspace).addQuery("UcontentRevision_" + field, "UPDATE Revisions SET " + field + " = ? WHERE dID = ?", field + ",dID int");
        m_workspace.execute("UcontentRevision_" + field, m_binder);
      }
    }
    for (zendatra.data.FieldInfo field : m_workspace.getColumnList("DocMeta"))
    {
      if (!field.m_name.equalsIgnoreCase("dID") && m_binder.getLocal(field.m_name) != null)
      {
        // a number or date field given empty is cleared
        boolean typed = field.m_type == zendatra.data.FieldInfo.INT || field.m_type == zendatra.data.FieldInfo.DATE;
        String name = "UcontentDocMeta_" + field.m_name;
        ((H2Workspace) m_workspace).addQuery(name, "UPDATE DocMeta SET " + field.m_name + " = ? WHERE dID = ?",
          field.m_name + (typed ? " " + field.getTypeName() : "") + ",dID int");
        m_workspace.execute(name, m_binder);
      }
    }
    updateExternalMeta();
    IdcFileDescriptor after = (before == null) ? null : primaryDescriptor(fileStore);
    if (after != null && !fileStore.compareDescriptors(before, after, null, m_service))
    {
      try
      {
        fileStore.m_accessImp.moveFile(before, after, new HashMap(), m_service);
      }
      catch (IOException e)
      {
        throw new ServiceException(e, "!csFsUnableToMoveFile," + before.getProperty("path"));
      }
    }
    updateContentModification("Update Document");
  }

  /**
   * The revision's fields kept in tables of their own (the metadata sets'): the PreMetaQueryUpdateFilter filters
   * extend the fields' definition (DocMetaDefiniton) with each one's table and column (dExtraDefinition:
   * externalTable, externalTableFieldName) and name the field whose value lists the sets written (drivingField,
   * drivingFieldTableMap SET:TABLE,...); a field given of a listed set's table is kept in the revision's row there
   * (dID, dSource CS).
   */
  void updateExternalMeta() throws DataException, ServiceException
  {
    if (SharedObjects.getTable("DocMetaDefinition") == null)
    {
      return;
    }
    zendatra.data.DataResultSet definition = new zendatra.data.DataResultSet();
    definition.copy(SharedObjects.getTable("DocMetaDefinition"));
    zendatra.data.FieldInfo extraColumn = new zendatra.data.FieldInfo();
    extraColumn.m_name = "dExtraDefinition";
    definition.mergeFieldsWithFlags(java.util.List.of(extraColumn), 0);
    m_binder.addResultSet("DocMetaDefiniton", definition);
    m_service.executeFilter("PreMetaQueryUpdateFilter");
    String sets = m_binder.getLocal(String.valueOf(m_binder.getLocal("drivingField")));
    String map = m_binder.getLocal("drivingFieldTableMap");
    java.util.Set<String> tables = new java.util.HashSet<>();
    for (String entry : (sets == null || map == null) ? new String[0] : map.split(","))
    {
      if (java.util.Arrays.asList(sets.split(",")).contains(entry.substring(0, entry.indexOf(':'))))
      {
        tables.add(entry.substring(entry.indexOf(':') + 1));
      }
    }
    ResultSet fields = m_binder.getResultSet("DocMetaDefiniton");
    for (boolean more = !tables.isEmpty() && fields.first(); more; more = fields.next())
    {
      String extra = fields.getStringValueByName("dExtraDefinition");
      String name = fields.getStringValueByName("dName");
      if (extra == null || extra.isEmpty() || m_binder.getLocal(name) == null)
      {
        continue;
      }
      DataBinder column = new DataBinder();
      try
      {
        column.receive(new java.io.BufferedReader(new java.io.StringReader(extra)));
      }
      catch (IOException e)
      {
        throw new DataException(e, "!csUnableToParseDocMetaDefExtraProps");
      }
      String table = column.getLocal("externalTable");
      if (tables.contains(table))
      {
        String query = "UcontentExternalMeta_" + table + "_" + name;
        ((H2Workspace) m_workspace).addQuery(query, "MERGE INTO " + table + " (dID, dSource, "
          + column.getLocal("externalTableFieldName") + ") KEY (dID, dSource) VALUES (?, 'CS', ?)", "dID int," + name);
        m_workspace.execute(query, m_binder);
      }
    }
  }

  /** Checks the revision out to the user; one checked out to another user is refused. */
  public void checkout() throws DataException, ServiceException
  {
    String user = m_service.getUserData().m_name;
    String owner = m_binder.getLocal("dCheckoutUser");
    if ("1".equals(m_binder.getLocal("dIsCheckedOut")) && !user.equals(owner))
    {
      throw new ServiceException("!csCheckoutFailed," + m_binder.getLocal("dDocName") + "!csItemCheckedOutBy," + owner);
    }
    m_binder.putLocal("dIsCheckedOut", "1");
    m_binder.putLocal("dCheckoutUser", user);
    m_workspace.execute("UcontentCheckout", m_binder);
    postDocHistoryInfo("Check out");
  }

  /** CHECKIN_SEL: the next revision of the item whose revision dID is checked out, which is then no longer checked out. */
  public void checkinSelected() throws DataException, ServiceException
  {
    m_binder.putLocal("dIsCheckedOut", "0");
    m_binder.putLocal("dCheckoutUser", "");
    m_workspace.execute("UcontentCheckout", m_binder);
    checkin();
  }

  /** Undoes the revision's check-out. */
  public void undoCheckout() throws DataException, ServiceException
  {
    m_binder.putLocal("dIsCheckedOut", "0");
    m_binder.putLocal("dCheckoutUser", "");
    m_workspace.execute("UcontentCheckout", m_binder);
    postDocHistoryInfo("Undo Check out");
  }

  /** The revision's document history action (dAction), which the postDocHistoryInfo filters see. */
  void postDocHistoryInfo(String action) throws DataException, ServiceException
  {
    m_binder.putLocal("dAction", action);
    m_service.executeFilter("postDocHistoryInfo");
  }

  /** Deletes every revision of dDocName, or of the item of dID. */
  public void deleteDocument() throws DataException, ServiceException
  {
    if (m_binder.getLocal("dDocName") == null)
    {
      ResultSet rset = m_workspace.createResultSet("QcontentDocInfo", m_binder);
      if (!rset.first())
      {
        throw new ServiceException("!csRevisionNoLongerExists," + m_binder.getLocal("dID"));
      }
      m_binder.putLocal("dDocName", rset.getStringValueByName("dDocName"));
    }
    ResultSet revisions = m_workspace.createResultSet("QcontentRevisionsByName", m_binder);
    if (!revisions.first())
    {
      throw new ServiceException("!csRevisionNoLongerExists," + m_binder.getLocal("dDocName"));
    }
    // the postComputeDeleteSecurity filters may refuse the delete, seeing the latest revision as DOC_INFO
    m_binder.addResultSet("DOC_INFO", revisions);
    m_service.executeFilter("postComputeDeleteSecurity");
    revisions.first();
    m_binder.putLocal("dRevisionID", revisions.getStringValueByName("dRevisionID"));
    updateExtendedAttributes("deleteDoc");
    updateContentModification("Delete Document");
    revisions.first();
    java.util.List<String[]> rows = new java.util.ArrayList<>();
    for (boolean more = true; more; more = revisions.next())
    {
      rows.add(new String[] {revisions.getStringValueByName("dID"), revisions.getStringValueByName("dSecurityGroup")});
    }
    for (String[] row : rows)
    {
      m_binder.putLocal("dID", row[0]);
      m_binder.putLocal("dSecurityGroup", row[1]);
      m_service.executeFilter("docHandlerDeleteRenditions");
      deleteRevisionFile();
      for (String query : new String[] {"DcontentRevision", "DcontentDocMeta", "DcontentDocument"})
      {
        m_workspace.execute(query, m_binder);
      }
    }
    m_service.executeFilter("notifySubjects");
  }
}
