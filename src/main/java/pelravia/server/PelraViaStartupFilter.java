/*
 * Prepares the tracking database once during server startup, acting only on the
 * extraAfterServicesLoadInit filter parameter. It releases the tracker lock directory under the
 * application data directory and connects to the system and tracker database providers. If the
 * tracker database still holds a queryable SctEnhanced table, it drops the listed older tables and
 * their Archive copies. It then ensures SctServiceCounter and SctPluginCounter exist with an
 * increment equal to SctSequenceBlockSize. testDBUpdate fills m_tableList, which dropSctTable
 * reads, so the test must run before any drop. Connection failures are logged and raised; later
 * failures are traced and then raised as well.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.IdcBigIntCounter;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.math.BigInteger;

/**
 * Filter to check the SCT database tables upon startup.
 */
public class PelraViaStartupFilter implements FilterImplementor
	{
	/**
	 * The Content Server database connection
	 */
	private Workspace m_dbCSWorkspace = null;
	
	/**
	 * The PelraVia database connection
	 */
	private Workspace m_dbSctWorkspace = null;
	
	/**
	 * Appended to the end of the probe statement built in testDBUpdate.
	 */
	private String m_trailingSemi = "" ;
	
	/** Definitions for Table Roots */
	protected static final String TABLENAME_SCT_PREFIX   = "Sct" ;
	/**
	 * Table names are built as prefix plus root plus an optional suffix; "Sct" + "Enhanced" +
	 * "Archive" gives SctEnhancedArchive.
	 */
	protected static final String TABLENAME_ARCHIVE_SUFFIX  = "Archive" ;
	protected static final String TABLEROOT_ACCOUNTS     = "Accounts" ;
	protected static final String TABLEROOT_GROUPS       = "Groups" ;
	protected static final String TABLEROOT_USER_ACCOUNT = "UserAccount" ;
	protected static final String TABLEROOT_USER_GROUPS  = "UserGroups" ;
	protected static final String TABLEROOT_USER_INFO    = "UserInfo" ;
	protected static final String TABLEROOT_CUSTOM       = "Custom" ;
	protected static final String TABLEROOT_DOC_INFO     = "DocInfo" ;
	protected static final String TABLEROOT_DOC_META     = "DocMetaDefinition" ;
	protected static final String TABLEROOT_DOC_TYPES    = "DocTypes" ;
	protected static final String TABLEROOT_ENHANCED     = "Enhanced" ;
	protected static final String TABLEROOT_ACCESS_LOG   = "AccessLog" ;
	
	/** Used to flag unknown table root */
	private static final String TABLENAME_UNKNOWN       = "UNKNOWN" ;
	
	
	/**
	 * Table roots dropped by the V7.5 schema upgrade
	 */
  private static final String[] TABLES_TO_DROP = 
    {
      TABLEROOT_ACCOUNTS, TABLEROOT_CUSTOM, TABLEROOT_DOC_INFO,
			TABLEROOT_DOC_META, TABLEROOT_DOC_TYPES, TABLEROOT_ENHANCED 
    };
  
  /*
   * The list of tables in the database
   */
  private String[] m_tableList ;
	
	/**
	 * If called with 'filterParameter', its value is one of
	 * 		extraAfterConfigInit
	 * 		extraBeforeCacheLoadInit
	 * 		initSubjects
	 * 		extraAfterServicesLoadInit
	 */
	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt )
			throws DataException, ServiceException
		{
		// With no "filterParameter" on the context, or a non-String one, the method does nothing
		// and returns 0.
		trace( false, "doFilter", "Function entry ..." ) ;
		
		String param = null;
    Object paramObj = cxt.getCachedObject( "filterParameter" );
    if ( paramObj != null && paramObj instanceof String )
    	{
    	/*
    	 * Handle filters called with parameter
    	 */
    	param = ( String ) paramObj ;
    	
    	trace( false, "doFilter", "Called with param = " + param ) ;
    	
    	Service s = null ;
    	IdcExtendedLoader loader = null ;
    	// A loader context also supplies the workspace when the caller passed none; any other
    	// context gets a loader created through ComponentClassFactory.
    	if( cxt instanceof IdcExtendedLoader )
    		{
    		loader = ( IdcExtendedLoader ) cxt ;
    	    if ( ws == null )
    	    	{
    	    	ws = loader.getLoaderWorkspace() ;
    	    	}
    		}
    	else if ( cxt instanceof Service )
    		{
    		s = ( Service ) cxt ;
    		}
    	if ( loader == null )
    		{
    		loader = ( IdcExtendedLoader ) ComponentClassFactory.createClassInstance( "IdcExtendedLoader", 
    				"zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError" ) ;
    		}
    	// Only extraAfterServicesLoadInit does work; the other three known parameters, and unknown
    	// ones, fall through to return 0.
    	if ( param.equals( "extraAfterConfigInit" ) )
    		{
    		// Nothing to do
    		}
    	else if ( param.equals( "extraBeforeCacheLoadInit" ) )
    		{
    		// Nothing to do
    		}
    	else if ( param.equals( "initSubjects" ) )
    		{
    		// Nothing to do
    		}
    	else if ( param.equals( "extraAfterServicesLoadInit" ) )
    		{
    		/*
    		 * Cleanup the lock directory
    		 */
    		String strDir = DirectoryLocator.getAppDataDirectory() + "pelravia"
    				+ File.separator + "lckdir" ;
      	// The lock directory is released before the workspace check, so it happens even when the
      	// database steps are skipped.
      	FileUtils.releaseDirectory( strDir );
      	
      	// Without a workspace from the caller or the loader, the database checks are skipped.
      	if ( ws == null )
    	    {
    	    return ( 0 ) ;
    	    }
    		trace( false, "PelraViaStartupFilter.doFilter", "Called with 'extraAfterServicesLoadInit'" ) ;
    		doCheckDatabase( loader, ws, binder, cxt ) ;
       	}
      return ( 0 ) ;
    	}
        
		return ( 0 );
		}
	
	/**
	 * Upgrades the SCT tables to the V7.5 schema if needed and checks the sequence counters.
	 */
	protected int doCheckDatabase( IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt )
			throws DataException, ServiceException
		{
		trace( false, "doCheckDatabase", "Function entry ,,," ) ;
		
		// The connection step runs outside the try block, so its ServiceException from showError
		// reaches the caller directly.
		initDBConnection() ;
		
		try
			{
    	trace( false, "doInstall", "Testing database for possible upgrade to SCT V7.5 schema" ) ;
    	// Besides deciding on the upgrade, this call fills m_tableList, which the drops in
    	// updateTables_V75 rely on.
    	boolean upgradeDB = testDBUpdate() ;
    	
    	/*
    	 * If schema update required
    	 *  	drop the old SctXXX and their Archive duplicates
    	 */
    	if ( upgradeDB )
    		{
    		trace( false, "doInstall", "Updating SCT database tables" ) ;
    		updateTables_V75() ;
    		}
			
			checkAndCreateTables( ) ;
			// A SctTableWriter is constructed before the counters are checked; the instance is not
			// kept.
			new SctTableWriter( false ) ;
			trace( false, "doInstall", "Calling checkAndCreateSequenceCounters( )" ) ;
			checkAndCreateSequenceCounters( ) ;
			
			String msg = "Post Install Configuration Complete." ;
			trace( false, "doInstall", msg ) ;
			}
		catch ( Exception e )
			{
			// Any failure in the upgrade, writer or counter steps is traced and then raised to the
			// caller.
			String msg = "Fatal Error: Unexpected Exception " + e ;
			trace( false, "doInstall", msg ) ;
			if ( e instanceof ServiceException )
				throw ( ServiceException ) e ;
			if ( e instanceof DataException )
				throw ( DataException ) e ;
			showError( msg ) ;
			}
		trace( false, "doCheckDatabase", "Function exit ,,," ) ;
		
		return ( 0 ) ;
		}
	
	/**
	 * Creates the SCT tables through SctTableWriter
	 * @throws DataException 
	 * @throws ServiceException 
	 */
	private void checkAndCreateTables( ) throws DataException, ServiceException
		{
	  trace( false, "checkAndCreateTables", "Function Entry - Creating SctTableWriter" ) ;
    // Delegates table creation entirely to SctTableWriter.createTables; exceptions propagate to
    // the caller.
    SctTableWriter tblWriter = new SctTableWriter( false ) ;
	  trace( false, "checkAndCreateTables", "Calling SctTableWriter.createTables( )" ) ;
    tblWriter.createTables( ) ;
    trace( false, "checkAndCreateTables", "Function Complete" ) ;
		return ;
		}
	
	/**
	 * Assumes Sct tables exist and just checks whether the support counters exist
	 * @throws DataException 
	 */
	private void checkAndCreateSequenceCounters( ) throws DataException
		{
		// Both counters go through the same create-or-adjust rules in checkAndCreateCounter.
		checkAndCreateCounter( "SctServiceCounter" ) ;
		checkAndCreateCounter( "SctPluginCounter" ) ;
		return ;
		}
	
	private void updateTables_V75( )
		{
	  int idx ;
	  String tableToDrop ;
    // Each root yields a base drop and an Archive drop; Accounts gives SctAccounts and
    // SctAccountsArchive, so six roots mean up to twelve drops.
    for (idx=0; idx < TABLES_TO_DROP.length; idx++ )
      {
      tableToDrop = TABLES_TO_DROP[ idx ] ;
      dropSctTable( TABLENAME_SCT_PREFIX + tableToDrop ) ;
      dropSctTable( TABLENAME_SCT_PREFIX + tableToDrop + TABLENAME_ARCHIVE_SUFFIX ) ;
      }

		return ;
		}
	
	/**
	 * Drop the passed SCT table from the PelraVia database (not the Content Server database)
	 * 
	 * Return was table dropped or not
	 * 
	 * @param tableName - the table to drop, or its Archive
	 * @return boolean true if the table was dropped
	 */
	private boolean dropSctTable( String tableName )
		{
		// Presence is judged from the table list cached by testDBUpdate, matched
		// case-insensitively, not by a fresh query.
		if ( findTableInList( m_tableList, tableName ) )
			{
			try
				{
				m_dbSctWorkspace.deleteTable( tableName ) ;
				// The connection is released on both the success and failure paths.
				m_dbSctWorkspace.releaseConnection();
				}
			catch ( DataException de )
				{
				m_dbSctWorkspace.releaseConnection();
				trace( false, "dropSctTable", "Unexpected Exception " + de + " dropping table " + tableName) ;
				// A failed drop returns false without rethrowing, so the remaining drops in the
				// loop still run.
				return ( false ) ;
				}
			trace( false, "dropSctTable", "Dropped Table " + tableName) ;
			return ( true ) ;
			}
		
		trace( false, "dropSctTable", "Table " + tableName + " not found.") ;
		return ( false ) ;
		}
	
	/**
	 * Check whether a counter with the requested name exists
	 * If so, check whether the increment is correct
	 * 	If not, get the current next value and re-create the counter with that value
	 * If not, then create the counter
	 * 
	 * @param counterName String the name of the counter
	 * @throws DataException - thrown if error connecting to the table
	 */
	private void checkAndCreateCounter( String counterName ) throws DataException
		{
    // The block size defaults to 1 when SctSequenceBlockSize is not configured.
    int blockSize = SctConfigInfo.getConfigValInt( "SctSequenceBlockSize", 1 ) ;
		trace( false, "checkAndCreateCounter", "Found SctSequenceBlockSize " + blockSize ) ;
		
		trace( false, "checkAndCreateCounter", "Checking for existing counter " + counterName ) ;
		// A null result means no counter of that name is registered.
		IdcBigIntCounter ctr = IdcCounterUtils.getBigIntCounter( m_dbSctWorkspace, counterName );
		if ( ctr == null )
			{
			trace( false, "checkAndCreateCounter", "Creating counter " + counterName ) ;
			// A new counter starts at one and steps by the configured block size; failure to
			// register is only traced.
			if ( !IdcCounterUtils.registerCounter( m_dbSctWorkspace, counterName, BigInteger.ONE, blockSize ) )
				{
				trace( false, "checkAndCreateCounter", "Yikes!!! Counter " + counterName + " *NOT* created" ) ;
				}
			else
				{
				trace( false, "checkAndCreateCounter", "Counter " + counterName + " created" ) ;
				}
			}
		else
			{
			trace( false, "checkAndCreateCounter", "Found existing counter " + counterName ) ;
			// If the stored increment differs, the counter is re-registered from the value
			// nextValue returns; with increment 1, block size 20 and a next value of 57, it
			// restarts at 57 stepping by 20 rather than at one.
			if ( ctr.m_increment != blockSize )
				{
				trace( false, "checkAndCreateCounter",
						"Changing increment from " + ctr.m_increment + " to " + blockSize) ;
				BigInteger nxtVal = ctr.nextValue( m_dbSctWorkspace ) ;
				trace( false, "checkAndCreateCounter", "Got counter nextValue " + nxtVal ) ;
				if ( !IdcCounterUtils.registerCounter( m_dbSctWorkspace, counterName, nxtVal, blockSize ) )
					{
					trace( false, "checkAndCreateCounter", "Yikes!!! Counter " + counterName + " *NOT* recreated" ) ;
					}
				}
			}
		return ;
		}
	
	/*
	 * Set up the database connection
	 */
	private void initDBConnection( ) throws ServiceException
		{
		// The system database provider and its workspace are required; either missing ends startup
		// through showError.
		Provider p = Providers.getProvider( "SystemDatabase" );
		if ( p != null )
			{
			m_dbCSWorkspace = ( Workspace ) p.getProvider();
			if ( m_dbCSWorkspace == null )
				{
				String errMsg = LocaleUtils.encodeMessage( "csSctErrCannotConnectToSystemDatabaseWorkspace", null );
				showError( LocaleResources.localizeMessage( errMsg, null ) );
				}
			}
		else
			{
			String errMsg = LocaleUtils.encodeMessage( "csSctErrNoSystemDatabaseProvider", null );
			showError( LocaleResources.localizeMessage( errMsg, null ) );
			}

		// The tracker provider is optional; without it the tracker uses the system workspace.
		p = Providers.getProvider( "SCT_Database" );
		if ( p != null )
			{
			m_dbSctWorkspace = ( Workspace ) p.getProvider(); 
			if ( m_dbSctWorkspace == null )
				{
	      String errMsg = LocaleUtils.encodeMessage( "csSctErrNoWorkspaceForPelraViaDatabase", null );
	      showError( LocaleResources.localizeMessage( errMsg, null ) );
				}
			else
				{
				SharedObjects.getEnvValueAsBoolean( "IsJdbc", false );

				try
					{
					DataBinder providerData = p.getProviderData();

					// An absent or empty NumConnections means a pool of 5; a non-numeric value
					// throws NumberFormatException, which is caught and reported through
					// showError.
					String numConn = providerData.getActiveValue( "NumConnections" );
					if ( numConn == null || numConn.length() <= 0 )
						{
						numConn = "5";
						}
					int numConnections = Integer.parseInt( numConn );
					m_dbSctWorkspace.initConnectionPoolAndConfiguration( numConnections, 0, null );
					}
				catch ( Exception e )
					{
	        String errMsg = LocaleUtils.encodeMessage( "csSctErrUnexExceptionConnectingDatabaseProvider", null, e );
	        showError( LocaleResources.localizeMessage( errMsg, null ) );
					}
				}
			}
		else
			{
			// m_dbSctWorkspace is the same as m_dbCSWorkspace
			m_dbSctWorkspace = m_dbCSWorkspace;
			}

		return ;
		}
	
	/**
	 * Test for Sct tables and check whether the schema needs upgrading to SCT 7.5 levels
	 * 
	 * @return boolean - whether the database upgrade is to be performed
	 * @throws ServiceException - on error
	 */
	private boolean testDBUpdate( ) throws ServiceException
		{
    FieldInfo fiEnhancedCols[] = null;

    trace( false, "testDBUpdate", "Checking for existing PelraVia Database." ) ;
		try
			{
      // The snapshot taken here serves every later existence check in dropSctTable; tables created
      // afterwards are not seen.
      m_tableList = m_dbSctWorkspace.getTableList();
      m_dbSctWorkspace.releaseConnection();
  		// The presence of SctEnhanced is the sole marker that the older schema is in place;
  		// without it no upgrade is done.
  		if ( !findTableInList( m_tableList, TABLENAME_SCT_PREFIX + TABLEROOT_ENHANCED ) )
  			{
  			trace( false, "testDBUpdate", "Database upgrade not required." ) ;
  			return ( false ) ;
  			}
  		trace( false, "testDBUpdate", TABLENAME_SCT_PREFIX + TABLEROOT_ENHANCED 
  				+ " table indicated present - Double checking ..." ) ;
      
      /*
       * Double check that the table can be queried
       */
      String odbcDate = "{ts '2003-01-01 00:00:00'}" ;
      // The probe filters on SctDateStamp with an ODBC timestamp escape; only whether the
      // statement runs matters, not the rows it returns.
      String sqlGetColDefs = "SELECT * FROM " + TABLENAME_SCT_PREFIX + TABLEROOT_ENHANCED
        + " WHERE SctDateStamp=" + odbcDate + m_trailingSemi ;
      ResultSet col_rs_temp = null;
      try
        {
          col_rs_temp = m_dbSctWorkspace.createResultSetSQL( sqlGetColDefs );
      }
      catch ( DataException de )
          {
          // A table that is listed but cannot be queried is treated as needing no upgrade rather
          // than as an error.
          m_dbSctWorkspace.releaseConnection();
    			trace( false, "testDBUpdate", TABLENAME_SCT_PREFIX + TABLEROOT_ENHANCED + " schema not obtainable." ) ;
      			trace( false, "testDBUpdate", "Database upgrade not required." ) ;
      			return ( false ) ;
          }
      if ( col_rs_temp == null )
        {
        String errMsg = LocaleUtils.encodeMessage( "csSctErrConfiguringPelraViaCreateResultSetSQLReturnedNull", null );
        showError( LocaleResources.localizeMessage( errMsg, null ) );
        }
      
      m_dbSctWorkspace.releaseConnection();
      
      }
	    catch ( DataException de )
	    	{
	      // A failure to read the table list is fatal through showError, so reaching the end means
	      // SctEnhanced exists and was queried.
	      m_dbSctWorkspace.releaseConnection();
        String errMsg = LocaleUtils.encodeMessage( "csSctErrConfiguringPelraViaCheckingDatabaseSchema", null, de );
    		showError( LocaleResources.localizeMessage( errMsg, null ) );
	      }
    
		trace( false, "testDBUpdate", "Database upgrade will be performed." ) ;
		
		return ( true ) ;
		}
	
	/**
   * Search for the named table in the passed list of tables
   * @param list String[] the table names
   * @param table String the table to find
   * @return boolean true if found
   */
  private boolean findTableInList( String list[ ], String table )
      {
      // Linear, case-insensitive scan, so "sctenhanced" in the list matches a search for
      // SctEnhanced.
      for (int i = 0; i < list.length; i++)
      		{
          if ( list[i].equalsIgnoreCase( table ) )
          		{
              return( true ) ;
          		}
      		}

      return ( false ) ;
      }
	
	
	public static Object idcVersionInfo( Object arg )
		{
		return ( "releaseInfo=dev,releaseRevision=$Rev: 172264 $" );
		}
	
	/**
   * Log the error and raise it
   */
  protected void showError( String msg ) throws ServiceException
    {
    // Writes the localized message to the server log and then throws it as a ServiceException, so
    // this method never returns normally.
    String errMsg = LocaleUtils.encodeMessage( "csSctErrConfiguringPelraVia", null, msg );
    Log.error( LocaleResources.localizeMessage( errMsg, null ) );

    throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
    }
	
	protected void trace( boolean force, String caller, String msg )
		{
		// Prefixes the runtime class and caller, giving
		// "pelravia.server.PelraViaStartupFilter.doFilter( ) - Function entry ..." for
		// the first trace; a subclass's name would appear instead.
		String origin = this.getClass().getName() + "." + caller + "( )" ;
    String fullMsg = origin + " - " + msg ;

    // Messages go to the "pelravia" trace section and also to standard output when force is
    // true, which no call here uses.
    Report.trace( "pelravia", fullMsg, null );
		if ( force )
			{
			System.out.println( fullMsg ) ;
			}
		}
	}
