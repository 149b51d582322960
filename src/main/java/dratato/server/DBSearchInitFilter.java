/*
 * Prepares database search at startup and keeps zone flags in step on later notifications.
 * doFilter records whether the database is DB2 and creates full-text indexes for the columns in
 * DBSearchZoneFields, except on DB2. It also sets zone flags, turns on Oracle sync support for
 * newer versions and registers this object for the dynamicqueries subject. On a notification,
 * loadBinder keeps the context's workspace, and refresh reruns the zone update with it.
 */
package dratato.server;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Vector;

/**
 * Init filter for the DBSearch engines.
 * This filter : <ul>
 * <li>Creates full-text indexes for the configured zone fields (except on DB2)</li>
 * <li>Updates the zone settings of the database search collections</li>
 * <li>Registers for "dynamicqueries" subject notifications</li>
 * </ul>
 */
public class DBSearchInitFilter extends SubjectCallbackAdapter implements FilterImplementor
{
	/**
	 * Set by doFilter, and by refresh while still false; it chooses between zone flags driven by
	 * the list and flags driven by the database.
	 */
	protected boolean m_isDB2 = false;

	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt ) 
	throws DataException, ServiceException
	{
		String dbType = ws.getProperty( "DatabaseType" ).toLowerCase();
		m_isDB2 = dbType.indexOf( "db2" ) >= 0;
		if( m_isDB2 )
		{
			SharedObjects.putEnvironmentValue("IsDB2", "true" );
		}
		String cols = SharedObjects.getEnvironmentValue( "DBSearchZoneFields" );
		String engine = SharedObjects.getEnvironmentValue(
				"SearchIndexerEngineName" );
		// Full-text indexes are not created on DB2.
		if( !m_isDB2 )
		{
			DBSearchIndexUtil.checkAndAddFTIndex( engine, cols, ws );
		}
		updateDatabaseZoneFields( engine, cols, ws );	
		
		String dbVersion = ws.getProperty("DatabaseVersion");
		if( dbType.indexOf( "oracle" ) > -1 )
		{
			// This is set only after the index creation above, so it affects Oracle indexes
			// created later, not those made during this startup call.
			if( dbVersion.compareTo("10") > 0 )
			{
				DBSearchIndexUtil.m_isOracleSupportUpdate = true;
			}
		}			
		
		SubjectManager.registerCallback( "dynamicqueries", this );
		return 0;
	}
	
	// this method handles the initial setup and field change notifications
	// cols is not null if invoked from doFilter(), null if invoked from refresh()
	public void updateDatabaseZoneFields( String engine, String cols, Workspace ws ) 	
	throws DataException, ServiceException
	{
		// On DB2 the zone flags come only from the configured list, so a refresh, which passes
		// null, changes nothing there.
		if (m_isDB2 )
		{
			if( cols != null )
			{
				Vector v = StringUtils.parseArray(cols,',',',');
				StringBuffer dbft = new StringBuffer();
				StringBuffer db = new StringBuffer();
				int size = v.size();
				for (int i = 0; i < size; i++)
				{
					String col = (String)v.elementAt(i);
					// A prefix before the first dot picks the target: dbft sends the column to the
					// full-text list, any other prefix to the DATABASE list, and no prefix or a
					// leading dot to both. For example, dbft.xA,db.xB,xC gives xA,xC and xB,xC.
					int index = col.indexOf('.');
					boolean addToDBFT = false;
					boolean addToDB = false;
					if( index > 0 )
					{
						String engTag = col.substring(0,index);
						if (engTag.equalsIgnoreCase("dbft"))
						{
							addToDBFT = true;
						}
						else
						{
							addToDB = true;
						}
						col = col.substring(index + 1);
					}
					else
					{
						addToDBFT = addToDB = true;
					}
					if( addToDBFT )
					{
						if( dbft.length() > 0 )
						{
							dbft.append(',');
						}
						dbft.append(col);
					}
					if( addToDB )
					{
						if( db.length() > 0 )
						{
							db.append(',');
						}
						db.append(col);
					}
				}
				// DATABASE is always updated; the full-text collection is updated only when the
				// engine is databasefulltext, ignoring case.
				if( engine.equalsIgnoreCase("databasefulltext") )
				{
					DBSearchIndexUtil.updateZoneFieldInfosWithColumns(engine,dbft.toString());
				}
				DBSearchIndexUtil.updateZoneFieldInfosWithColumns("DATABASE",db.toString());
			}
		}
		else
		{
			// Here the engine name must be exactly upper case, or start with database.fulltext
			// ignoring case.
			if ((engine.equals( "DATABASEFULLTEXT" )||engine.toLowerCase().startsWith("database.fulltext")))
			{
				DBSearchIndexUtil.updateZoneFieldInfos( engine, ws);
			}
			DBSearchIndexUtil.updateZoneFieldInfos( "DATABASE", ws);	
		}		
	}
	
	public void refresh(String subject) 
	throws DataException, ServiceException
	{	
		if (m_workspace != null)		 
		{		 
			if( !m_isDB2 )
			{
				m_isDB2 = m_workspace.getProperty( "DatabaseType" )
					.toLowerCase().indexOf("db2") >= 0;
			}
			String engine = SharedObjects.getEnvironmentValue("SearchIndexerEngineName" );
			updateDatabaseZoneFields( engine, null, m_workspace);
			// Marks the collections as synced only after the update returned without throwing.
			SharedObjects.putEnvironmentValue("IndexCollectionSynced", "1");
		}		
		else
		{
			if( Report.m_verbose )
			{
				SystemUtils.trace("system","Subject refresh is called with workspace undefined. Skipping update of database zone fields" );
			}
		}	 
	}
	
	/** 
	 * remember the workspace of the context for later refreshes.
	 * <p/>
	 */
	@Override
	public void loadBinder( String subject, DataBinder binder, ExecutionContext cxt )
	{
		// try the workspace cached in the context first
		m_workspace = (Workspace)cxt.getCachedObject( "Workspace" );
		// Falls back to the service's workspace when none is cached in the context.
		if (m_workspace == null && cxt instanceof Service)
		{
			// fall back to the service's workspace
			m_workspace = ((Service)cxt).getWorkspace();
		}
		super.loadBinder(subject, binder, cxt);
	}
  
	public static Object idcVersionInfo(Object arg)
	{
		String rev = "dev";
		String info = "$Rev$";
		return "releaseInfo=" + rev + ",releaseRevision=" + info; 
	}
}
