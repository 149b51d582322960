/*
 * Builds, verifies, downloads and restores backup archives that live as directories under an
 * archiver collection. setBackupCollectionName picks the collection and stores it as the IDC_Name
 * local, and the other handler methods read that value back. Export requests call
 * generateBackupArchiveParams and then createBackupArchiveZip, which zips the named archive
 * directory. Restore requests call installBackupArchive and then ssResetArchive, which reads the
 * ssCollectionDir and ssArchiveNameLower locals left by the install step. Every archive name goes
 * through getSafeBackupArchiveDir, which keeps the resulting directory inside the collection
 * directory.
 */
package jalvivex;

import zendatra.common.DataStreamWrapper;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.FileService;
import zendatra.server.archive.ArchiveUtils;
import zendatra.server.archive.ArchiverMonitor;
import zendatra.shared.CollectionData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SSBackupServiceHandler extends SSMigrationServiceHandler
{
  // 2^16 - 1 = 65535, max # of files in a .zip file
  public static final int MAX_ZIP_FILES = 65535;

  /**
   * Stores the chosen collection as the IDC_Name request local, which the zip, install, merge and
   * finish-check methods require.
   */
  public void setBackupCollectionName() {
    String collectionName = getBackupCollectionNameEx();
    m_binder.putLocal("IDC_Name", collectionName);
  }

  /**
   * Picks the collection in this order: the SSBackupCollectionName environment value, then a
   * collection named after the instance with a fixed suffix if one is installed, then the instance
   * name itself.
   */
  public static String getBackupCollectionNameEx() {
    String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
    String backupName = null;
    backupName = SharedObjects.getEnvironmentValue("SSBackupCollectionName");
    if (backupName == null)
    {
      try {
        // For example, an IDC_Name of idc1 gives the candidate idc1_sitestudiobackupcollection.
        String candidateName = idcName + "_sitestudiobackupcollection";

        CollectionData data = ArchiveUtils.getCollection(candidateName);
        if (data != null)
        {
          backupName = candidateName;
        }
      } catch (Exception e) {
        // A failed lookup only logs a warning, and the code falls through to the default below.
        SystemUtils.warning(e, "!csSSBackupCollectionNotInstalled");
      }

    }

    // fall back to the default collection
    if (backupName == null)
    {
      backupName = idcName;
    }

    return backupName;
  }

  /**
   * Site info is reserved and released at once, so no reservation is held after this line.
   */
  public void generateBackupArchiveParams() throws ServiceException {
    releaseSiteInfo(reserveSiteInfo(false), false);

    // The resource include is expected to set aArchiveName; getRequiredLocal then requires that it
    // did, and the description is handled the same way.
    SSCommon.getResourceInclude("ss_backup_archive_name", m_service);
    SSCommon.getRequiredLocal(m_binder, "aArchiveName");

    SSCommon.getResourceInclude("ss_backup_archive_description", m_service);
    SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");
  }

  public void ssCheckArchiverActive()
    throws ServiceException
  {
    // Runs before any archive work, so a request fails early while another archiver run is in
    // progress.
    if (ArchiverMonitor.isActive()) {
      throw new ServiceException("!csArchiverAlreadyActive");
    }
  }

  /**
   * Resolves the archive directory from IDC_Name and aArchiveName, collects every file under it,
   * rejects an empty set or one over the zip entry limit, writes a temporary zip, checks its entry
   * count, and returns the zip as a download.
   */
  public void createBackupArchiveZip()
    throws ServiceException, DataException, IOException
  {
    String idcName = SSCommon.getRequiredLocal(m_binder, "IDC_Name");
    String archiveName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");

    CollectionData data = ArchiveUtils.getCollection(idcName);
    String archiveDir = getSafeBackupArchiveDir(data, archiveName);

    String tempDir = m_binder.getTemporaryDirectory();
    tempDir = FileUtils.directorySlashes(tempDir);
    // The file counter gives the temp zip a unique name, and registering it as a temp file ties it
    // to this request's binder.
    String zipPath = DataBinder.getNextFileCounter() + ".zip";
    zipPath = tempDir + zipPath;  // at this point, zipPath is the full path to the .zip temp file
    m_binder.addTempFile(zipPath);

    archiveDir = FileUtils.directorySlashes(archiveDir);
    if (FileUtils.checkFile(archiveDir, false, false) < 0)
    {
      throw new ServiceException("!csSSArchiveDirDoesNotExist");
    }

    // With an empty prefix, entry names are relative to the archive directory, so its own name is
    // not part of the zip paths.
    String zipPrefix = "";
    DataResultSet drset = new DataResultSet(ZipFunctions.ZIP_FILE_COLUMNS);
    appendToZipFileSet(archiveDir, zipPrefix, drset);
    // A tree with only empty directories also yields zero rows, because directories get no row of
    // their own.
    if (drset.getNumRows() == 0)
    {
      String msg = LocaleUtils.encodeMessage("csSSBackupArchiveEmpty", null);
      throw new ServiceException(msg);
    }

    if (drset.getNumRows() > MAX_ZIP_FILES)
    {
      String msg = LocaleUtils.encodeMessage("csSSBackupArchiveTooBig", null);
      throw new ServiceException(msg);
    }
    ZipFunctions.createZipFile(zipPath, drset);

    // Zip creation runs before verification, so the verify step sees the file that was just
    // written.
    verifyZipFile(zipPath, drset);

    // ssDownloadName comes from generateDefinitionArchiveParams for definition bundles; otherwise
    // the file is named after the archive, for example mysite.zip.
    String downloadName = m_binder.getLocal("ssDownloadName");
    if ((downloadName == null) || (downloadName.length() == 0))
    {
      downloadName = archiveName + ".zip";
    }

    // A FileService is told to send the file directly; any other service gets the same settings
    // through its download stream wrapper.
    if ((m_service instanceof FileService)) {
      ((FileService)m_service).setSendFile(true);
      ((FileService)m_service).setFile(zipPath);

      ((FileService)m_service).setDownloadName(downloadName);
      ((FileService)m_service).setDownloadFormat("application/zip");
    }
    else {
      m_service.setDisableSendFile(false);
      m_service.setFile(zipPath);
      // When no stream wrapper is returned, only the file and the send flag are set.
      DataStreamWrapper streamWrapper = m_service.getDownloadStream(false);
      if (streamWrapper != null) {
        streamWrapper.m_useStream = true;
        streamWrapper.m_clientFileName = downloadName;
        streamWrapper.m_dataType = "application/zip";
      }
    }
  }

  /**
   * Walks dir depth-first and adds one row per regular file: column 0 holds the zip entry name and
   * column 1 the path on disk.
   */
  public void appendToZipFileSet(String dir, String prefix, DataResultSet fileSet)
    throws ServiceException
  {
    dir = FileUtils.directorySlashes(dir);
    prefix = FileUtils.directorySlashes(prefix);

    String[] fileNames = FileUtils.getMatchingFileNames(dir, "*");
    for (int i = 0; (fileNames != null) && (i < fileNames.length); i++)
    {
      String fileName = fileNames[i];
      String filePath = dir + fileName;
      String entryName = prefix + fileName;

      File file = new File(filePath);
      // A subdirectory recurses with its name added to the prefix, so a/b/c.txt under the root
      // becomes entry a/b/c.txt.
      if (file.isDirectory()) {
        appendToZipFileSet(filePath, entryName, fileSet);
      }
      else {
        Vector row = fileSet.createEmptyRow();
        row.setElementAt(entryName, 0);
        row.setElementAt(filePath, 1);
        fileSet.addRow(row);

        // The limit is checked after each added row, so a very large tree stops as soon as row
        // 65536 is added instead of being scanned to the end.
        if (fileSet.getNumRows() > MAX_ZIP_FILES)
        {
          String msg = LocaleUtils.encodeMessage("csSSBackupArchiveTooBig", null);
          throw new ServiceException(msg);
        }
      }
    }
  }

  /**
   * Reads the written zip back and fails only when it holds fewer entries than rows were
   * requested; extra entries pass.
   */
  public static void verifyZipFile(String zipPath, DataResultSet fileSet) throws ServiceException, IOException
  {
    if (ZipFunctions.readZipFile(zipPath).size() < fileSet.getNumRows())
    {
      throw new ServiceException("!csSSBackupArchiveCountTooSmall");
    }
  }

  /**
   * A missing collection, or one without a location, fails here before any path is built.
   */
  public static String getSafeBackupArchiveDir(CollectionData collection, String archiveName) throws ServiceException
  {
    if ((collection == null) || (collection.m_location == null) || (collection.m_location.length() == 0))
    {
      throw new ServiceException("!csSSCollectionDirectoryMissing");
    }
    return getSafeBackupArchiveDir(collection.m_location, archiveName);
  }

  public static String getSafeBackupArchiveDir(String collectionDir, String archiveName)
    throws ServiceException
  {
    // The lowercased name is the directory name, so MySite and mysite resolve to the same archive
    // directory.
    String safeName = getSafeBackupArchiveName(archiveName).toLowerCase();
    try
    {
      String dir = FileUtils.directorySlashes(collectionDir);
      // Canonical paths resolve dot segments and links before the containment check, so a name
      // cannot reach outside the collection that way.
      File baseDir = new File(dir).getCanonicalFile();
      File archiveDir = new File(baseDir, safeName).getCanonicalFile();
      // the archive directory must lie strictly inside the collection directory
      if ((archiveDir.equals(baseDir)) || (!isSameOrChildPath(baseDir, archiveDir)))
      {
        throw new ServiceException(null, "syPathInvalid", new Object[] { archiveName });
      }

      return FileUtils.fileSlashes(archiveDir.getPath());
    }
    catch (IOException e) {
      String msg = LocaleUtils.encodeMessage("syPathInvalid", null, archiveName);
      throw new ServiceException(msg, e);
    }
  }

  /**
   * Returns the name unchanged when it passes; null or empty fails at once.
   */
  public static String getSafeBackupArchiveName(String archiveName)
    throws ServiceException
  {
    if ((archiveName == null) || (archiveName.length() == 0))
    {
      throw new ServiceException(null, "syPathInvalid", new Object[] { archiveName });
    }

    // The first check runs on the raw text; the second runs only when a percent sign is present.
    validateBackupArchiveNameChars(archiveName, archiveName);
    // also validate the name with percent escapes decoded
    if (archiveName.indexOf(37) >= 0)
    {
      validateBackupArchiveNameChars(decodeValidPercentEscapesForValidation(archiveName), archiveName);
    }

    return archiveName;
  }

  /**
   * Rejects empty, dot and dot-dot names, absolute paths, and names with path separators, colons
   * or control characters; the error always quotes originalName, so the user sees what they typed,
   * not the decoded form.
   */
  protected static void validateBackupArchiveNameChars(String name, String originalName) throws ServiceException
  {
    if ((name == null) || (name.length() == 0) || (name.equals(".")) || (name.equals("..")) || (new File(name).isAbsolute()))
    {
      throw new ServiceException(null, "syPathInvalid", new Object[] { originalName });
    }

    int length = name.length();
    for (int idx = 0; idx < length; idx++)
    {
      char c = name.charAt(idx);
      // Anything below space, and also 127, counts as a control character.
      if ((c == '/') || (c == '\\') || (c == ':') || (c == 0) || (c < ' ') || (c == 127))
      {
        throw new ServiceException(null, "syPathInvalid", new Object[] { originalName });
      }
    }
  }

  /**
   * Decodes only well-formed %XX escapes; for example a%2Fb becomes a/b, which the caller then
   * rejects for its slash.
   */
  protected static String decodeValidPercentEscapesForValidation(String value)
  {
    StringBuffer buffer = null;
    int length = value.length();
    for (int idx = 0; idx < length; idx++) {
      char c = value.charAt(idx);
      // The escape is decoded only when two characters follow the percent sign and both give
      // non-negative hex values; otherwise the percent is kept as a literal character.
      if ((c == '%') && (idx + 2 < length))
      {
        int high = NumberUtils.getHexValue((byte)value.charAt(idx + 1));
        int low = NumberUtils.getHexValue((byte)value.charAt(idx + 2));
        if ((high >= 0) && (low >= 0))
        {
          // The buffer is created at the first decoded escape and starts with all text before it,
          // so a value with no valid escape is returned as the same string without copying.
          if (buffer == null) {
            buffer = new StringBuffer(value.substring(0, idx));
          }
          buffer.append((char)(high * 16 + low));
          idx += 2;
          continue;
        }
      }
      if (buffer != null) {
        buffer.append(c);
      }
    }
    return (buffer == null) ? value : buffer.toString();
  }

  /**
   * Adds a trailing slash to the parent before the prefix test so a sibling such as /data/collx is
   * not treated as inside /data/coll.
   */
  protected static boolean isSameOrChildPath(File parent, File child)
  {
    String parentPath = FileUtils.directorySlashes(parent.getPath());
    String childPath = FileUtils.fileSlashes(child.getPath());
    // The first clause matches the parent itself without its trailing slash, and the second
    // matches anything beneath it.
    return (childPath.equals(parentPath.substring(0, parentPath.length() - 1))) || (childPath.startsWith(parentPath));
  }

  /**
   * Reads the uploaded archive's archive.hda to name and describe the restored archive, then
   * extracts the whole upload into that archive directory under the collection.
   */
  public void installBackupArchive() throws ServiceException, DataException
  {
    String idcName = SSCommon.getRequiredLocal(m_binder, "IDC_Name");
    CollectionData collectionData = ArchiveUtils.getCollection(idcName);

    String collectionDir = collectionData.m_location;
    collectionDir = FileUtils.directorySlashes(collectionDir);

    if (FileUtils.checkFile(collectionDir, false, false) < 0)
    {
      throw new ServiceException("!csSSCollectionDirectoryMissing");
    }

    // ssResetArchive reads this local later, after the archive has been installed.
    m_binder.putLocal("ssCollectionDir", collectionDir);

    // archiveFile:path holds the local path of the uploaded file for this request.
    String archiveFilePath = SSCommon.getRequiredLocal(m_binder, "archiveFile:path");
    if ((archiveFilePath == null) || (archiveFilePath.length() == 0))
    {
      throw new ServiceException("!csSSBackupArchiveFileUnspecified");
    }

    try
    {
      // Any failure of the file check is rethrown as a file-not-found error with the original
      // cause attached.
      FileUtils.checkFile(archiveFilePath, true, false);
    }
    catch (Exception e)
    {
      throw new ServiceException("!csSSBackupArchiveFileNotFound", e);
    }

    String tempDir = m_binder.getTemporaryDirectory();
    tempDir = FileUtils.directorySlashes(tempDir);
    String hdaName = DataBinder.getNextFileCounter() + ".hda";
    String hdaPath = tempDir + hdaName;
    m_binder.addTempFile(hdaPath);

    try
    {
      // Only archive.hda is extracted first, to a unique temp file, so the naming data can be read
      // before anything is written into the collection.
      ZipFunctions.extractFileFromZip(archiveFilePath, "archive.hda", hdaPath);
    }
    catch (ServiceException e)
    {
      throw new ServiceException("!csSSFailedToReadArchiveBinder", e);
    }

    DataBinder binder = new DataBinder();
    // A false return and a failed extraction both end in the same failed-to-read error.
    if (!ResourceUtils.serializeDataBinder(tempDir, hdaName, binder, false, true))
    {
      throw new ServiceException("!csSSFailedToReadArchiveBinder");
    }

    // Exposes the uploaded archive's local values to the naming includes as the archiveData result
    // set.
    DataResultSet rset = SSCommon.makePropertiesResultSet(binder.getLocalData(), true);
    m_binder.addResultSet("archiveData", rset);

    SSCommon.getResourceInclude("ss_restore_archive_name", m_service);

    // Definition archives get ssDefinitionDocName from the first listed content id and then run a
    // second name include after the general one.
    String typ = binder.getLocal("ssArchiveType");
    if ((typ != null) && (typ.equals("definition")))
    {
      // Content ids are comma separated with ^ as the escape character, so only the first id is
      // used.
      Vector vect = StringUtils.parseArrayEx(binder.getLocal("ssContentIds"), ',', '^', true);
      String cid = null;
      if (vect.size() > 0) {
        cid = (String)vect.get(0);
      }
      if ((cid != null) && (cid.length() != 0))
      {
        m_binder.putLocal("ssDefinitionDocName", cid);
      }

      SSCommon.getResourceInclude("ss_restore_definition_archive_name", m_service);
    }

    String archiveName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");

    // The directory is validated before extraction, so a name produced by the includes cannot
    // point outside the collection.
    String archiveDir = getSafeBackupArchiveDir(collectionDir, archiveName);

    // Stored for ssResetArchive, which must open the same lowercase directory that the extraction
    // below fills.
    String archiveNameLower = getSafeBackupArchiveName(archiveName).toLowerCase();
    m_binder.putLocal("ssArchiveNameLower", archiveNameLower);

    SSCommon.getResourceInclude("ss_restore_archive_description", m_service);
    if ((typ != null) && (typ.equals("definition")))
    {
      SSCommon.getResourceInclude("ss_restore_definition_archive_description", m_service);
    }
    SSCommon.getRequiredLocal(m_binder, "aArchiveDescription");
    // Extraction is the last step, so every validation and naming failure above leaves the
    // collection untouched.
    ZipFunctions.extractZipFiles(archiveFilePath, archiveDir);
  }

  /**
   * Rewrites the restored archive's definition file with its automated export, importer, import
   * user and transfer fields set to empty strings.
   */
  public void ssResetArchive() throws ServiceException
  {
    String collectionDir = SSCommon.getRequiredLocal(m_binder, "ssCollectionDir");
    String archiveNameLower = SSCommon.getRequiredLocal(m_binder, "ssArchiveNameLower");

    String archiveDir = getSafeBackupArchiveDir(collectionDir, archiveNameLower);

    DataBinder archiveBinder = ArchiveUtils.readArchiveFile(collectionDir, archiveNameLower, false);

    String[] fields = { "aIsAutomatedExport", "aRegisteredImporter", "aImportLogonUser", "aIsAutomatedTransfer" };

    for (String element : fields) {
      archiveBinder.putLocal(element, "");
    }
    // The whole binder is written back, so all other settings read from the file are kept.
    ArchiveUtils.writeArchiveFile(archiveDir, archiveBinder, true);
  }

  /**
   * Loads SSConfigInfo.hda from the archive directory and, by default, copies each of its result
   * sets into the request binder under the same name.
   */
  public void mergeConfigInfoResultSets() throws ServiceException, DataException {
    String idcName = SSCommon.getRequiredLocal(m_binder, "IDC_Name");

    String archiveName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");

    CollectionData collectionData = ArchiveUtils.getCollection(idcName);
    String archiveDir = getSafeBackupArchiveDir(collectionData, archiveName);

    DataBinder binder = new DataBinder();
    try {
      // ssHasConfigInfo is set only when the file was read; a read error is printed and the method
      // goes on with an empty binder.
      if (ResourceUtils.serializeDataBinder(archiveDir, "SSConfigInfo.hda", binder, false, false))
        m_binder.putLocal("ssHasConfigInfo", "1");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // An optional first action parameter turns the merge off; when the parameter is absent or
    // unreadable, merging stays on.
    boolean mergeResultSets = true;
    if (m_currentAction.getNumParams() > 0)
    {
      String param = m_currentAction.getParamAt(0);
      mergeResultSets = StringUtils.convertToBool(param, true);
    }

    if (mergeResultSets) {
      Enumeration names = binder.getResultSetList();
      while (names.hasMoreElements())
      {
        String name = (String)names.nextElement();
        ResultSet rset = binder.getResultSet(name);
        if (rset != null)
          m_binder.addResultSet(name, rset);
      }
    }
  }

  /**
   * Export counts as finished only once the archive records a last-export value.
   */
  public void checkExportFinished()
    throws ServiceException, DataException
  {
    if (!isArchiverFinished(false))
      throw new ServiceException("!csSSExportNotFinished");
  }

  /**
   * Reports finished when aLastImport, or aLastExport for exports, holds a non-empty value in the
   * archive file of the IDC_Name collection.
   */
  public boolean isArchiverFinished(boolean isImport)
    throws ServiceException, DataException
  {
    boolean finished = true;

    String idcName = SSCommon.getRequiredLocal(m_binder, "IDC_Name");

    String archiveName = SSCommon.getRequiredLocal(m_binder, "aArchiveName");

    CollectionData collectionData = ArchiveUtils.getCollection(idcName);
    // validates the archive name and collection location
    getSafeBackupArchiveDir(collectionData, archiveName);
    DataBinder archiveBinder = ArchiveUtils.readArchiveFileForCollection(idcName, archiveName, true);

    String lastValue = archiveBinder.getLocal(isImport ? "aLastImport" : "aLastExport");
    if ((lastValue == null) || (lastValue.length() == 0))
    {
      finished = false;
    }

    return finished;
  }

  /**
   * Names a definition bundle with the current time, prefixing it with the first content id when
   * one is given, and sets the download name for createBackupArchiveZip.
   */
  public void generateDefinitionArchiveParams() throws ServiceException, DataException
  {
    // Without content ids the name is Def followed by the millisecond time; with ids such as
    // home,about it becomes home_bundle_ followed by the time.
    String archiveName = "Def" + System.currentTimeMillis();
    String contentIds = m_binder.getLocal("ssContentIds");
    if ((contentIds != null) && (contentIds.length() != 0))
    {
      Vector ids = StringUtils.parseArrayEx(contentIds, ',', '^', true);
      if ((ids != null) && (ids.size() != 0))
      {
        String firstId = (String)ids.get(0);
        if ((firstId != null) && (firstId.length() != 0))
        {
          archiveName = firstId + "_bundle_" + System.currentTimeMillis();
          m_binder.putLocal("ssDownloadName", firstId + ".zip");
        }
      }

    }

    m_binder.putLocal("aArchiveName", archiveName);
    m_binder.putLocal("aArchiveDescription", "Definition Archive " + System.currentTimeMillis());

    // The include builds the export query; the plugin filter then runs after every local above is
    // set.
    SSCommon.getResourceInclude("ss_definition_archive_export_query", m_service);

    PluginFilters.filter("SSGenerateDefinitionArchiveParams", m_service.getWorkspace(), m_binder, m_service);
  }

  /**
   * Polls isArchiverFinished until it reports done or the timeout passes, and returns normally in
   * both cases.
   */
  public void ssWaitForArchiveCompletion()
    throws ServiceException, DataException
  {
    long timeout = SharedObjects.getEnvironmentInt("SSDefinitionArchiveTimeout", 600);

    // The settings are in seconds; the defaults of 600 and 5 give a 600000 ms limit, polled every
    // 5000 ms, so at most about 120 checks.
    timeout *= 1000L;
    long interval = SharedObjects.getEnvironmentInt("SSDefinitionArchiveInterval", 5);

    interval *= 1000L;
    boolean isImport = false;
    // A true first action parameter makes the wait track the last import instead of the last
    // export.
    if (m_currentAction.getNumParams() > 0)
    {
      String param = m_currentAction.getParamAt(0);
      isImport = StringUtils.convertToBool(param, false);
    }
    try
    {
      long startTime = System.currentTimeMillis();
      while (System.currentTimeMillis() - startTime < timeout) {
        if (isArchiverFinished(isImport))
          break;
        Thread.sleep(interval);
      }
    }
    catch (Exception e)
    {
      // Any exception, including an interrupted sleep, is logged and ends the wait without being
      // rethrown.
      SystemUtils.dumpException(null, e);
    }
  }

  /**
   * Runs the service named by the first action parameter on a copy of the request locals; with no
   * parameter, nothing runs.
   */
  public void ssExecuteService() throws ServiceException, DataException {
    Workspace workspace = m_service.getWorkspace();
    DataBinder binder = new DataBinder();
    // Cloning the locals means the nested service cannot change this request's own local values.
    Properties props = (Properties)m_binder.getLocalData().clone();
    binder.setLocalData(props);

    if (m_currentAction.getNumParams() > 0)
    {
      binder.putLocal("IdcService", m_currentAction.getParamAt(0));

      // The environment object held before the user name is set is restored in the finally block,
      // even when the nested service throws.
      props = binder.getEnvironment();
      try {
        UserData userData = m_service.getUserData();

        if ((userData != null) && (userData.m_name != null) && (userData.m_name.length() != 0))
        {
          String userName = userData.m_name;
          if ((userName != null) && (userName.length() != 0))
          {
            // Passes the current user's name to the nested service as HTTP_INTERNETUSER only when
            // it is non-empty.
            binder.setEnvironmentValue("HTTP_INTERNETUSER", userName);
          }
        }

        SSCommon.executeService(binder, workspace, m_service.getUserData(), m_service.getCachedObject("UserLocale"), true);
      }
      finally
      {
        binder.setEnvironment(props);
      }
    }
  }
}
