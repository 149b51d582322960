package jalvivex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSHierarchyServiceHandler extends ServiceHandler
{

	public static abstract interface HierarchyWalker
	{
		public abstract void setCallback( HierarchyWalkerCallback callback );

		public abstract int walk( Node nd ) throws ServiceException;
	};

	protected ResultSet getNodeDeclaredPages( Node nd ) throws ServiceException {
		DataResultSet drs = null;
		Node decl = getFirstChildElementWithName( nd, "declaredPages" );
		if( decl != null )
		{
			drs = new DataResultSet( SS_SITE_ASSETS_FIELD_NAMES );
			populateResultSetFromChildElements( drs, decl );
		}
		return drs;
	}

	public void setNodeDeclaredPages() throws ServiceException {
		SiteInfo si = reserveSiteInfo( m_binder.getLocal( "siteId" ), true );
		try
		{
			Node nd = getNode( si, m_binder.getLocal( "nodeId" ) );
			verifyNodeSecurity( nd, 2 );
			ResultSet rsInput = m_binder.getResultSet( "SiteAssets" );
			if( rsInput == null )
			{
				String msg = LocaleUtils.encodeMessage( "csSSInvalidSiteAssetsFormat", null );
				throw new ServiceException( msg );
			}
			FieldInfo fi = new FieldInfo();
			if(    !rsInput.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[0], fi )
			    || !rsInput.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[1], fi )
			    || !rsInput.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[2], fi ) )
			{
				String msg = LocaleUtils.encodeMessage( "csSSInvalidSiteAssetsFormat", null );
				throw new ServiceException( msg );
			}
			setDeclaredPages( nd, rsInput );
			setProjectOutOfDate( si );
		}
		finally
		{
			releaseSiteInfo( si, true );
		}
	}

	void setDeclaredPages( Node nd, ResultSet rsInput )
	{
		populateElementFromResultSet( nd, rsInput, "declaredPages", "declaredItem", "section", false );
	}

	static String getTempProjectFilePath( String projectName ) throws ServiceException
	{
		String tempProjectPath = getTempProjectsPath();
		FileUtils.checkOrCreateDirectory( tempProjectPath, 3 );
		return  tempProjectPath + projectName + ".xml";
	}

	static String getTempProjectInitialChangeTimeFilePath( String projectName ) throws ServiceException
	{
		String tempProjectPath = getTempProjectsPath();
		FileUtils.checkOrCreateDirectory( tempProjectPath, 3 );
		return  tempProjectPath + projectName + ".ood";
	}

	public static String getAutoCheckinBusyFilePath() throws ServiceException
	{
		String tempProjectPath = getTempProjectsPath();
		return tempProjectPath + "AutoCheckinBusy.dat";
	}

	public static String getTempProjectsPath()
	{
		String vaultDir = FileUtils.directorySlashes( DirectoryLocator.getVaultDirectory() );
		return vaultDir + "~ssprojects/" ;
	}

	public static String getChangeFilePath() throws ServiceException
	{
		String projectsDir = getTempProjectsPath();
		FileUtils.checkOrCreateDirectory( projectsDir, 3 );
		return projectsDir + "change.dat";
	}

	public static String getSiteConfigDir()
	{
		return SSCommon.getComponentDataDir();
	}

	protected void getNodeFriendlyUrls( String siteId, String nodeId, Properties nodeInfo )
		throws ServiceException
	{
		String ssFriendlyPrimaryUrl   = getFriendlyUrl( siteId, nodeId, false );
		String ssFriendlySecondaryUrl = getFriendlyUrl( siteId, nodeId, true  );
		nodeInfo.put( "ssFriendlyPrimaryUrl"  , ssFriendlyPrimaryUrl   );
		nodeInfo.put( "ssFriendlySecondaryUrl", ssFriendlySecondaryUrl );
	}

	protected static Properties getNodeAttributesAsProperties( Node nd )
	{
		Properties nodeInfo = new Properties();
		NamedNodeMap nodeInfoNodes = nd.getAttributes();
		int len = nodeInfoNodes.getLength();
		for( int i=0; i < len; ++i )
		{
			Node child = nodeInfoNodes.item(i);
			nodeInfo.put( child.getNodeName(), child.getNodeValue() );
		}
		return nodeInfo;
	}

	protected Node getHierarchyRootNode( SiteInfo si ) throws ServiceException
	{
		Node hierarchyRoot = null;
		Node projectRootNode = getProjectRootNode( si );
		if( projectRootNode != null )
		{
			hierarchyRoot = getFirstChildSection( projectRootNode );
		}
		if( hierarchyRoot == null )
		{
			String msg = LocaleUtils.encodeMessage( "csSSRootSectionNotFound", null, si.m_siteId );
			throw new ServiceException( msg );
		}
		return hierarchyRoot;
	}

	protected void getAllNodeIdsInSite( String siteId, Vector vNodeIds, boolean bVerifySecurity ) throws ServiceException
	{
		SiteInfo si = reserveSiteInfo( siteId, false );
		try
		{
			Node hierarchyRoot = getHierarchyRootNode( si );
			if( bVerifySecurity )
			{
				verifyNodeSecurity( hierarchyRoot, 1 );
			}
			HierarchyWalker hw = new StandardHierarchyWalker( null, false );
			hw.setCallback( new NodeIdCollectorHierarchyCallback( vNodeIds ) );
			hw.walk( hierarchyRoot );
		}
		finally
		{
			releaseSiteInfo( si, false );
		}
	}

	public class NodeIdCollectorHierarchyCallback implements HierarchyWalkerCallback
	{
		Vector m_vNodeIds = null;

		NodeIdCollectorHierarchyCallback( Vector vNodeIds )
		{
			m_vNodeIds = vNodeIds;
		}

		public int callback( Node nd, String ndName, int level, int index )
				throws ServiceException
		{
			if( nd != null )
			{
				String nodeId = getNodePropertyAllowMissing( nd, "nodeId" );
				if( nodeId != null )
				{
					m_vNodeIds.add( nodeId );
				}
			}
			return 0;
		}

		public int finishLevel( int level )
				throws ServiceException
		{
			return 0;
		}

		public void finish()
		{
		}

	};

	protected Node getProjectRootNode( SiteInfo si ) throws ServiceException
	{
		return getProjectRootNode( si.m_projectDom );
	}

	protected static Node getProjectRootNode( Document projectDom )
	{
		Node projectRootNode = null;
		if( projectDom != null )
		{
			for( Node child=projectDom.getFirstChild(); child != null; child = child.getNextSibling() )
			{
				if( (child instanceof Element) && "project".equals( child.getNodeName() ) )
				{
					projectRootNode = child;
					break;
				}
			}
		}
		return projectRootNode;
	}

	protected Node getFirstChildElementWithName( Node nd, String nodeType )
	{
		return getFirstChildElementWithNameEx( nd, nodeType, false );
	}

	Node getFirstChildElementWithNameEx( Node nd, String nodeType, boolean bContributorRuleFilter )
	{
		Node firstChild = null;
		NodeList children = nd.getChildNodes();
		int len = children.getLength();
		for( int i=0; i < len; ++i )
		{
			Node child = children.item( i );
			if( !(child instanceof Element) )
			{
				continue;
			}
			if( bContributorRuleFilter && nodeType.equals( "section" ) )
			{
				if( !okAccessContribOnlyNode( child ) )
				{
					continue;
				}
			}
			String name = child.getNodeName();
			if( name != null && name.equals( nodeType ) )
			{
				firstChild = (Element) child;
				break;
			}
		}
		return firstChild;
	}

	protected boolean okAccessContribOnlyNode( Node child )
	{
		boolean okNode = true;
		String contributorOnly = getNodePropertyAllowMissing( child, "contributorOnly" );
		boolean bContributorOnlyNode = StringUtils.convertToBool( contributorOnly, false );
		boolean bSSContributor = StringUtils.convertToBool( m_binder.getLocal( "SSContributor" ), false );
		if( bContributorOnlyNode && !bSSContributor )
		{
			okNode = false;
		}
		return okNode;
	}

	static Node getNode( SiteInfo si, String nodeId )
			throws ServiceException
	{
		Node nd = null;
		if( nodeId == null || nodeId.length() == 0 )
		{
			String msg = LocaleUtils.encodeMessage( "csSSNodeIdInvalid", null, (si != null) ? si.m_siteId : null, nodeId );
			throw new ServiceException( msg );
		}
		if( nodeId.equals( "0" ) && SystemUtils.isActiveTrace( "jalvivex-ondemand" ) )
		{
			String msg = LocaleUtils.encodeMessage( "csRequestForNodeId0", null );
			SystemUtils.dumpException( "jalvivex-ondemand", new ServiceException( msg ) );
		}
		if( si != null )
		{
			nd = (Node) si.m_htNodeIdToNode.get( nodeId );
		}
		if( nd == null )
		{
			String msg = LocaleUtils.encodeMessage( "csSSNodeNotFound", null, (si != null) ? si.m_siteId : null, nodeId );
			throw new ServiceException( msg );
		}
		return nd;
	}

	void populateResultSetFromChildElements( DataResultSet drs, Node parent )
	{
		NodeList children = parent.getChildNodes();
		int len = children.getLength();
		for( int i=0; i < len; ++i )
		{
			Node child = children.item(i);
			if( child instanceof Element )
			{
				addRowFromElement( drs, child );
			}
		}
	}

	void addRowFromElement( DataResultSet drs, Node child )
	{
		Vector vRow = drs.createEmptyRow();
		int nFields = drs.getNumFields();
		for( int i=0; i < nFields; ++i )
		{
			String fieldName = drs.getFieldName(i);
			String value = getNodePropertyAllowMissing( child, fieldName );
			if( value != null )
			{
				vRow.setElementAt( value, i );
			}
		}
		drs.addRow( vRow );
	}

	protected String getDomInsertBeforeElementName( Node parent, String nodeType )
	{
		String[] orderedElementNames = { "section", "customPropertyDefinitions", "assetCategories", "environmentProperties" };
		boolean nextOkBeforeElem = false;
		String result = null;
		for( int i=0; i < orderedElementNames.length; ++i )
		{
			String candidateElemName = orderedElementNames[i];
			if( nextOkBeforeElem )
			{
				Node existingIdenticalElement = getFirstChildElementWithName( parent, candidateElemName );
				if( existingIdenticalElement != null )
				{
					result = candidateElemName;
					break;
				}
				continue;
			}
			if( candidateElemName.equals( nodeType ) )
			{
				nextOkBeforeElem = true; // Next element would be inserted before...
			}
		}
		return result;
	}

	void populateElementFromResultSet( Node parent, ResultSet rs, String elemName, String rowElemName )
	{
		populateElementFromResultSet( parent, rs, elemName, rowElemName, false );
	}

	void populateElementFromResultSet( Node parent, ResultSet rs, String elemName, String rowElemName, boolean bRowContentElementNotAttributes )
	{
		populateElementFromResultSet( parent, rs, elemName, rowElemName, getDomInsertBeforeElementName( parent, elemName ), bRowContentElementNotAttributes );
	}

	void populateElementFromResultSet( Node   parent
	                                 , ResultSet rs
	                                 , String elemName
	                                 , String rowElemName
	                                 , String insertBeforeElemName
	                                 , boolean bRowContentElementNotAttributes
	                                 )
	{
		Document doc = parent.getOwnerDocument();
		Node existingElem = getFirstChildElementWithName( parent, elemName );
		if( existingElem != null )
		{
			parent.removeChild( existingElem );
		}
		if( rs.first() && !rs.isEmpty() )
		{
			Element elem = doc.createElement( elemName );
			Node   insertBeforeNode = null;
			if( insertBeforeElemName != null )
			{
				insertBeforeNode = getFirstChildElementWithName( parent, insertBeforeElemName );
			}
			parent.insertBefore( elem, insertBeforeNode );
			int fieldCount = rs.getNumFields();
			rs.first();
			while( rs.isRowPresent() )
			{
				Element rowElem = doc.createElement( rowElemName );
				for( int i=0; i < fieldCount; ++i )
				{
					String name  =  rs.getFieldName(i);
					String value =  rs.getStringValue(i);
					if( !bRowContentElementNotAttributes || (value.length() != 0) )
					{
						rowElem.setAttribute( name, value );
					}
				}
				elem.appendChild( rowElem );
				rs.next();
			}
		}
	}

	static Document getProjectDom( SiteInfo si ) throws ServiceException
	{
		return si.m_projectDom;
	}

	static Node getParentSection( Node nd )
	{
		Node prntSection = null;
		Node parent = nd.getParentNode();
		if(    parent != null
		    && (parent instanceof Element) && parent.getNodeName().equals( "section" ) )
		{
			prntSection = parent;
		}
		return prntSection;
	}

	Node getFirstChildSection( Node nd )
	{
		return getFirstChildSectionEx( nd, false );
	}

	Node getFirstChildSectionEx( Node nd, boolean bContributorRuleFilter )
	{
		return getFirstChildElementWithNameEx( nd, "section", bContributorRuleFilter );
	}

	Node getSiblingSection( Node nd, boolean next )
	{
		return getSiblingSectionEx( nd, next, false );
	}

	Node getSiblingSectionEx( Node nd, boolean next, boolean bContributorOnlyFilter )
	{
		Node section = null;
		Node nd2 = nd;
		while( (nd2 = (next) ? nd2.getNextSibling() : nd2.getPreviousSibling() ) != null )
		{
			if( nd2 instanceof Element )
			{
				if( nd2.getNodeName().equals( "section" ) )
				{
					if( bContributorOnlyFilter )
					{
						if( !okAccessContribOnlyNode( nd2 ) )
						{
							continue;
						}
					}
					section = nd2;
					break;
				}
			}
		}
		return section;
	}

	static final String[] SS_SITE_ASSETS_FIELD_NAMES = { "Type", "Spec", "ssTargetNodeId" };

	static ReadWriteLock  m_siteInfoMapLock;

	static Lock m_projectsDirectorySync;

	static Hashtable m_htSiteIdToSiteInfo;

	public void reserveProjectsDirectory() throws ServiceException
	{
		boolean initialReservation = false;
		try
		{
			int count = SSCommon.getEvaluationDataStackSize( m_service, "JalviVexProjectsDirectoryReservations" );
			if( count == 0 )
			{
				pushLockAccess( "projectsDirSync" );
				m_projectsDirectorySync.lock();
				initialReservation = true;
				pushLockAccess( "projectsDirReserve" );
				FileUtils.reserveDirectory( getTempProjectsPath() );
			}
			SSCommon.pushEvaluationData( m_service, "JalviVexProjectsDirectoryReservations", Boolean.TRUE );
		}
		catch( Exception e )
		{
			if( initialReservation )
			{
				popLockAccess( "projectsDirSync" );
				m_projectsDirectorySync.unlock();
			}
			throw new ServiceException( e );
		}
	}

	public void releaseProjectsDirectory()
	{
		SSCommon.popEvaluationData( m_service, "JalviVexProjectsDirectoryReservations" );
		int count = SSCommon.getEvaluationDataStackSize( m_service, "JalviVexProjectsDirectoryReservations" );
		if( count == 0 )
		{
			popLockAccess( "projectsDirReserve" );
			FileUtils.releaseDirectory( getTempProjectsPath() );
			popLockAccess( "projectsDirSync" );
			m_projectsDirectorySync.unlock();
		}
	}

	public static void reserveSiteInfoMap( boolean writeLock ) throws SSSiteLockServiceException
	{
		try
		{
			if( writeLock )
			{
				pushLockAccess( "W-siteInfoMapLock" );
				m_siteInfoMapLock.writeLock().lock();
			}
			else
			{
				pushLockAccess( "R-siteInfoMapLock" );
				m_siteInfoMapLock.readLock().lock();
			}
		}
		catch( Exception e )
		{
			String msg = LocaleUtils.encodeMessage( (writeLock) ? "csSSFailedToObtainWriteLock" : "csSSFailedToObtainReadLock", null );
			throw new SSSiteLockServiceException( msg, e );
		}
	}

	protected void reserveSiteInfoLock( SiteInfo si, boolean writeLock ) throws SSSiteLockServiceException
	{
		try
		{
			si.lock( writeLock );
			if( m_bTrackLockCounts )
			{
				incrementLockCount( "SSSiteInfoLockCount" );
			}
		}
		catch( Exception e )
		{
			String msg = LocaleUtils.encodeMessage( (writeLock) ? "csSSFailedToObtainWriteLock" : "csSSFailedToObtainReadLock", null );
			throw new SSSiteLockServiceException( msg, e );
		}
	}

	protected void releaseSiteInfoLock( SiteInfo si, boolean writeLock )
	{
		si.unlock( writeLock );
		if( m_bTrackLockCounts )
		{
			incrementLockCount( "SSSiteInfoUnlockCount" );
		}
	}

	protected void releaseSiteInfo( SiteInfo si, boolean writeLock, Workspace ws )
	{
		if( writeLock )
		{
			releaseProjectsDirectory();
		}
		releaseSiteInfoLock( si, writeLock );
		releaseSiteInfoMap( false );
		deAllocateDatabaseConnection( ws );
	}

	protected void releaseSiteInfo( SiteInfo si, boolean writeLock )
	{
		releaseSiteInfo( si, writeLock, m_workspace );
	}

	public static void releaseSiteInfoMap( boolean writeLock )
	{
		if( writeLock )
		{
			popLockAccess( "W-siteInfoMapLock" );
			m_siteInfoMapLock.writeLock().unlock();
		}
		else
		{
			popLockAccess( "R-siteInfoMapLock" );
			m_siteInfoMapLock.readLock().unlock();
		}
	}

	protected SiteInfo reserveSiteInfo( String siteId, boolean writeLock, Workspace ws, boolean suppressOnDemandReload ) throws ServiceException
	{
		SiteInfo si = null;
		// The database connection is allocated before any of the locks are taken.
		allocateDatabaseConnection( ws );
		try
		{
			si = reserveSiteInfoInner( siteId, writeLock, suppressOnDemandReload );
		}
		catch( ServiceException se )
		{
			deAllocateDatabaseConnection( ws );
			throw se;
		}
		catch( Exception e )
		{
			deAllocateDatabaseConnection( ws );
			throw new ServiceException( e );
		}
		return si;
	}

	protected SiteInfo reserveSiteInfoInner( String siteId, boolean writeLock, boolean suppressOnDemandReload ) throws ServiceException
	{
		SiteInfo si = null;
		reserveSiteInfoMap( false );
		try
		{
			si = getSiteInfoEx( siteId );
			reserveSiteInfoLock( si, writeLock );
			boolean needONDReload = false;
			boolean needDW = false;
			if( writeLock )
			{

				if( m_service.isConditionVarTrue( "JalviVexProjectWriteWasDelayed" ) )
				{
					if( si.m_strDelayWriteId == null || !si.m_strDelayWriteId.equals( getDelayWriteId() ) )
					{
						String msg = LocaleUtils.encodeMessage( "csSSDelayWriteInterrupted", null, si.m_dDocName );
						releaseSiteInfoLock( si, writeLock );
						SystemUtils.trace( "jalvivex-projects", "Delay write interrupted - missing or invalid id" );
						throw new ServiceException( msg );
					}
				}
				else if( si.m_strDelayWriteId != null )
				{
					String curDelayWriteId = getDelayWriteId();
					if( !si.m_strDelayWriteId.equals( curDelayWriteId ) )
					{
						SystemUtils.trace( "jalvivex-projects", "Detected another delay write - forcing reload" );
						reserveSiteInfoLock( si, true );
						needDW = true;
						needONDReload = true;
					}
				}
			}
			if( !suppressOnDemandReload && si.m_isOnDemand)
			{
				// Re-acquire with an extra write lock held, then check again under it
				releaseSiteInfoLock( si, writeLock );
				reserveSiteInfoLock( si, true );
				reserveSiteInfoLock( si, writeLock );
				if( !suppressOnDemandReload && si.m_isOnDemand)
				{
					needONDReload = true;
				}
			}
			if( writeLock || needONDReload )
			{
				try
				{
					reserveProjectsDirectory();
					try
					{
						if( needONDReload )
						{
							if( needDW )
							{
								SystemUtils.trace( "jalvivex-projects", "Invalidating delay-write for project: "+si.m_dDocName+" ("+si.m_siteId+")" );
							}
							else
							{
								SystemUtils.trace( "jalvivex-projects", "Loading On-Demand project: "+si.m_dDocName+" ("+si.m_siteId+")" );
							}
							reloadStaleProject( si );
						}
						else
						{
							checkForStaleSiteInfo( si );
						}
						if( !writeLock )
						{
							releaseProjectsDirectory();
						}
					}
					catch( Exception e )
					{
						releaseProjectsDirectory();
						SystemUtils.dumpException( null, e );
						throw e;
					}
				}
				catch( Exception e )
				{
					releaseSiteInfoLock( si, writeLock );
					throw e;
				}
				finally
				{
					if( needONDReload )
					{
						releaseSiteInfoLock( si, true );
					}
				}
			}
		}
		catch( SSSiteLockServiceException e )
		{
			releaseSiteInfoMap( false );
			String msg = LocaleUtils.encodeMessage( (writeLock) ? "csSSFailedToObtainWriteLock" : "csSSFailedToObtainReadLock", null );
			throw new ServiceException( msg, e );
		}
		catch( ServiceException e )
		{
			releaseSiteInfoMap( false );
			throw e;
		}
		catch( Exception e )
		{
			releaseSiteInfoMap( false );
			throw new ServiceException( e );
		}
		return si;
	}

	protected SiteInfo reserveSiteInfo( String siteId, boolean writeLock ) throws ServiceException
	{
		return reserveSiteInfo( siteId, writeLock, m_workspace );
	}

	public static void validateSiteId( String siteId ) throws ServiceException
	{
		reserveSiteInfoMap( false );
		try
		{
			getSiteInfoEx( siteId );
		}
		finally
		{
			releaseSiteInfoMap( false );
		}
	}

	static SiteInfo getSiteInfoEx( String siteId ) throws ServiceException
	{
		SiteInfo si = null;
		if( siteId != null )
		{
			String lowerSiteId = siteId.toLowerCase();
			si = (SiteInfo) m_htSiteIdToSiteInfo.get( lowerSiteId );
		}
		if( si == null )
		{
			String msg = LocaleUtils.encodeMessage( "csSSInvalidSiteId", null, siteId );
			throw new ServiceException( msg );
		}
		return si;
	}

	protected SiteInfo reserveSiteInfo( boolean writeLock ) throws ServiceException
	{
		SiteInfo si = reserveSiteInfo( SSCommon.getRequiredLocal( m_binder, "siteId" ), writeLock );
		if( si != null )
		{
			m_binder.putLocal( "siteId", si.m_siteId );
		}
		return si;
	}

	public static boolean m_bTrackLockCounts;
}
