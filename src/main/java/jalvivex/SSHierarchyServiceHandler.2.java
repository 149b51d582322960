/*
 * Keeps Site Studio project state in static tables shared by all handler instances: site info
 * keyed by site id, stopped sites, and an on-demand sites cache keyed by lowercased dDocName. The
 * on-demand list lives in on_demand_sites.hda under the temp projects path; it is read by
 * getOnDemandSitesTable and written by saveOnDemandSitesTable, and refreshOnDemandSitesCache
 * copies it into memory. reloadProjects and loadProjectEx turn project files into SiteInfo
 * objects, activate them and register their folders. Every path that changes state reserves the
 * site info map first and the projects directory second, then releases them in reverse order in
 * finally blocks. cleanup runs post-transaction hooks that were flagged through cached service
 * objects.
 */
package jalvivex;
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
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
  /**
   * Static, so every handler instance shares it; reloadProjects clears it together with the
   * stopped-sites table under the site info map reservation.
   */
  static Hashtable m_htSiteIdToSiteInfo;
  static Hashtable m_htStoppedSiteIdToStoppedSiteInfo;
  /**
   * Maps a lowercased dDocName to that on-demand table row's Properties; it is filled only by
   * cacheOnDemandSitesTable.
   */
  public static Hashtable m_htOnDemandSitesMap;
  /**
   * Positions 0 to 5 receive, in order, the dDocName, siteId, label, siteType, urlDirName and
   * external flag in addSiteToOnDemandSitesTable; each name from position 6 on is read from the
   * project properties under that same name.
   */
  public static final String[] ON_DEMAND_SITE_FIELD_NAMES;

	/**
	 * Builds one row for a site from its loaded project and appends it. When fiOnDemandFields is
	 * null the lookup is computed here, so callers that add many rows pass it in to avoid
	 * repeating it.
	 */
	protected void addSiteToOnDemandSitesTable(String siteName, DataResultSet table, FieldInfo[] fiOnDemandFields)
  throws ServiceException, DataException
  {
    if(fiOnDemandFields == null)
      fiOnDemandFields = ResultSetUtils.createInfoList(table, ON_DEMAND_SITE_FIELD_NAMES, true);

    // The SiteInfo is released in the finally block, so it is released even when reading a
    // property throws; in that case no row is added.
    SiteInfo siteInfo = reserveSiteInfo(siteName, false, m_workspace, true);
    try
    {
      Vector row = table.createEmptyRow();
      row.setElementAt(siteInfo.m_dDocName, fiOnDemandFields[0].m_index);
      row.setElementAt(siteInfo.m_siteId, fiOnDemandFields[1].m_index);
      String label = getSiteLabelAllowMissing(siteInfo);
      // A missing or empty label falls back to the name the caller passed in.
      if((label == null) || (label.length() == 0))
        label = siteName;
      row.setElementAt(label, fiOnDemandFields[2].m_index);
      Node propertiesNode = getProjectRootNode(siteInfo);
      String siteType = getNodePropertyAllowMissing(propertiesNode, "siteType");
      // A property that is absent leaves the column at the empty row's default instead of failing
      // the row.
      if(siteType != null)
        row.setElementAt(siteType, fiOnDemandFields[3].m_index);
      Node sectionNode = getFirstChildElementWithName(propertiesNode, "section");
      String urlDirName = getNodePropertyAllowMissing(sectionNode, "urlDirName");
      if(urlDirName != null)
        row.setElementAt(urlDirName, fiOnDemandFields[4].m_index);
      String external = getNodePropertyAllowMissing(propertiesNode, "external");
      // external is stored as a normalized flag: a missing or unrecognised value becomes "0".
      boolean isExternal = StringUtils.convertToBool(external, false);
      row.setElementAt(isExternal ? "1" : "0", fiOnDemandFields[5].m_index);
      for(int i = 6; i < ON_DEMAND_SITE_FIELD_NAMES.length; i++)
      {
        String tmp = getNodePropertyAllowMissing(propertiesNode,
                                                 ON_DEMAND_SITE_FIELD_NAMES[i]);
        if(tmp != null)
          row.setElementAt(tmp, fiOnDemandFields[i].m_index);
      }

      // The row is appended only after every column is filled, so a failure part way leaves the
      // table unchanged.
      table.addRow(row);
    } finally
    {
      releaseSiteInfo(siteInfo, false);
    }
  }

  /**
   * Reconciles the stored on-demand table with the siteIdList parameter. Rows whose siteId is not
   * in the list are removed, listed sites that have no row are added, and the file is rewritten
   * only if something changed.
   */
  public void updateOnDemandSitesTable()
  throws ServiceException
  {
    String action = SSCommon.getRequiredLocal(m_binder, "action");
    // Only "update" is accepted; any other action value raises a localized error.
    if(!action.equals("update"))
    {
      String msg = LocaleUtils.encodeMessage("csSSInvalidActionParam", null, action);
      throw new ServiceException(msg);
    }
    Vector siteNames = SSCommon.parseWebsitesFieldValue(m_binder.getLocal("siteIdList"));
    // Each lowercased name starts as FALSE_VALUE and becomes TRUE_VALUE once a kept row is found
    // for it. Example: the list is "A,b" and the table holds a and c. Row a is kept and marked
    // TRUE, row c is deleted, and b, still FALSE, is added in the second loop.
    Hashtable sitesToAdd = new Hashtable();
    for(int i = 0; i < siteNames.size(); i++)
    {
      String siteName = (String)siteNames.elementAt(i);
      sitesToAdd.put(siteName.toLowerCase(), SSCommon.FALSE_VALUE);
    }

    // Same lock order as the other loaders: the site info map first, then the projects directory.
    reserveSiteInfoMap(true);
    try
    {
      String projectsDir = getTempProjectsPath();
      FileUtils.reserveDirectory(projectsDir);
      try
      {
        boolean modified = false;
        DataResultSet table = getOnDemandSitesTable();
        FieldInfo[] fiOnDemandFields = ResultSetUtils.createInfoList(table,
                                         ON_DEMAND_SITE_FIELD_NAMES, true);

        int ndxSiteName = ResultSetUtils.getIndexMustExist(table, "siteId");
        // The cursor moves forward only when a row is kept. After a deletion the loop examines the
        // current position again.
        for(table.first(); table.isRowPresent(); )
        {
          String siteId = table.getStringValue(ndxSiteName).toLowerCase();
          // The check uses identity against FALSE_VALUE, so a second row with the same siteId sees
          // TRUE_VALUE and is deleted. Duplicates therefore collapse to the first row, and rows
          // rejected by isValidOnDemandSitesTableEntry are dropped as well.
          if((SSCommon.FALSE_VALUE == sitesToAdd.get(siteId)) &&
             isValidOnDemandSitesTableEntry(table))
          {
            sitesToAdd.put(siteId, SSCommon.TRUE_VALUE);
            table.next();
          } else
          {
            table.deleteCurrentRow();
            modified = true;
          }
        }
        for(int i = 0; i < siteNames.size(); i++)
        {
          String siteName = (String)siteNames.elementAt(i);
          if(SSCommon.FALSE_VALUE == sitesToAdd.get(siteName.toLowerCase()))
          {
            // A site that fails to load is logged and skipped, so the other sites are still added
            // and saved.
            try
            {
              addSiteToOnDemandSitesTable(siteName, table, fiOnDemandFields);
              modified = true;
            } catch(Exception exp)
            {
              SystemUtils.dumpException(null, exp);
            }
          }
        }
        if(modified)
          saveOnDemandSitesTable(table);
      } catch(Exception exp)
      {
        SystemUtils.dumpException(null, exp);
      } finally
      {
        FileUtils.releaseDirectory(projectsDir);
      }
    } finally
    {
      releaseSiteInfoMap(true);
    }
  }

  /**
   * Hook used by updateOnDemandSitesTable to decide whether an existing row survives; here every
   * row passes.
   */
  protected boolean isValidOnDemandSitesTableEntry(DataResultSet table)
  {
    return true;
  }

  /**
   * Reads the SSOnDemandSites result set from on_demand_sites.hda. When the file cannot be read or
   * lacks that result set, an empty table with ON_DEMAND_SITE_FIELD_NAMES is returned, so callers
   * never receive null. A ServiceException is logged and rethrown.
   */
  protected DataResultSet getOnDemandSitesTable()
  throws ServiceException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    DataResultSet table = null;
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Loading OnDemand Sites Table");
    try
    {
      DataBinder binder = new DataBinder();
      if(ResourceUtils.serializeDataBinder(getTempProjectsPath(),
                                           "on_demand_sites.hda", binder, false, false))
          table = (DataResultSet)binder.getResultSet("SSOnDemandSites");
    } catch(ServiceException se)
    {
      SystemUtils.dumpException(null, se);
      throw se;
    } finally
    {
      if(table == null)
        table = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
    }
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Finished Loading OnDemand Sites Table");
    return table;
  }

  /**
   * Writes the table back to the same file under the SSOnDemandSites name; a ServiceException is
   * logged and rethrown to the caller.
   */
  protected void saveOnDemandSitesTable(DataResultSet table)
  throws ServiceException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Saving OnDemand Sites Table");
    try
    {
      DataBinder binder = new DataBinder();
      binder.addResultSet("SSOnDemandSites", table);
      ResourceUtils.serializeDataBinder(getTempProjectsPath(),
                                        "on_demand_sites.hda", binder, true, false);
    } catch(ServiceException se)
    {
      SystemUtils.dumpException(null, se);
      throw se;
    } finally
    {
      if(table == null)
        table = new DataResultSet(ON_DEMAND_SITE_FIELD_NAMES);
    }
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Finished Saving OnDemand Sites Table");
    return;
  }

  /**
   * Adds rows to the static cache, overwriting any entry with the same lowercased dDocName.
   * Nothing happens unless both the dDocName and siteId columns exist and the table has rows. Rows
   * with an empty siteId or dDocName are skipped.
   */
  protected void cacheOnDemandSitesTable(DataResultSet table)
  throws ServiceException
  {
    FieldInfo fiDocName = new FieldInfo();
    FieldInfo fiSiteId = new FieldInfo();
    if(table.getFieldInfo("dDocName", fiDocName) && table.getFieldInfo("siteId", fiSiteId) &&
       table.first() && !table.isEmpty())
    {
      while(table.isRowPresent())
      {
        String siteId = table.getStringValue(fiSiteId.m_index);
        String dDocName = table.getStringValue(fiDocName.m_index);
        if(siteId != null && siteId.length() != 0 && dDocName != null && dDocName.length() != 0)
        {
          Properties props = table.getCurrentRowProps();
          m_htOnDemandSitesMap.put(dDocName.toLowerCase(), props);
        }
        table.next();
      }
    }
  }

  /**
   * True only when the cache holds an entry for the name, compared without regard to case.
   */
  public boolean isLoadOnDemandProject(String dDocName)
  {
    return (getLoadOnDemandInfo(dDocName) != null);
  }

  /**
   * The name is lowercased to match the cache keys, so a null dDocName raises a
   * NullPointerException.
   */
  public Properties getLoadOnDemandInfo(String dDocName)
  {
    return (Properties)m_htOnDemandSitesMap.get(dDocName.toLowerCase());
  }

  /**
   * The cache is cleared before reading. If the read fails, the cache stays empty and the error is
   * only logged.
   */
  public void refreshOnDemandSitesCache()
  {
    m_htOnDemandSitesMap.clear();
    try
    {
      cacheOnDemandSitesTable(getOnDemandSitesTable());
    } catch(Exception exp)
    {
      SystemUtils.dumpException(null, exp);
    }
  }

  /**
   * Rebuilds all site state from the latest revision of every project returned by
   * QssLatestAllProjects. Site folders are collected across all projects and checked once at the
   * end, followed by the folder map check, stopped-site cleanup and menu refresh. A DataException
   * is logged and not rethrown; the elapsed time is traced either way.
   */
  public void reloadProjects()
  throws ServiceException, DataException
  {
    final String TRACE_SECTION = "jalvivex-projects";
    long firstTime = System.currentTimeMillis();
    SystemUtils.trace(TRACE_SECTION, "Starting reload of projects");
    try
    {
      reserveSiteInfoMap(true);
      try
      {
        // Both tables are emptied first, so any project that fails to load below is simply absent
        // afterwards.
        m_htSiteIdToSiteInfo.clear();
        m_htStoppedSiteIdToStoppedSiteInfo.clear();
        reserveProjectsDirectory();
        try
        {
          ResultSet rset = m_service.getWorkspace().createResultSet("QssLatestAllProjects", new DataBinder());
          if(rset != null && !rset.isEmpty())
          {
            DataResultSet projects = new DataResultSet();
            // Copied into a DataResultSet so the rows can be walked with a cursor and indexed by
            // column.
            projects.copy(rset);
            DataResultSet allSiteFolders = null;
            allSiteFolders = new DataResultSet(SSUrlMap.SS_URL_MAP_SITE_FOLDER_FIELDS);
            int ndxDocName = ResultSetUtils.getIndexMustExist(projects, "dDocName");
            int ndxRevClassId = ResultSetUtils.getIndexMustExist(projects, "dRevClassID");
            projects.first();
            while(projects.isRowPresent())
            {
              String dDocName = projects.getStringValue(ndxDocName);
              String dRevClassID = projects.getStringValue(ndxRevClassId);
              if((dDocName != null) && (dDocName.length() != 0))
              {
                try
                {
                  // allowOnDemand is true, so sites listed in the on-demand cache get the lighter
                  // on-demand SiteInfo; the vault is not forced.
                  loadProjectEx(dDocName, dRevClassID, false, true, allSiteFolders);
                } catch(Exception e)
                {
                  // A single project failure is traced to the section named by
                  // SSProjectLoadFailureTracingSection and the loop carries on with the next row.
                  final String DEBUG_TRACE_SECTION = SharedObjects.getEnvironmentValue("SSProjectLoadFailureTracingSection");
                  SystemUtils.trace(DEBUG_TRACE_SECTION, e.getMessage());
                  SystemUtils.trace(DEBUG_TRACE_SECTION,
                                    LocaleUtils.encodeMessage("csProjectFailedToLoad",
                                                              null, dDocName));
                }
              }
              projects.next();
            } // end of for each row
            // The folder check runs only when at least one site folder was collected.
            if(allSiteFolders.first() && !allSiteFolders.isEmpty())
              SSUrlMap.checkSiteFolders(m_service, allSiteFolders);
          } // end of if not empty
          SSUrlMap.verifyFolderMap(m_service);
          cleanStoppedSitesList();
          SSCommon.refreshContentServerMenus(m_service);
        } finally
        {
          releaseProjectsDirectory();
        }
      } finally
      {
        releaseSiteInfoMap(true);
      }
    } catch(DataException ex)
    {
      SystemUtils.dumpException(null, ex);
    }
    long lastTime = System.currentTimeMillis();
    SystemUtils.trace(TRACE_SECTION, "Finished reload of projects in " + (lastTime - firstTime) + "ms.");
    return;
  }

  /**
   * Runs two independent post-transaction hooks, each in its own try block so a failure in the
   * first does not skip the second.
   */
  @Override
  public void cleanup(boolean errorOccurred)
  {
    super.cleanup(errorOccurred);
    try
    {
      Object transactionCheckFlag = m_service.getCachedObject("SSPostTransactionCheckProject");
      if(Boolean.TRUE.equals(transactionCheckFlag))
      {
        // The flag is reset before the filter runs, so the SSAfterCheckinProject filter fires once
        // per time the flag is set.
        m_service.setCachedObject("SSPostTransactionCheckProject", Boolean.FALSE);
        PluginFilters.filter("SSAfterCheckinProject", m_service.getWorkspace(),
                             m_binder, m_service);
      }
    } catch(Exception exp)
    {
      SystemUtils.dumpException(null, exp);
    }

    try
    {
      Object transactionReloadSiteId = m_service.getCachedObject("SSPostTransactionReloadProject");
      // Only a String value, the dDocName, triggers a reload. Resetting the value to Boolean.FALSE
      // makes the hook one-shot. SSDoTimestampUpdateOnCleanup gates this step, and
      // initiateProjectReload also checks SSDoTimestampUpdateAfterCheckin.
      if((transactionReloadSiteId instanceof String) &&
         SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateOnCleanup", true))
      {
        m_service.setCachedObject("SSPostTransactionReloadProject", Boolean.FALSE);
        String dDocName = (String)transactionReloadSiteId;
        final String DEBUG_TIMESTAMP_SECTION = "jalvivex-timestamps";
        SystemUtils.trace(DEBUG_TIMESTAMP_SECTION, "Setting cleanup timestamp for " + dDocName + ".");
        initiateProjectReload(dDocName);
      }
    } catch(Exception exp)
    {
      SystemUtils.dumpException(null, exp);
    }
  }

  /**
   * Touches the temp project file and bumps the project change counter, which the trace calls a
   * cluster reload. It returns silently when the name is empty or the setting is off.
   */
  protected void initiateProjectReload(String dDocName)
  throws ServiceException
  {
    // check if timestamp updates are enabled...
    if(dDocName == null || dDocName.length() == 0 ||
       !SharedObjects.getEnvValueAsBoolean("SSDoTimestampUpdateAfterCheckin", true))
      return;

    reserveSiteInfoMap(true);
    try
    {
      String projectsDir = getTempProjectsPath();
      FileUtils.reserveDirectory(projectsDir);
      final String DEBUG_TRACE_SECTION = "jalvivex-projects";
      SystemUtils.trace(DEBUG_TRACE_SECTION,
                        "Initiating cluster reload for '" + dDocName + "'.");
      try
      {
        String projectPath = getTempProjectFilePath(dDocName);
        // checkFile returns 0 when the file exists; a missing temp project is only traced.
        if(0 == FileUtils.checkFile(projectPath, true, false))
        {
          long newTimestamp, previousTimestamp = (new File(projectPath)).lastModified();
          SSCommon.timestampTouch(projectPath, false);
          newTimestamp = (new File(projectPath)).lastModified();

          final String DEBUG_TIMESTAMP_SECTION = "jalvivex-timestamps";
          SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                            "Updated project time stamp for '" + projectPath +
                            "' from '" + previousTimestamp + " to " + newTimestamp);
          SiteInfo siteInfo = getSiteInfoForDocName(dDocName);
          // The cached SiteInfo moves to the new timestamp only if it matched the file before the
          // touch. The local copy, already current, then still matches the file after the touch.
          if(siteInfo != null && previousTimestamp == siteInfo.m_lastWriteTime)
          {
            SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                              "Reset project time stamp for '" + projectPath +
                              "' from '" + siteInfo.m_lastWriteTime + " to " + newTimestamp);
            siteInfo.m_lastWriteTime = newTimestamp;
          }

          updateProjectChangeCounter(true);
          if(SystemUtils.isActiveTrace(DEBUG_TIMESTAMP_SECTION))
          {
            String changeFilePath = getChangeFilePath();
            SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                              "Updated change time stamp for '" + changeFilePath +
                              "' to " + (new File(changeFilePath)).lastModified());
          }
        } else
        {
          SystemUtils.trace(DEBUG_TRACE_SECTION,
                            "Temporary project '" + projectPath + "' does not exist.");
        }
      } finally
      {
        FileUtils.releaseDirectory(projectsDir);
      }
    } finally
    {
      releaseSiteInfoMap(true);
    }
  }

  /**
   * Convenience form of loadProjectEx: no revision class, no forced vault copy, no on-demand
   * handling and no folder collection.
   */
  protected void loadProject(String dDocName)
  throws ServiceException, DataException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Loading project: " + dDocName);
    loadProjectEx(dDocName, null, false, false, null);
  }

  /**
   * Loads one project and activates it. The result is its siteId, or null when dDocName is empty
   * or loading fails before activation. The project-loaded filter is called only after both
   * reservations are released.
   */
  protected String loadProjectEx(String dDocName, String dRevClassID,
                                 boolean forceVaultLoad, boolean allowOnDemand,
                                 DataResultSet allSectionFolders)
  throws ServiceException, DataException
  {
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    String siteId = null;
    boolean isOnDemandProject = false;
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Loading project: " + dDocName);
    if((dDocName != null) && (dDocName.length() > 0))
    {
      reserveSiteInfoMap(true);
      try
      {
        // Captured before loading so the finally block can unload it if the reload fails or yields
        // a different siteId.
        SiteInfo oldSiteInfo = getSiteInfoForDocName(dDocName);

        reserveProjectsDirectory();
        try
        {
          SiteInfo siteInfo = null;
          try
          {
            // A forced load deletes the temp project and its initial change-time file, then copies
            // the latest vault file into place. When the vault path cannot be computed, only a
            // trace is written.
            if(forceVaultLoad)
            {
              String projectPath = getTempProjectFilePath(dDocName);
              String changeTsPath = getTempProjectInitialChangeTimeFilePath(dDocName);
              SystemUtils.trace(DEBUG_TRACE_SECTION,
                                "Forcing load from vault for '" + dDocName + "'.");
              FileUtils.deleteFile(projectPath);
              FileUtils.deleteFile(changeTsPath);
              String vaultFilePath = computeLatestVaultFilePath(dDocName);
              if(vaultFilePath != null)
              {
                // The copy requires the projects directory reservation taken just above.
                assertLock("projectsDirReserve");
                FileUtils.copyFile(new File(vaultFilePath), new File(projectPath), true);
                updateProjectChangeCounter(true);
                final String DEBUG_TIMESTAMP_SECTION = "jalvivex-timestamps";
                if(SystemUtils.isActiveTrace(DEBUG_TIMESTAMP_SECTION))
                {
                  String changeFilePath = getChangeFilePath();
                  SystemUtils.trace(DEBUG_TIMESTAMP_SECTION,
                                    "Updated timestamp for '" + changeFilePath +
                                    "' to " + (new File(changeFilePath)).lastModified());
                }
              } else
              {
                SystemUtils.trace(DEBUG_TRACE_SECTION,
                                  "VAULT LOCATION FOR '" + dDocName + "' COULD NOT BE COMPUTED!");
              }
            }
            if(allowOnDemand && isLoadOnDemandProject(dDocName))
            {
              siteInfo = constructOnDemandSiteInfo(dDocName, dRevClassID);
              isOnDemandProject = true;
            }
            // Also covers constructOnDemandSiteInfo returning null, which falls back to a full
            // load from the project file.
            if(siteInfo == null)
            {
              siteInfo = loadProjectToSiteInfo(dDocName, dRevClassID, false);
              isOnDemandProject = false;
            }
            DataResultSet stoppedSites = loadStoppedSites();
            boolean bStopped = false;
            // A site counts as stopped when its siteId appears in the stopped-sites list, compared
            // without regard to case.
            if(ResultSetUtils.findValueIgnoreCase(stoppedSites, "siteId", siteInfo.m_siteId, "siteId") != null)
              bStopped = true;
            if(siteInfo != null)
            {
              activateSiteInfo(siteInfo, bStopped, allSectionFolders);
              siteId = siteInfo.m_siteId;
            }
          } finally
          {
            // Example: dDocName X was loaded with siteId s1 and its file now gives s2, so s1 is
            // unloaded. The same happens if loading threw and siteId stayed null.
            if((oldSiteInfo != null) && ((siteId == null) || (!siteId.equalsIgnoreCase(oldSiteInfo.m_siteId))))
            {
              SystemUtils.trace(DEBUG_TRACE_SECTION,
                                "Unloading project due to site id mismatch: " + dDocName + ", old siteId=" + oldSiteInfo.m_siteId + ", new siteId=" + siteId);
              unloadSite(oldSiteInfo, true);
            }
          } // end of try/finally block
        } finally
        {
          releaseProjectsDirectory();
        }
      } finally
      {
        releaseSiteInfoMap(true);
      }
      if(siteId != null)
      {
        callProjectLoadedFilter(siteId);
      }
    }
    SystemUtils.trace(DEBUG_TRACE_SECTION, "Finished loading " + (isOnDemandProject ? "on-demand" : "standard") + " project: " + dDocName + " (" + siteId + ")");

    return siteId;
  }

  /**
   * Parses the active project file into a new SiteInfo. It throws csSSProjectFileMissing when the
   * path cannot be computed or the file does not exist.
   */
  protected SiteInfo loadProjectToSiteInfo(String dDocName, String dRevClassID, boolean onDemand)
  throws ServiceException, DataException
  {
    String projectPath = getActiveProjectFilePath(dDocName);
    if(SystemUtils.m_verbose)
      SystemUtils.trace("jalvivex-projects", "Computed active path for '" + dDocName + "' as " + projectPath);

    if((projectPath != null) && (0 == FileUtils.checkFile(projectPath, true, false)))
    {
      if(SystemUtils.m_verbose)
        SystemUtils.trace("jalvivex-projects", "Loading DOM for project '" + dDocName + "' from " + projectPath);
      Document projectDom = loadProjectDomFromFile(dDocName, projectPath);
      return createSiteInfo(projectDom, dDocName, projectPath, dRevClassID, onDemand);
    }
    final String DEBUG_TRACE_SECTION = "jalvivex-projects";
    SystemUtils.trace(DEBUG_TRACE_SECTION, "PROJECT '" + dDocName + "' AT " + projectPath + " COULD NOT BE FOUND!");
    String msg = LocaleUtils.encodeMessage("csSSProjectFileMissing", null, dDocName);
    throw new ServiceException(msg);
  }

  /**
   * Refreshes an existing SiteInfo in place with copyShallow, so holders of that object see the
   * new data. It refuses when the file now names a different siteId, or when the SiteInfo carries
   * the current delay write id set by setDelayWriteToken. A DataException is wrapped in a
   * ServiceException.
   */
  protected void reloadStaleProject(SiteInfo siteInfo)
  throws ServiceException
  {
    try
    {
      SiteInfo freshSiteInfo = loadProjectToSiteInfo(siteInfo.m_dDocName, null, false);
      if(!freshSiteInfo.m_siteId.equalsIgnoreCase(siteInfo.m_siteId))
      {
        String msg = LocaleUtils.encodeMessage("csSSSiteIdMismatch", null, new String[] {siteInfo.m_dDocName, siteInfo.m_siteId, freshSiteInfo.m_siteId});
        throw new ServiceException(msg);
      }
      if((siteInfo.m_strDelayWriteId != null) && siteInfo.m_strDelayWriteId.equals(getDelayWriteId()))
      {
        SystemUtils.trace("jalvivex-projects", "Project reloaded in delayed write: " + siteInfo.m_dDocName);

        String msg = LocaleUtils.encodeMessage("csSSProjectReloadInDelayedWrite", null, siteInfo.m_siteId, siteInfo.m_dDocName);
        throw new ServiceException(msg);
      }
      Node siteNode = getProjectRootNode(freshSiteInfo);
      Node sectionNode = getFirstChildElementWithName(siteNode, "section");

      String urlDirName = getNodePropertyAllowMissing(sectionNode, "urlDirName");
      String siteType = getNodePropertyAllowMissing(siteNode, "siteType");
      String external = getNodePropertyAllowMissing(siteNode, "external");
      siteInfo.copyShallow(freshSiteInfo);
      // The folder mapping is rechecked using the freshly read siteType, external and urlDirName
      // values.
      SSUrlMap.checkSiteFolder(m_service, siteInfo.m_siteId,
                                siteType, external, urlDirName);
    } catch(DataException ex)
    {
      throw new ServiceException(ex);
    }
  }

  /**
   * Sends the SSAfterProjectLoaded filter with the siteId and selected site properties. The
   * property names come from SSAfterProjectLoadedProperties, split on commas with backslash as
   * escape, and default to siteLabel, siteType and external. Properties with no value are omitted,
   * and errors are logged only.
   */
  void callProjectLoadedFilter(String siteId)
  {
    try
    {
      // stopped sites do not get the notification
      if(null == getStoppedSiteInfo(siteId))
      {
        DataBinder binder = new DataBinder();
        binder.putLocal("siteId", siteId);
        String propertyList = SharedObjects.getEnvironmentValue("SSAfterProjectLoadedProperties");
        if(propertyList == null)
          propertyList = "siteLabel,siteType,external";
        Vector propertyNames = StringUtils.parseArray(propertyList, ',', '\\');
        for(int i = 0; i < propertyNames.size(); i++)
        {
          String propertyName = (String)propertyNames.elementAt(i);
          String propertyValue = getSiteProperty(siteId, propertyName, false);
          if(propertyValue != null)
            binder.putLocal(propertyName, propertyValue);
        }
        PluginFilters.filter("SSAfterProjectLoaded", m_service.getWorkspace(), binder, m_service);
      }
    } catch(Exception exp)
    {
      SystemUtils.dumpException("jalvivex", exp);
    }
  }

  /**
   * reloadStaleProject compares this token with the current delay write id to refuse reloads.
   */
  protected void setDelayWriteToken(SiteInfo siteInfo)
  throws ServiceException
  {
    //if there is a delay write context, put a token in the SiteInfo to
    //identify it
    siteInfo.m_strDelayWriteId = getDelayWriteId();
  }

}
