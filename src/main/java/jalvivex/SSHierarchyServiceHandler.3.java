/*
 * Keeps process-wide tables of loaded and stopped Site Studio sites, keyed by lowercased site id,
 * and builds the SiteInfo objects that fill them. A project DOM is read from a temporary project
 * file when one is valid, or else from the latest vault revision. An on-demand site instead gets a
 * deep clone of a master DOM built from the default project resource, with its own properties set
 * on it. activateSiteInfo registers a site in the tables, then either checks its folder and
 * refreshes menus or only adds the folder to a caller's result set. Site reservations are always
 * paired with a release in a finally block, and reload checks run once without the map lock and
 * again with it.
 */
package jalvivex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSHierarchyServiceHandler extends ServiceHandler
{

  /**
   * Shared by every handler instance and keyed by the lowercased site id, so every lookup, put and
   * remove must lowercase the id first.
   */
  static Hashtable m_htSiteIdToSiteInfo;
  /**
   * Uses the same lowercased keys as the loaded-site table; activateSiteInfo keeps a stopped site
   * in this table only and takes it out of the loaded table.
   */
  static Hashtable m_htStoppedSiteIdToStoppedSiteInfo;

  /**
   * isOnDemandSiteProperty tests entries by array position, so reordering this array changes which
   * properties become project attributes.
   */
  public static final String[] ON_DEMAND_SITE_FIELD_NAMES;
  /**
   * Built the first time it is needed and reused after that; each on-demand site works on a deep
   * clone, so edits to one site never reach this master.
   */
  public static Document m_masterOnDemandDom;

  protected void clearDelayWriteToken(SiteInfo passedSiteInfo)
    throws ServiceException
  {
    passedSiteInfo.m_strDelayWriteId =  null;
  }

  protected String getDelayWriteId()
  {
    //  The delayed write is identified by the name of the current thread.
    return Thread.currentThread().getName();
  }

  protected void finishDelayedWrite()
    throws ServiceException
  {
    // Acts only when an earlier write was marked delayed; the delay flag is turned off before the
    // site is reserved and marked out of date, so any check of that flag during
    // setProjectOutOfDate sees it as false.
    if( m_service.isConditionVarTrue( "JalviVexProjectWriteWasDelayed" ) )
    {
      m_service.setConditionVar( "JalviVexDelayProjectWrite", false );
      // The release in the finally block passes the same flag, so the reservation is always undone
      // even if setProjectOutOfDate throws.
      SiteInfo siteInfo = reserveSiteInfo( true );

      try
      {
        setProjectOutOfDate( siteInfo );
      }
      finally
      {
        releaseSiteInfo( siteInfo, true );
      }

    }
  }



  /**
   * Removes the site and the stopped sites associated to the project.  If
   * requested, the folder map is verified afterwards.
   *
   * @param siteInfo project to remove
   * @param verifyFolders If true, folder map is verified
   */
  void unloadSite( SiteInfo siteInfo, boolean verifyFolders )
  {
    if (siteInfo != null)
    {
      // Lowercased to match the keys written by activateSiteInfo; an id that differs only in case
      // still finds its entry.
      String siteId = siteInfo.m_siteId.toLowerCase();
      m_htSiteIdToSiteInfo.remove( siteId );
      m_htStoppedSiteIdToStoppedSiteInfo.remove( siteId );
      try
      {
        // Stopped entries stored under other site ids but for the same project document are found
        // by dDocName; removing keys while a Hashtable key Enumeration is open does not throw
        // ConcurrentModificationException.
        Enumeration eKeys = m_htStoppedSiteIdToStoppedSiteInfo.keys();
        while (eKeys.hasMoreElements())
        {
          String key = (String)eKeys.nextElement();
          StoppedSiteInfo stoppedSiteInfo =
            (StoppedSiteInfo)m_htStoppedSiteIdToStoppedSiteInfo.get( key );
          // A stopped entry with a null dDocName never matches, because equalsIgnoreCase(null)
          // returns false; a null dDocName on siteInfo throws here, and the catch below only logs
          // it.
          if( siteInfo.m_dDocName.equalsIgnoreCase( stoppedSiteInfo.m_dDocName ) )
          {
            m_htStoppedSiteIdToStoppedSiteInfo.remove( key );
          }
        }
      }
      catch(Exception e)
      {
        SystemUtils.info( LocaleUtils.encodeMessage( "csSSFailedToRefreshStoppedSites",
          null, e.getMessage() ) );
      }

      // A folder-map failure is only logged as a warning, so the site stays unloaded from both
      // tables either way.
      if (verifyFolders && (siteInfo != null))
      {
        //check on folder map
        try
        {
          SSUrlMap.verifyFolderMap( m_service );
        }
        catch (ServiceException e)
        {
          SystemUtils.warning( e, LocaleUtils.encodeMessage( "csSSErrorCleaningFolderMap", null,
                                                            siteInfo.m_dDocName ) );
        }
      }
    }
  }

  /**
   * Return the path to a valid temporary project file.  If no valid temporary file
   *  exists, then compute the path to the most recent vault copy.
   *
   * @param dDocName
   * @return  path
   * @throws ServiceException
   */
  String getActiveProjectFilePath( String dDocName )
    throws ServiceException, DataException
  {
    String path = null;
    String tempFile = getTempProjectFilePath( dDocName );
    String tempInitialChangeTimeFile = getTempProjectInitialChangeTimeFilePath( dDocName );

    // Both the temporary project file and its initial-change-time companion must pass checkFile;
    // if either is missing, say the change-time file was deleted, the vault copy is used instead.
    if( (0 == FileUtils.checkFile( tempFile, true, false ) )
      && (0 == FileUtils.checkFile( tempInitialChangeTimeFile, true, false ) ) )
    {
        path = tempFile;
    }
    else
    {
      // Can return null when the document has no revision row, so callers must handle a null path.
      path = computeLatestVaultFilePath( dDocName );
    }
    return path;
  }

  protected String computeLatestVaultFilePath( String dDocName )
    throws DataException
  {
    String path = null;
    DataBinder binder = new DataBinder();
    binder.putLocal( "dDocName", dDocName );
    Workspace workspace = m_service.getWorkspace();
    // QlatestIDByName gives the dID of the newest revision, and QdocInfo then fetches that
    // revision's row; the binder that then holds dDocName, dID and the DOC_INFO copy is what
    // DirectoryLocator uses to build the vault file name and path.
    ResultSet rset = workspace.createResultSet( "QlatestIDByName", binder );
    if( rset != null && rset.isRowPresent() )
    {
      int dIDIndex = ResultSetUtils.getIndexMustExist( rset, "dID" );
      String dID = rset.getStringValue( dIDIndex );
      if( dID != null && dID.length() != 0 )
      {
        binder.putLocal("dID", dID);
        rset = workspace.createResultSet( "QdocInfo", binder );
        DataResultSet drset = new DataResultSet();
        drset.copy( rset );
        binder.addResultSet( "DOC_INFO", drset );
        path = DirectoryLocator.computeVaultPath(
          DirectoryLocator.computeVaultFileName(binder),
          binder );
      }
    }
    // Stays null when no row is found or the dID is empty.
    return path;
  }

  public String getProjectSchemaUrl()
  {
    // Same file as getProjectSchemaPath, converted to URL form.
    String url = SSCommon.pathToUrl( getProjectSchemaPath() );
    return url;
  }

  public String getProjectSchemaPath()
  {
    // The file name is appended directly with no separator added.
    String path = SSCommon.getComponentSchemaDir()
                + "ss_project_schema.xsd";
    return path;
  }

  /**
   * Adds site, and if specified, folder to caches of sites and folders.
   * If dataResultSet is specified, folder information is added to
   * output parameter.  If not, the site folder is checked directly and the
   * content server menus are refreshed unless the site label is unchanged.
   *
   * @param siteInfo site to activate
   * @param isStopped true if the site is stopped
   * @param dataResultSet one row for each folder in the site (can be null)
   */
  protected void activateSiteInfo( SiteInfo siteInfo, boolean isStopped, DataResultSet dataResultSet )
    throws ServiceException, DataException
  {
    String siteId = siteInfo.m_siteId;

    // Read once and used both for the stopped-site record and for the folder properties below.
    Node projectNode = getProjectRootNode( siteInfo );

    String siteIdLc = siteId.toLowerCase();
    // A stopped site gets a new stopped record each time; a running site has any old stopped
    // record removed, so toggling from stopped back to running clears it.
    if( isStopped )
    {
      StoppedSiteInfo stoppedSiteInfo = new StoppedSiteInfo();
      stoppedSiteInfo.m_dDocName = siteInfo.m_dDocName;
      stoppedSiteInfo.m_siteId = siteId;
      stoppedSiteInfo.m_siteLabel = getSiteLabelAllowMissing( siteInfo );
      stoppedSiteInfo.m_stoppedErrorPageDocName =
        getNodePropertyAllowMissing( projectNode, "stoppedStateDocName" );
      m_htStoppedSiteIdToStoppedSiteInfo
        .put( siteIdLc, stoppedSiteInfo );
    }
    else
    {
      // need this since we allow stopped state to be toggled.
      m_htStoppedSiteIdToStoppedSiteInfo.remove( siteIdLc );
    }

    Node sectionNode = getFirstChildElementWithName( projectNode, "section" );
    String urlDirName = getNodePropertyAllowMissing( sectionNode, "urlDirName" );

    String siteType = getNodePropertyAllowMissing( projectNode, "siteType" );
    String isExternalWebSite = getNodePropertyAllowMissing( projectNode, "external" );
    String siteLabel = getNodePropertyAllowMissing( projectNode, "siteLabel" );

    // put returns the entry it replaced; a different dDocName under the same id, say two projects
    // both using siteId "intranet", logs a duplicate warning, but the new site still replaces the
    // old one.
    SiteInfo prevSite = (SiteInfo) m_htSiteIdToSiteInfo.put( siteIdLc, siteInfo );
    if( null != prevSite && null != siteInfo.m_dDocName && null != prevSite.m_dDocName
      && !( siteInfo.m_dDocName.equalsIgnoreCase( prevSite.m_dDocName ) ) )
    {
      Object[] args = { siteId, siteInfo.m_dDocName, prevSite.m_dDocName };
      Log.warnEx( LocaleUtils.encodeMessage( "csSSDuplicateSiteIds", null, args ),
        "Site Studio" );
    }

    boolean issueMenuRefresh = true;

    // Without a dataResultSet the site folder is checked here directly.
    if( dataResultSet == null )
    {
      SSUrlMap.checkSiteFolder( m_service, siteId, siteType, isExternalWebSite, urlDirName );
      // The menu refresh is skipped only when an earlier entry had exactly the same siteId
      // (case-sensitive) and both labels are non-null and equal; for example, reloading "Intranet"
      // with label "Home" over "Intranet"/"Home" skips it, while a label change to "Main"
      // refreshes.
      if( prevSite != null && prevSite.m_siteId != null && siteInfo.m_siteId != null )
      {
        if( prevSite.m_siteId.equals( siteInfo.m_siteId ) )
        {
          Node prsectionNode = getProjectRootNode( prevSite );
          String prevSiteLabel = getNodePropertyAllowMissing( prsectionNode, "siteLabel" );
          if( siteLabel != null && prevSiteLabel != null && siteLabel.equals( prevSiteLabel ) )
          {
            issueMenuRefresh = false;
          }
        }
      }
      if( issueMenuRefresh )
      {
        // update menus
        SSCommon.refreshContentServerMenus( m_service );
      }
    }
    else
    {
      // Add the site folder to dataResultSet instead.
      SSUrlMap.addToSiteFolderInfo( dataResultSet, siteId, siteType, isExternalWebSite, urlDirName );

    }

    // The site was put into the loaded table above so the previous-entry and duplicate checks
    // could run; removing it now leaves a stopped site only in the stopped table.
    if( isStopped )
    {
      m_htSiteIdToSiteInfo.remove( siteIdLc );
    }
  }

  protected SiteInfo createSiteInfo(
    Document dom,
    String dDocName,
    String fullFilePath,
    String dRevClassID,
    boolean bOnDemand )
    throws ServiceException, DataException
  {
    // The check runs only while ASP support is disabled; siteType is compared without case, and
    // the exception is thrown before any SiteInfo is built.
    if( !SSCommon.isASPSupportEnabled() )
    {
      Node projectNode = getFirstChildElementWithName( dom, "project" );
      String siteType = getNodePropertyAllowMissing( projectNode, "siteType" );
      if( siteType != null )
      {
        if( siteType.equalsIgnoreCase( "asp" ) )
        {
          SystemUtils.trace( "jalvivex-projects", "Support for ASP sites is not enabled.  Project '"
                             + fullFilePath + "' cannot be loaded." );
          String msg = LocaleUtils.encodeMessage( "csSSASPSupportDisabled", null, dDocName );
          throw new ServiceException( msg );
        }
      }
    }

    SiteInfo siteInfo = new SiteInfo();
    siteInfo.m_projectDom = dom;
    siteInfo.m_dDocName = dDocName;
    // A null or empty rev class id is treated the same way and looked up from dDocName.
    if( dRevClassID == null || dRevClassID.length() == 0 )
    {
      // use a query to get the latest dRevClassId
      dRevClassID = SSCommon.getRevClassForDocName( m_workspace,
                                                    dDocName );
    }
    siteInfo.m_dRevClassID = dRevClassID;

    // The write time comes from the temporary project file, not from fullFilePath;
    // File.lastModified returns 0 when that file does not exist.
    String filepame = getTempProjectFilePath( dDocName );
    File f = new File( filepame );
    siteInfo.m_lastWriteTime = f.lastModified();

    // Stored as the string form of the token computed from the file the DOM was loaded from.
    siteInfo.m_changeMonitorToken = "" + computeChangeMonitorToken( fullFilePath );
    siteInfo.m_siteId = computeSiteId( dom, dDocName );

    // Throws on a repeated section nodeId, so a project with duplicate ids fails to load.
    populateNodeIdMaps( siteInfo );
    populateCustomPropertyTypeMap( siteInfo );
    // Region associations are loaded only for sites that are not on demand.
    if( !bOnDemand )
    {
      siteInfo.m_regionAssociationInfo.setSiteId( siteInfo.m_siteId );
      siteInfo.m_regionAssociationInfo.load();
    }

    return siteInfo;
  }


  protected SiteInfo constructOnDemandSiteInfo( String dDocName, String dRevClassID )
    throws ServiceException, DataException
  {
    SiteInfo siteInfo = null;
    // With no on-demand properties for the document, null is returned and no SiteInfo is built.
    Properties props = getLoadOnDemandInfo( dDocName );
    if( props != null )
    {
      siteInfo = new SiteInfo();
      siteInfo.m_isOnDemand = true;
      // Unlike createSiteInfo, no node id maps, custom property types or change token are set up
      // here.
      siteInfo.m_projectDom = createOnDemandSiteInfoProjectDom( props );
      siteInfo.m_dDocName = dDocName;
      //-- If dRevClassID is blank, look it up, else use the one supplied to this method
      if( dRevClassID == null || dRevClassID.length() == 0 )
      {
        //-- use a query to get the latest dRevClassId
        dRevClassID = SSCommon.getRevClassForDocName( m_workspace,
                                                      dDocName );
      }
      siteInfo.m_dRevClassID = dRevClassID;
      siteInfo.m_siteId = computeSiteId( siteInfo.m_projectDom, dDocName);
    }
    return siteInfo;
  }

  //-- Builds the master project DOM for on-demand sites from the ss_default_project
  //-- resource, using placeholder local data that is restored afterwards.
  public Document createMasterOnDemandSiteInfoProjectDom( Properties props )
    throws ServiceException
  {
    // The handler's own binder is used, so its local data is swapped for a fresh Properties while
    // the resource is read; this means only the placeholder values below are visible, and the
    // cloned original is put back in finally even if loading throws.
    DataBinder binder = m_binder;
    Properties d = binder.getLocalData();
    Properties dataProps = (Properties) (d.clone());

    binder.setLocalData( new Properties() );
    try
    {
      binder.putLocal( "siteId", "InternalMaster" );
      binder.putLocal( "siteLabel", "InternalMaster" );
      binder.putLocal( "initialNodeId", "0" );
      binder.putLocal( "initalNodeId", "0" );
      binder.putLocal( "rootSectionLabel", "Internal" );
      String fileContent = SSCommon.getResourceInclude( "ss_default_project",
                                                        m_service );
      // The resource text is parsed as a Project DOM with an empty name.
      return SSDomLoader.loadDomFromString( "", fileContent, "Project" );
    } finally
    {
      binder.setLocalData( dataProps );
    }
  }


  public Document createOnDemandSiteInfoProjectDom( Properties props )
    throws ServiceException
  {
    //-- TEST FOR required FIELDS
    String[] validationRequiredFields = {
      "siteId",
      "siteLabel"
    };
    for( int i=0; i<validationRequiredFields.length; i++ )
    {
      String field = validationRequiredFields[i];
      String fieldValue = props.getProperty( field );
      if( fieldValue == null || fieldValue.length() == 0 )
      {
        final String msg = LocaleUtils.encodeMessage("csMissingVirtualSiteProperty", null, field);
        throw new ServiceException(msg);
      }
    }

    if( m_masterOnDemandDom == null )
    {
      m_masterOnDemandDom =  createMasterOnDemandSiteInfoProjectDom( props );
    }
    // A deep clone, so the attributes set below change only this site's copy.
    Document dom = (Document) m_masterOnDemandDom.cloneNode( true );
    Element projectElement = (Element) getFirstChildElementWithName( dom, "project" );
    if( projectElement != null )
    {
      for( Enumeration en = props.keys(); en.hasMoreElements();  )
      {
        String field = (String) en.nextElement();
        String value = props.getProperty( field );
        // Only recognised property names become attributes on the project element; all others are
        // ignored except urlDirName, which is handled below.
        if( isOnDemandSiteProperty( field ) )
        {
          //-- These properties will be flattened into attributes on the main <project> node
          projectElement.setAttribute( field, value );
        }
      }
      Element firstchildSection = (Element) getFirstChildSection( projectElement );
      String urlDirNameValue = props.getProperty( "urlDirName" );
      // urlDirName goes on the first child section, and only when it is non-empty; otherwise the
      // master's value is kept.
      if (urlDirNameValue != null && urlDirNameValue.length()!=0) {
        firstchildSection.setAttribute( "urlDirName", urlDirNameValue );
      }
    }
   return dom;
  }

  public static boolean isOnDemandSiteProperty( String field )
  {
    boolean isProjectField = false;
    // Uses exact, case-sensitive equals against positions 1 to 3 and 5 to 9, so the names at
    // positions 0 and 4, and any beyond 9, never match; a null field throws.
    if( field.equals( ON_DEMAND_SITE_FIELD_NAMES[1] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[2] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[3] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[5] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[6] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[7] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[8] )
        || field.equals( ON_DEMAND_SITE_FIELD_NAMES[9] ))
    {
      isProjectField = true;
    }
    return isProjectField;
  }


  /**
   * Computes siteId from the siteId attribute of the project node, falling
   * back to dDocName when it is missing or empty.
   */
  protected String computeSiteId( Document dom, String dDocName )
  {
    Node projectNode = getFirstChildElementWithName(dom, "project");
    String siteId = getNodePropertyAllowMissing( projectNode, "siteId" );
    // Example: a project node with siteId="" and dDocName "PROJ1" yields site id "PROJ1".
    if (siteId == null || siteId.length()==0) {
      siteId = dDocName;
    }
    return siteId;
  }

  /**
   * Loads Document object for the project.  The projects directory lock is
   * expected to be held.
   */
  protected Document loadProjectDomFromFile(
    String dDocName,
    String fullFilePath)
    throws ServiceException
  {
    if( SystemUtils.m_verbose )
    {
      SystemUtils.trace( "jalvivex-projects", "Loading project '"
                         + dDocName + "' DOM from " + fullFilePath );
    }

    assertLock( "projectsDirReserve" );
    // The file is parsed and checked as type "Project"; a parse failure comes back as a
    // ServiceException.
    Document projectDom = SSDomLoader.loadDomFromFile(
      m_service, dDocName, fullFilePath, "Project" );

    return projectDom;
  }


  /**
   * Maps projectFile to websiteObject for processing by validateWebsiteObject.
   */
  public void mapProjectValidationParams()
    throws ServiceException
  {
    String projectFilePath = SSCommon.getRequiredLocal( m_binder, "projectFile:path" );
    // Copies the project path into the generic keys, so this must run before validateWebsiteObject
    // in the same request.
    m_binder.putLocal( "websiteObject:path", projectFilePath );
    m_binder.putLocal( "websiteObjectType", "Project" );
  }

  /**
   * An exception will be thrown if websiteObject:path is not valid.
   */
  public void validateWebsiteObject()
    throws ServiceException
  {
    String filePath = SSCommon.getRequiredLocal( m_binder, "websiteObject:path" );
    String type = SSCommon.getRequiredLocal( m_binder, "websiteObjectType" );
    // The loaded DOM is discarded; only whether loading throws matters, and no dDocName is passed.
    SSDomLoader.loadDomFromFile( m_service, null, filePath, type );
  }

  protected void populateNodeIdMaps( SiteInfo sii )
    throws ServiceException
  {

    // Returns every section element at any depth, in document order, so nested sections are mapped
    // too.
    NodeList nl = sii.m_projectDom.getElementsByTagName( "section" );
    if( nl != null )
    {
      int len = nl.getLength();
      for( int i = 0; i < len; ++i )
      {
        Node node = nl.item( i );
        if( node != null )
        {
          // Every section must carry a nodeId; a non-null return from put means the id was already
          // mapped, and the exception then leaves the map partly filled.
          String nodeId = getNodePropertyMustExist( node, "nodeId" );
          if( sii.m_htNodeIdToNode.put( nodeId, node ) != null )
          {
            String msg = LocaleUtils.encodeMessage( "csSSDuplicateNodeIds", null, nodeId );
            throw new ServiceException( msg );
          }
        }
      }
    }
  }


  /*
   * Removes the node ids found under the given node from the site's node id
   * map, adding each to f_drsetRemovedNodes when it is given.
   */
  void unPopulateNodeIdMaps( final SiteInfo f_siteInfo,
    final Node expectedRootNode, final DataResultSet f_drsetRemovedNodes )
    throws ServiceException
 {
    // Removes the id of each walked node, skips nodes without a nodeId, and returns 0 from every
    // hook.
    HierarchyWalkerCallback callback = new HierarchyWalkerCallback()
    {
      public int callback(
        Node currentNode,
        String parentLabel,
        int explicitDepth,
        int nodeLevel )
        throws ServiceException
      {
        String nodeId = getNodePropertyAllowMissing( currentNode, "nodeId" );
        if (nodeId != null)
        {
            f_siteInfo.m_htNodeIdToNode.remove( nodeId );
            if (f_drsetRemovedNodes != null)
            {
              // The node id goes into column 0 of an otherwise empty row, so the removed-nodes set
              // must have at least one column.
              Vector v = f_drsetRemovedNodes.createEmptyRow();
              v.setElementAt( nodeId, 0 );
              f_drsetRemovedNodes.addRow( v );
            }
        }
        return 0;
      }
      public int finishLevel( int drawDepth )
      { return 0; }
      public void finish()
      { }
    };
    StandardHierarchyWalker walker = new StandardHierarchyWalker( callback, false );
    walker.walk( expectedRootNode );
  }


  void refreshNodeIdMaps( SiteInfo sii, String oldNodeId, String newNodeId, Node target )
  {
    // The old id is removed even when no new mapping is made, so passing a null or empty
    // newNodeId, or a null target, simply drops the mapping.
    if( oldNodeId != null )
    {
      sii.m_htNodeIdToNode.remove( oldNodeId );
    }
    if( newNodeId != null && newNodeId.length() != 0 && target != null )
    {
      sii.m_htNodeIdToNode.put( newNodeId, target );
    }

  }

  /**
   * Fill in hash of custom property names to defined types.
   */
  protected void populateCustomPropertyTypeMap( SiteInfo siteInfo )
  {
    try
    {
      // Cleared first so that old types are gone even when the definitions are empty or reading
      // them fails.
      siteInfo.m_customPropertiesTypeMap.clear();
      ResultSet customPropDefs = getCustomNodePropertyDefs( siteInfo, false );
      FieldInfo nameFI = new FieldInfo();
      FieldInfo typeFI = new FieldInfo();

      // Both the "name" and "type" fields must exist; first() is called inside the condition and
      // again below to start the loop at the first row.
      if(customPropDefs!=null && !customPropDefs.isEmpty()
         && customPropDefs.first()
         && customPropDefs.getFieldInfo( "name", nameFI )
         && customPropDefs.getFieldInfo( "type", typeFI ) )
      {
        customPropDefs.first();
        while (customPropDefs.isRowPresent())
        {
          String propName = customPropDefs.getStringValue( nameFI.m_index );
          String propType = customPropDefs.getStringValue( typeFI.m_index );
          // Rows with a null name or type are skipped, and a repeated name keeps the last type
          // read.
          if(propName != null && propType != null)
          {
            siteInfo.m_customPropertiesTypeMap.setProperty( propName, propType );
          }
          customPropDefs.next();
        }
      }
    }
    catch (ServiceException e)
    {
      // The failure is only printed, leaving the map with whatever was filled before it.
      e.printStackTrace();
    }
  }


  /**
   * Exception is thrown if the site id is missing or already used by a
   * loaded or stopped site.
   */
  public void validateSiteUniqueness()
    throws ServiceException
  {
    String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
    // An id is taken when it belongs to either a loaded site or a stopped one.
    if( siteExists( siteId ) || ( null != getStoppedSiteInfo( siteId )))
    {
      String msg = LocaleUtils.encodeMessage( "csSSSiteIdAlreadyExists", null, siteId );
      throw new ServiceException( msg );
    }
  }

  protected boolean siteExists( String siteId )
  {
    boolean bSiteExists = false;
    try
    {
      // Existence is judged by whether reserveSiteInfo throws; any ServiceException counts as not
      // existing, and a successful reservation is released at once.
      SiteInfo siteInfo = reserveSiteInfo( siteId, false, null, true );
      bSiteExists = true;
      releaseSiteInfo( siteInfo, false, null );
    }
    catch( ServiceException exception )
    {
      bSiteExists = false;
    }
    return bSiteExists;
  }

  /**
   * Generate a default project file.  It reads the ss_default_project component
   * resource, writes it to a temp file and sets that file as the primary file.
   */
  public void generateDefaultProjectFile()
    throws ServiceException
  {
    String fileContent = SSCommon.getResourceInclude( "ss_default_project",
                                                      m_service );
    // The file counter gives each generated file a unique name in the temporary directory.
    String newFileName  = DataBinder.getNextFileCounter() + ".xml";
    String filePath = DataBinder.getTemporaryDirectory() + newFileName;
    try
    {
      FileOutputStream fos = new FileOutputStream( filePath );
      // The resource text is written as UTF-8.
      OutputStreamWriter out = new OutputStreamWriter( fos, "UTF8" );
      out.write( fileContent );
      out.close();
    }
    catch( Exception e )
    {
      m_service.createServiceException( null, e.getMessage() );
    }

    // Registered as a temp file on the binder; primaryFile holds the bare name and
    // primaryFile:path the full path.
    m_binder.addTempFile( filePath );
    m_binder.putLocal( "primaryFile", newFileName );
    m_binder.putLocal( "primaryFile:path", filePath );
  }


  public void reloadProject()
    throws ServiceException, DataException
  {
    String strDocName = m_binder.getLocal( "dDocName" );
    // Without a dDocName in local data, nothing is reloaded.
    if( null != strDocName )
    {
      loadProject( strDocName );
    }
  }

  /**
   * Handles change.dat modification events.  Projects are first checked
   * without reserving the site info map; only if a change is found is the
   * map reserved exclusively and the change handled.
   */
  public void handleProjectReloadMonitorChange( String path,
                                                   boolean bDeleted,
                                                   long oldVal,
                                                   long curVal )
    throws ServiceException
  {
    if( SystemUtils.m_verbose )
    {
      SystemUtils.trace( "jalvivex-projects", "Detected change.dat timestamp change, checking projects." );
    }

    // check first without reserving the map
    if(handleProjectReloadMonitorChangeEx(false))
    {
      reserveSiteInfoMap( true );
      try
      {
        handleProjectReloadMonitorChangeEx(true);
      }
      finally
      {
        releaseSiteInfoMap( true );
      }
    }
  }


  /**
   * Holds only what activateSiteInfo records for a stopped site; m_stoppedErrorPageDocName comes
   * from the project's stoppedStateDocName attribute and may be null.
   */
  public static class StoppedSiteInfo
  {
    String m_siteId;
    String m_siteLabel;
    String m_dDocName;
    String m_stoppedErrorPageDocName;

    public StoppedSiteInfo()
    {
      m_siteId = null;
      m_siteLabel = null;
      m_dDocName = null;
      m_stoppedErrorPageDocName = null;
    }
  }

  /**
   * Hooks called by StandardHierarchyWalker as it walks the nodes; unPopulateNodeIdMaps implements
   * them and returns 0 from each.
   */
  public interface HierarchyWalkerCallback
  {
    public int callback(  Node currentNode,
                          String parentLabel,
                          int explicitNodeLevel,
                          int nodeLevel )
      throws ServiceException;

    public int finishLevel( int drawDepth )
      throws ServiceException;

    public void finish();
  }
}
