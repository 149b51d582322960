/*
 * Keeps the in-memory site cache in step with project XML files in a temporary projects directory,
 * and checks changed projects back into the repository. Monitor entry points compare file
 * timestamps with cached ones to reload stale projects or load new ones. Auto-checkin first copies
 * pending projects to a private directory while holding the projects-directory reservation. It
 * then checks each copy in as sysadmin through CHECKIN_ARCHIVE, and deletes a project's change
 * marker only when its XML checksum has not moved since the copy. Stopped-site handling unloads
 * listed sites and reloads cached ones no longer listed. Shared state is the static site maps and
 * the projects directory, each held by reserve/release pairs released in finally blocks, while the
 * static sync object serializes auto-checkins.
 */
package jalvivex;

import zendatra.common.DateUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SSHierarchyServiceHandler extends ServiceHandler
{
  /**
   * Read once when the class loads; when true, commitSiteChanges skips the write-permission check
   * on the project root node before checking in.
   */
  public static final boolean m_bUseLegacyCommitSiteSecurity = SharedObjects.getEnvValueAsBoolean("SSUseLegacyCommitSiteSecurity", false);

  /**
   * Cached details of a stopped site; handleStoppedProjectsChange reads m_dDocName from these to
   * reload the project once its site leaves the stopped list.
   */
  public static class StoppedSiteInfo
  {
    String m_siteId = null;
    String m_siteLabel = null;
    String m_dDocName = null;
    String m_stoppedErrorPageDocName = null;
  }

  /**
   * Per-project state for one auto-checkin run: paths and checksum are filled by
   * copyProjectFilesToTempCheckinDir, m_bCheckinOK by checkinProjectFiles, and
   * removeInitialChangeFiles reads both.
   */
  public static class ProjectCheckinInfo
  {
    public String m_projectDocName;
    public String m_oodFilePath;
    public String m_projectFilePath;
    public String m_tempProjectPath;
    /**
     * Checksum of the project XML taken just before copying; recomputed after checkin to tell
     * whether the file was rewritten meanwhile.
     */
    public long m_lProjectCurrentChecksum = 0;
    public boolean m_bCheckinOK = false;
  }

  /**
   * Static, so synchronizing on it serializes auto-checkins across all handler instances rather
   * than within one request.
   */
  static Object m_oProjectCheckinSync;
  /**
   * Shared caches keyed by site id; code here reaches them only between reserveSiteInfoMap and
   * releaseSiteInfoMap calls.
   */
  static Hashtable m_htSiteIdToSiteInfo;
  static Hashtable m_htStoppedSiteIdToStoppedSiteInfo;

  /**
   * Checks project files (*.xml) for modified timestamps.  These modified timestamps
   * are compared to the timestamps found upon loading the project.
   * When bLoadProjects is false, stale loaded projects are reloaded and true is
   * returned as soon as a project is found that still needs loading (or a reload fails).
   * When bLoadProjects is true, changed projects are loaded from checkin.
   * Checkin of modifications does not occur in this method.
   */
  public boolean handleProjectReloadMonitorChangeEx(boolean bLoadProjects)
    throws ServiceException
  {
    // Reserve the site info map in case info is modified for any of the site infos.
    reserveSiteInfoMap(false);
    // The matching release sits in the outer finally, so the map is released even when a failed
    // reload returns early.
    try
    {
      String nativePath = getTempProjectsPath();

      // Reserve project directory and check to see if they are fresher than what is loaded into memory
      // Then process them if fresher
      reserveProjectsDirectory();
      try
      {
        // Only project XML files are scanned; the loop test tolerates a null listing.
        String oodFiles[] = FileUtils.getMatchingFileNames(nativePath, "*.xml");

        for (int i = 0; oodFiles != null && i < oodFiles.length; i++)
        {
          // The returned name is used as the project docName both for the cache lookup and for
          // building the project file path.
          String projectDocName = SSCommon.getBaseFileName(oodFiles[i]);
          String projectFilePath = getTempProjectFilePath(projectDocName);
          boolean bNeedsLoad = false;

          // See if we're in our table
          SiteInfo siteInfo = getSiteInfoForDocName(projectDocName);
          if (null != siteInfo)
          {
            // Get the timestamp on the file
            File f = new File(projectFilePath);
            // File.lastModified returns 0 for a missing file, so a vanished file also counts as
            // changed unless the cached time is 0 too.
            long lLastWriteTime = f.lastModified();

            SystemUtils.trace("jalvivex-timestamps", "Comparing " + projectFilePath + " Timestamps: " + siteInfo.m_lastWriteTime + " to " + lLastWriteTime);

            // Compare timestamps.
            if (lLastWriteTime != siteInfo.m_lastWriteTime)
            {
              // With bLoadProjects false the cached project is reloaded in place; with true the
              // change is only flagged so loadProject runs below.
              if (!bLoadProjects)
              {
                try
                {
                  SystemUtils.trace("jalvivex-projects", "Reloading stale project: " + siteInfo.m_dDocName + " (" + siteInfo.m_siteId + ")");

                  // Reload project
                  reloadStaleProject(siteInfo);
                }
                catch (Exception e)
                {
                  SystemUtils.dumpException(null, e);
                  // A reload failure ends the scan and reports true, the same answer as finding a
                  // project that needs loading.
                  return true;
                }
              }
              else
              {
                bNeedsLoad = true;
              }
            }
          }
          // We are not in loaded set
          else
          {
            // See if it is in the system
            try
            {
              // An uncached project file is loaded only when the repository has a latest dID for
              // its docName; a DataException counts as not checked in.
              String dID = SSCommon.getLatestDocumentID(m_service.getWorkspace(), projectDocName);

              if (null != dID)
              {
                bNeedsLoad = true;
              }
            }
            catch (DataException e)
            {
              // Ignore - it is not added
            }
          }


          if (bNeedsLoad)
          {
            // In monitor mode the first project needing a load stops the scan with true, leaving
            // the load itself to a call with bLoadProjects true.
            if (!bLoadProjects)
            {
              return true;
            }
            try
            {
              loadProject(projectDocName);
            }
            catch (Exception e)
            {
              // Load failures are only printed so the remaining project files are still processed.
              System.out.println("Unable to reload project: " + projectDocName + ".  " + e.getMessage());
            }
          }
        }
      }
      catch (Exception e)
      {
        // Errors from the scan are printed and swallowed, and the method then returns false as if
        // nothing were pending.
        e.printStackTrace();  // We want to continue.
      }
      finally
      {
        releaseProjectsDirectory();
      }
    }
    finally
    {
      releaseSiteInfoMap(false);  // End of site info modification by reloading a stale project
    }
    return false;
  }

  /**
   * Monitor handler
   */
  public void handleAutoCheckinMonitorChange(String nativePath, boolean bFile, long lTimestamp, long lSize) throws ServiceException
  {
    // The monitor's path, size and timestamp are ignored; a null docName makes every pending
    // project a candidate.
    handleAutoCheckinForProjects(null);
  }

  /**
   * The projectDocName parameter is the docName of one of the .ood files
   * that exists in the proper place with a linked site.  If null is passed
   * or an empty string is passed, then all auto project files are autochecked
   * in.
   */
  public void handleAutoCheckinForProjects(String projectDocName) throws ServiceException
  {
    // Stays null if copying fails; each later step treats null as an empty list.
    Vector checkinInfos = null;

    try
    {
      // Code execution will not pass until the lock is obtained

      // Obtain the project checkin sync
      synchronized (m_oProjectCheckinSync)
      {
        // Reserve the project directory and copy projects files to temp autocheckin dir
        reserveProjectsDirectory();
        // The directory is held only while copying; checkin below works on the copies with the
        // reservation released, so other users of the directory are not blocked during checkin.
        try
        {
          checkinInfos = copyProjectFilesToTempCheckinDir(projectDocName);
        }
        catch (Exception e)
        {
          // A copy failure is logged and the run continues with a null list, so nothing is checked
          // in or removed.
          SystemUtils.dumpException(null, e);
        }
        finally
        {
          releaseProjectsDirectory();
        }

        // Checkin project files from the temp project dir
        checkinProjectFiles(checkinInfos);

        // Reserve the project directory and remove the change files and cleanup any old temp files
        reserveProjectsDirectory();
        // A second reservation covers marker removal and stale-file cleanup, both of which assert
        // this lock.
        try
        {
          try
          {
            removeInitialChangeFiles(checkinInfos);
            cleanupTempProjectsDir();
          }
          finally
          {
            // Present only when copyProjectFilesToTempCheckinDir claimed the busy file; deleting
            // it lets the next run proceed without waiting out the timeout.
            String autoCheckinBusyFile = m_binder.getLocal("SS_autoCheckinBusyFile");
            if (null != autoCheckinBusyFile)
            {
              assertLock("projectsDirReserve");
              FileUtils.deleteFile(autoCheckinBusyFile);
            }
          }
        }
        catch(Exception e)
        {
          SystemUtils.dumpException(null, e);
        }
        finally
        {
          releaseProjectsDirectory();
        }
      }  // end of project auto checkin sync
    }
    finally
    {
      // Runs even if the synchronized block throws, so these binder locals never carry over into a
      // later call on the same binder.
      m_binder.removeLocal("SS_autoCheckinBusyFile");

      // Cleanup the temp autocheckin dir
      String tempProjectCheckinDir = m_binder.getLocal("SS_tempProjectCheckinDir");
      m_binder.removeLocal("SS_tempProjectCheckinDir");
      if (null != tempProjectCheckinDir)
      {
        try
        {
          File f = new File(tempProjectCheckinDir);
          FileUtils.deleteDirectory(f, true);
        }
        catch(Exception e)
        {
          SystemUtils.dumpException(null, e);
        }
      }
    }
  }

  /**
   * Copies project files from projects directory into a temporary directory
   * The return value is a vector of project info objects which include the
   * temp directory path where the project was copied, the .ood path, and
   * the project file path.  It also includes whether or not the project checked in
   * successfully.
   *
   * On entry, the lock 'projectsDirReserve' should be owned
   *
   * @param projectDocName  If null or an empty string, then all of the .ood files
   *                        in the projects directory are used.  Otherwise, only
   *                        the project which is named is used.
   */
  public Vector copyProjectFilesToTempCheckinDir(String projectDocName) throws ServiceException
  {
    // Throws unless the caller already holds the projects directory reservation.
    assertLock("projectsDirReserve");

    Vector checkinInfos = null;

    String nativePath = getTempProjectsPath();
    // Example: docName proj1 gives the pattern proj1.ood, while null or empty gives *.ood and
    // matches every pending project.
    String searchPrefix = "*";
    if (null != projectDocName && projectDocName.length() > 0)
    {
      searchPrefix = projectDocName;
    }

    // Get the .ood file names
    String oodFiles[] = FileUtils.getMatchingFileNames(nativePath, searchPrefix + ".ood");

    // If there are files to checkin, proceed with checking
    if (null != oodFiles && oodFiles.length > 0)
    {
      // Once any .ood file exists the result is non-null, even if the busy check below then skips
      // copying and leaves it empty.
      checkinInfos = new Vector();

      // Check for busy flag
      String busyFilePath = null;
      long lBusyTimeStamp = -1;
      boolean bBusy = false;
      boolean bCheckBusyFile = SharedObjects.getEnvValueAsBoolean("SSUseBusyFileCheck", true);
      if (bCheckBusyFile)
      {
        busyFilePath = getAutoCheckinBusyFilePath();
        File f = new File(busyFilePath);
        // lastModified is 0 when the busy file does not exist, which the test below treats as
        // free.
        lBusyTimeStamp = f.lastModified();
        f = null;
      }
      long lNow = System.currentTimeMillis();
      // The setting is in seconds; the default 30 gives 30000 ms.
      long lBusyTimeout = SharedObjects.getEnvironmentInt("SSAutoCheckinBusyTimeout", 30) * 1000;

      // True when copying may proceed. Example: busy file touched 10 s ago with a 30000 ms timeout
      // gives 10000 > 30000 false and a positive stamp, so nothing is copied; touched 40 s ago, or
      // absent (0), copying proceeds.
      bBusy = ((lNow - lBusyTimeStamp > lBusyTimeout) || lBusyTimeStamp <= 0);

      // Check not busy
      if (bBusy)
      {
        // If we have a busy file, touch it
        if (null != busyFilePath)
        {
          // Touching claims the file for this run, so another run within the timeout sees a fresh
          // stamp and skips; the stored path tells the caller to delete it afterwards.
          SSCommon.timestampTouch(busyFilePath, true);
          m_binder.putLocal("SS_autoCheckinBusyFile", busyFilePath);
        }

        // Temp dir named by the next file counter
        String cachePath = FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
        cachePath = FileUtils.directorySlashes(cachePath + DataBinder.getNextFileCounter());

        // Create the cache path
        FileUtils.checkOrCreateDirectory(cachePath, 3);
        m_binder.putLocal("SS_tempProjectCheckinDir", cachePath);

        // Iterate through file names, putting the ood file path, the temp project path, and the
        // project file path into each instance of ProjectCheckinInfo
        for (int i = 0; i < oodFiles.length; i++)
        {
          String oodFile = oodFiles[i];
          ProjectCheckinInfo checkinInfo = new ProjectCheckinInfo();
          checkinInfo.m_oodFilePath = nativePath + oodFile;
          String fileDocName = SSCommon.getBaseFileName(oodFile);
          String projectFilePath = getTempProjectFilePath(fileDocName);
          checkinInfo.m_projectDocName = fileDocName;
          checkinInfo.m_projectFilePath = projectFilePath;

          try
          {
            // Compute initial xml file checksum
            checkinInfo.m_lProjectCurrentChecksum = SSCommon.computeFileChecksum(checkinInfo.m_projectFilePath);

            // Copy to cache
            String localizedTempProjectPath = cachePath + fileDocName + ".xml";
            FileUtils.copyFile(new File(projectFilePath), new File(localizedTempProjectPath), true);

            checkinInfo.m_tempProjectPath = localizedTempProjectPath;

            // Only successfully copied projects are added; a failed one is logged and keeps its
            // change file for a later run.
            checkinInfos.add(checkinInfo);
          }
          catch(Exception e)
          {
            SystemUtils.errorEx(e, LocaleUtils.encodeMessage("csSSAutoCheckinFailed", null, fileDocName), "Site Studio");
          }
        }
      }
    }

    return checkinInfos;
  }

  /** Checks-in the project files that have been copied to the temporary cache directory.
   */
  public void checkinProjectFiles(Vector checkinInfos) throws ServiceException
  {
    try
    {
      // A null vector is treated as empty.
      for (int i = 0; null != checkinInfos && i < checkinInfos.size(); i++)
      {
        ProjectCheckinInfo checkinInfo = (ProjectCheckinInfo)checkinInfos.elementAt(i);
        // A false return leaves m_bCheckinOK false; a DataException stops the remaining projects
        // and is rethrown as a ServiceException.
        if (checkinProjectFile(checkinInfo.m_projectDocName, checkinInfo.m_tempProjectPath))
        {
          // Checkin is OK.  Indicate this by setting the m_bCheckinOK to true
          checkinInfo.m_bCheckinOK = true;
        }
      }
    }
    catch (DataException e)
    {
      throw new ServiceException(e);
    }
  }

  /** Checks-in a particular project document to CHECKIN_ARCHIVE using
   *  the supplied absolute path to the source project file.
   */
  public boolean checkinProjectFile(String projectDocName, String absoluteProjectPath)
    throws ServiceException, DataException
  {
    // Stays false only when a latest row exists but its dID is empty; a missing row throws
    // instead.
    boolean bCheckinOK = false;

    Workspace ws = m_service.getWorkspace();

   // Retrieve latest version of the project document
    DataBinder projectBinder = new DataBinder();
    projectBinder.putLocal("dDocName", projectDocName);

    ResultSet rsLatestID = ws.createResultSet("QlatestIDByName", projectBinder);
    if (null != rsLatestID && rsLatestID.first() && rsLatestID.isRowPresent())
    {
      String id = rsLatestID.getStringValue(ResultSetUtils.getIndexMustExist(rsLatestID, "dID"));
      if (null == id || 0 == id.length())
      {
        SystemUtils.trace("jalvivex-projects", LocaleUtils.encodeMessage("csSSAutoCheckinUnableToObtainDocInfo", null, projectDocName));
      }
      else
      {
        // Obtain doc info
        DataBinder binder = new DataBinder();
        binder.putLocal("dID", id);
        ResultSet rsDocInfo = ws.createResultSet("QdocInfo", binder);
        // Dates from this result set come out in ODBC format, matching the format written for
        // dInDate below.
        rsDocInfo.setDateFormat(LocaleUtils.m_odbcDateFormat);

        // Copy to data result set
        DataResultSet drsDocInfo = new DataResultSet();
        drsDocInfo.copy(rsDocInfo);

        DataBinder checkinBinder = new DataBinder();
        // Metadata of the latest revision seeds the checkin binder, so the new revision keeps the
        // document's existing fields.
        SSCommon.mapResultSet(drsDocInfo, checkinBinder, true);

        // Remove the revision label if the option is set to not over-write the input file
        if (!SharedObjects.getEnvValueAsBoolean("SSOverwriteProjectsUponCheckin", false))
        {
          // By default the label is dropped; with SSOverwriteProjectsUponCheckin set, the current
          // label is passed through with Action update.
          checkinBinder.removeLocal("dRevLabel");
        }
        else
        {
          String revLabel = ResultSetUtils.getValue(drsDocInfo, "dRevLabel");
          if (null != revLabel)
          {
            checkinBinder.putLocal("dRevLabel", revLabel);
          }
        }

        checkinBinder.putLocal("IdcService", "CHECKIN_ARCHIVE");
        checkinBinder.putLocal("Action", "update");
        checkinBinder.putLocal("ssIsAutoCheckin", "1");

        // The checkin reads the temporary copy rather than the live project file, with doFileCopy
        // set to 0 below.
        checkinBinder.putLocal("primaryFile:path", absoluteProjectPath);

        // Example: previous dInDate 12:00:00.500 and now 12:00:01.000; 12:00:01.500 >= now, so
        // 12:00:01.500 is used, keeping the new date at least one second after the last revision.
        Date dInDate = ResultSetUtils.getDateValue(drsDocInfo, "dInDate");
        Date currDate = DateUtils.getDateXDaysAgo(0);
        if (dInDate != null &&
            dInDate.getTime()+1000 >= currDate.getTime())
        {
          currDate = new Date(dInDate.getTime() + 1000);
        }
        checkinBinder.putLocal("dInDate", LocaleUtils.formatODBC(currDate));
        checkinBinder.putLocal("doFileCopy", "0");

        String outDate = ResultSetUtils.getValue(drsDocInfo, "dOutDate");
        if (null != outDate && 0 != outDate.length())
        {
          checkinBinder.putLocal("dOutDate", outDate);
        }

        // Fallback order for the primary file name: the mapped metadata value, then dOriginalName,
        // then docName plus the copy's extension, e.g. proj1 and proj1.xml give proj1.xml.
        String primaryFile = checkinBinder.getLocal("primaryFile");
        if (null == primaryFile || primaryFile.trim().length() == 0)
        {
          String origName = ResultSetUtils.getValue(drsDocInfo, "dOriginalName");
          if (null != origName && origName.length() != 0)
          {
            checkinBinder.putLocal("primaryFile", origName);
          }
          else
          {
            String fileExtension = FileUtils.getExtension(absoluteProjectPath);
            checkinBinder.putLocal("primaryFile", projectDocName + "." + fileExtension);
          }
        }

        // Runs as sysadmin so the checkin does not depend on the requesting user's rights.
        executeServiceAsSysadmin(checkinBinder);

        checkinBinder.getLocal("StatusMessage");

        checkinBinder.getLocal("StatusCode");

        // Publishes the checkin's results to the request binder; keys absent from the checkin
        // binder leave m_binder unchanged.
        copyBinderValues(checkinBinder, m_binder,
                         new String[] { "dDocName", "dID", "dRevLabel", "StatusCode", "StatusMessage" });

        bCheckinOK = true;
      }
    }
    else
    {
      String msg = LocaleUtils.encodeMessage("csSSAutoCheckinUnableToObtainDocInfo", null, projectDocName);
      throw new ServiceException(msg);
    }

    return bCheckinOK;
  }

  /** Cleanup out of sync project change files.  Not to be executed unless
   *  a successful checkin has taken place.
   */
  public void removeInitialChangeFiles(Vector checkinInfos) throws ServiceException
  {
    // A null vector is treated as empty, and only entries with m_bCheckinOK set are touched.
    for (int i = 0; null != checkinInfos && i < checkinInfos.size(); i++)
    {
     // Verify that all is well
      ProjectCheckinInfo checkinInfo = (ProjectCheckinInfo)checkinInfos.elementAt(i);
      if (checkinInfo.m_bCheckinOK)
      {
        assertLock("projectsDirReserve");

        // Verify the checksums
        try
        {
          long lCurrentProjectChecksum = SSCommon.computeFileChecksum(checkinInfo.m_projectFilePath);
          // Equal checksums mean the XML is unchanged since the snapshot, so the change file goes;
          // otherwise it stays and the newer edits are checked in on a later run.
          if (lCurrentProjectChecksum == checkinInfo.m_lProjectCurrentChecksum)
          {
            FileUtils.deleteFile(checkinInfo.m_oodFilePath);
          }
        }
        catch (Exception e)
        {
          // A failure for one project is logged and the others continue.
          SystemUtils.dumpException(null, e);
        }
      }
    }
  }

  /** Cleans up the .xml files in the projects directory that
   *  are old and don't have an initial change file. */
  public void cleanupTempProjectsDir() throws ServiceException
  {
    assertLock("projectsDirReserve");

    // The setting is in seconds; the default 120 gives 120000 ms.
    long lLifetime = SharedObjects.getEnvironmentInt("SSTempProjectLifetime", 120) * 1000;

    String nativePath = getTempProjectsPath();

    String xmlFiles[] = FileUtils.getMatchingFileNames(nativePath, "*.xml");

    for (int i = 0; xmlFiles != null && i < xmlFiles.length; i++)
    {
      String xmlFile = xmlFiles[i];

      String projectDocName = SSCommon.getBaseFileName(xmlFile);
      String projectFilePath = getTempProjectFilePath(projectDocName);
      String projectInitialChangeTimestampFile = getTempProjectInitialChangeTimeFilePath(projectDocName);

      File fInitialChange = new File(projectInitialChangeTimestampFile);

      // XML files that still have an initial change file are kept regardless of age, since they
      // await checkin.
      if (!fInitialChange.exists())
      {
        File f = new File(projectFilePath);

        long lLastWriteTime = f.lastModified();

        // Example: with 120000 ms, a file last written 150 s ago gives 150000 > 120000 and is
        // deleted; one written 60 s ago stays.
        if (System.currentTimeMillis() - lLastWriteTime > lLifetime)
        {
          // Delete the file
          FileUtils.deleteFile(projectFilePath);
        }
      }
    }
  }

  /** Use stopped project information to eliminate projects from memory that have been stopped
   *  (SSStoppedSites table) */
  protected void handleStoppedProjectsChange() throws ServiceException
  {
    FieldInfo fiSiteId;
    DataResultSet srsOfSitesToStop = null;
    getTempProjectsPath();

    // Reserve the project directory while loading the stopped sites.
    reserveProjectsDirectory();
    try
    {
      // The directory is held only while reading the stopped list; unloading and reloading below
      // run without it.
      srsOfSitesToStop = loadStoppedSites();
    }
    finally
    {
      releaseProjectsDirectory();
    }

    // Now unload the stopped sites.
    try
    {
      fiSiteId = new FieldInfo();
      // If the result has no siteId column, nothing is unloaded or reloaded.
      if (null != srsOfSitesToStop && srsOfSitesToStop.getFieldInfo("siteId", fiSiteId))
      {
        srsOfSitesToStop.first();
        while (srsOfSitesToStop.isRowPresent())
        {
          String siteId = srsOfSitesToStop.getStringValue(fiSiteId.m_index);

          String projectDocName = null;
          // The site reservation is released before stopSiteEx runs; any exception for one site is
          // ignored so the remaining rows are still processed.
          try
          {
            // Unload project to be stopped
            SiteInfo si = reserveSiteInfo(siteId, false);
            boolean bShouldStopSite = false;
            try
            {
              bShouldStopSite = true;
              projectDocName = si.m_dDocName;
            }
            finally
            {
              releaseSiteInfo(si, false);
            }
            if (bShouldStopSite)
            {
              SystemUtils.trace("jalvivex-projects", "Unloading stopped project: " + projectDocName + " (" + siteId + ")");
              stopSiteEx(siteId, false);
            }
          }
          catch(Exception e)
          {
            // do nothing
          }

          // Advance to next stopped site
          srsOfSitesToStop.next();
        }

        // Reserve the site info map while reloading stopped projects
        reserveSiteInfoMap(true);
        // Second pass: each cached stopped site whose id is no longer listed, compared
        // case-insensitively, is reloaded from its project document.
        try
        {
          // Iterate our stopped site cache.  If not present in stopped site list,
          // then reload from the SS project document
          for (Enumeration keys = m_htStoppedSiteIdToStoppedSiteInfo.keys(); keys.hasMoreElements();)
          {
            String siteId = (String)keys.nextElement();
            StoppedSiteInfo ssi = (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get(siteId);
            boolean bPresent = false;
            // The list is rewound for every cached entry, so the work grows with cache size times
            // list size.
            srsOfSitesToStop.first();
            while (srsOfSitesToStop.isRowPresent())
            {
              if (0 == srsOfSitesToStop.getStringValue(fiSiteId.m_index).compareToIgnoreCase(siteId))
              {
                bPresent = true;
                break;
              }
              srsOfSitesToStop.next();
            }

            // An entry with no StoppedSiteInfo is skipped since there is no docName to load.
            if (!bPresent && null != ssi)
            {
              String projectDocName = ssi.m_dDocName;

              SystemUtils.trace("jalvivex-projects", "Reloading stopped project: " + projectDocName);
              loadProject(projectDocName);
            }
          }
        }
        finally
        {
          releaseSiteInfoMap(true);  // End of stop sites map modification by reloading projects
        }
      }
    }
    catch (Exception e)
    {
      // Any failure ends the rest of the processing and is only printed.
      e.printStackTrace();  // We want to continue.
    }
  }

  public void executeServiceAsSysadmin(DataBinder binder) throws ServiceException
  {
     // Runs the binder's service against this handler's workspace.
     executeServiceAsSysadmin(binder, m_workspace);
  }

  public static void executeServiceAsSysadmin(DataBinder binder, Workspace workspace) throws ServiceException
  {
    if (SharedObjects.getTable("Users") == null)
    {
      ServiceException usersTableException =
        new ServiceException("Users table is not available.  " +
                             "Cannot execute an authenticated service.");
      SystemUtils.dumpException(null, usersTableException);
    }
    // The service to run is named by the binder's IdcService, so callers must set it first.
    String origServiceName = binder.getLocal("IdcService");
    Properties oldEnv = binder.getEnvironment();
    // A clone of the shared environment is installed so setting HTTP_INTERNETUSER affects only
    // this call; finally restores the caller's environment even on failure.
    Properties newEnv = (Properties)SharedObjects.getEnvironment().clone();
    binder.setEnvironment(newEnv);
    try
    {
      binder.setEnvironmentValue("HTTP_INTERNETUSER", "sysadmin");

      // Create and init service
      ServiceData serviceData = ServiceManager.getFullService(origServiceName);
      // The service is built on the given binder, so its status and output values land in that
      // same binder.
      Service ns = ServiceManager.createService(serviceData.m_classID, workspace, null, binder, serviceData);
      ns.setSendFlags(true, true);
      ns.initDelegatedObjects();

      // Execute service
      ns.globalSecurityCheck();
      ns.preActions();
      ns.doActions();
      ns.postActions();

    }
    catch(Exception e)
    {
      // Every failure, including a ServiceException, is rethrown as a new ServiceException
      // carrying only the message.
      e.printStackTrace();
      throw new ServiceException(e.getMessage());
    }
    finally
    {
      binder.setEnvironment(oldEnv);
    }
  }

  /** Copy arbitrary local values from one binder to another */
  protected void copyBinderValues(DataBinder inBinder, DataBinder outBinder, String localVars[])
  {
    // Any null argument makes the call a no-op.
    if (null != inBinder && null != outBinder && null != localVars)
    {
      for (int i = 0; i < localVars.length; i++)
      {
        try
        {
          String lv = localVars[i];
          // Keys that raise DataException or hold null are skipped, so existing values in
          // outBinder are kept.
          String v = inBinder.get(lv);
          if (null != v)
          {
            outBinder.putLocal(lv, v);
          }
        }
        catch (DataException e)
        {
          // do nothing -- value is not set in binder
        }
      }
    }
  }

  /** Commit changes to the project of a site by checking it in.
   */
  public void commitSiteChanges() throws ServiceException
  {
    String siteId = m_binder.getLocal("siteId");
    commitSiteChanges(siteId);
  }

  public void commitSiteChanges(String siteId) throws ServiceException
  {
    String projectDocName = null;

    // Reserve site info for the site
    SiteInfo si = reserveSiteInfo(siteId, true);
    // The site info is held only to check permission and read the docName; the checkin runs after
    // release.
    try
    {
      // With the legacy flag set, no permission check is made here.
      if (!m_bUseLegacyCommitSiteSecurity)
      {
        // 2: write permission
        verifyNodeSecurity(getProjectRootNode(si), 2);
      }
      projectDocName = si.m_dDocName;
    }
    finally
    {
      releaseSiteInfo(si, true);
    }

    // Checkin takes the checkin sync and the directory reservation itself, after the site
    // reservation is already released.
    if (null != projectDocName)
    {
      // Check in the project of the site
      handleAutoCheckinForProjects(projectDocName);
    }
  }

  /** Commit site by doc name */
  protected void commitSiteChangesByDocName(String projectDocName) throws ServiceException
  {
    // An unknown docName is ignored silently.
    SiteInfo si = getSiteInfoForDocName(projectDocName);
    if (null != si)
    {
      String siteId = si.m_siteId;
      commitSiteChanges(siteId);
    }
  }

  /**
   * Fills a mapping of Site Studio revision class identifiers
   * to their document names.
   * @param map hashtable, filled with Site Studio rev class identifiers as
   * keys and their document names as values.
   * @throws ServiceException
   */
  protected static void populateRevClassIDToDocNameMap(Hashtable map)
    throws ServiceException
  {
    // Reserve the site info map.
    reserveSiteInfoMap(false);
    // Only entries with non-null rev class id and docName are added; a later site with the same
    // rev class id replaces an earlier one.
    try
    {
      // Get an enumeration of values in the SS site id to site info map.
      Enumeration siteInfoElements = m_htSiteIdToSiteInfo.elements();

      // Iterate over these values, adding entries to our return map.
      while (null != siteInfoElements && siteInfoElements.hasMoreElements())
      {
        // Get the next element from the enumeration collection.
        SiteInfo si = (SiteInfo) siteInfoElements.nextElement();
        if (si != null && si.m_dRevClassID != null && si.m_dDocName != null)
        {
          map.put(si.m_dRevClassID, si.m_dDocName);
        }
      }
    }
    catch(Exception e)
    {
      // Errors are printed and the map may be left partly filled.
      e.printStackTrace();  // We want to continue.
    }
    finally
    {
      releaseSiteInfoMap(false);  // End of read-only read of the site info map
    }
  }

  /** Retrieve meta information about a site after checking read access to it */
  public void getSiteMetaInfo() throws ServiceException
  {
    String siteId = m_binder.getLocal("siteId");

    SiteInfo si = reserveSiteInfo(siteId, false);
    try
    {
      // 1: read permission
      verifyNodeSecurity(getProjectRootNode(si), 1);

      // Only the project docName is returned, and only after the read check passes.
      String projectDocName = si.m_dDocName;

      // The project doc name
      m_binder.putLocal("dDocName", projectDocName);
    }
    finally
    {
      releaseSiteInfo(si, false);
    }
  }

  /** Get the list of all sites */
  public void getAllSites() throws ServiceException, DataException
  {
    boolean bFailOldClient = false;

    // The first action parameter, parsed as a boolean defaulting to false, lets a service
    // definition reject old clients outright.
    if (m_currentAction.getNumParams() > 0)
    {
      bFailOldClient = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
    }

    // If the parameter is set, fail this service.
    if (bFailOldClient)
    {
      String msg = LocaleUtils.encodeMessage("csSSFailedGetAllSitesOldClient", null);
      throw new ServiceException(msg);
    }

    // Default the sites local prefix if not present.
    String sitesLocalPrefix = m_binder.getLocal("ssSitesLocalPrefix");
    // A missing or empty prefix becomes "site", whereas getAllUserSites() passes null.
    if (sitesLocalPrefix == null || sitesLocalPrefix.length() == 0)
    {
      sitesLocalPrefix = "site";
    }

    getAllUserSites(sitesLocalPrefix);
  }

  /** Get the list of sites for the current user (produces a result set,
   *  SiteIds by default, and the number of sites in numSites).
   */
  public void getAllUserSites() throws ServiceException, DataException
  {
    getAllUserSites(null);
  }

  public void getAllUserSites(String sitesLocalPrefix) throws ServiceException, DataException
  {
    DataBinder context = m_binder;

    // The result set name defaults to SiteIds and sorting defaults to on.
    String siteIdsRS = context.getLocal("ssSitesResultSet");
    if (null == siteIdsRS || 0 == siteIdsRS.length())
    {
      siteIdsRS = "SiteIds";
    }
    boolean bSort = StringUtils.convertToBool(context.getLocal("sort"), true);

    // Bit 1: internal sites, bit 2: external sites
    int flags = 3;

    // Example: externalSitesOnly clears bit 1, leaving 2 (external only); setting both options
    // leaves 0.
    if (StringUtils.convertToBool(context.getLocal("externalSitesOnly"), false))
    {
      flags &= ~1;
    }
    if (StringUtils.convertToBool(context.getLocal("internalSitesOnly"), false))
    {
      flags &= ~2;
    }

    // The site count is stored under numSites in the binder.
    getAllUserSitesEx(siteIdsRS, bSort, flags, sitesLocalPrefix, "numSites");
  }
}
