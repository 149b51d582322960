/*
 * Runs this component's install and uninstall steps from server filter hooks, choosing the step by
 * the String cached as "filterParameter" in the execution context. After config init it raises
 * NumAdditionalRenditions to at least 2. After services load it takes a file lock under the app
 * data directory and rechecks a Config table value. If that value differs from COMPONENT_BUILD, it
 * creates the xDamConversionType, xPackagedConversions and xVideoRenditions metadata fields and
 * then records the build. The uninstall hook deletes that Config row and hides two of the fields;
 * m_ws and m_damDataDir are set in doFilter and must be set before the lock, install and SQL
 * helpers run.
 */
package belveto;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Parser;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.SubjectManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class BelveToInstallFilter implements FilterImplementor
{
    /**
     * SECTION, NAME and DAM_VERSION together key the Config row that records the installed build;
     * uninstallConfig repeats the same values as literals, so a change here needs the same change
     * there.
     */
    protected final String SECTION = "RefineryAddon";
    protected final String NAME = "DAM Converter";
    protected final String DAM_VERSION = "8.0.0.0";
    /**
     * The value stored after a successful install; when the stored value differs, for example "2"
     * against "3", doInstall runs installDAMBase again.
     */
    protected final String COMPONENT_BUILD = "3";

    /**
     * Appended to the slash-normalized app data directory to form m_damDataDir, the directory that
     * holds the install lock.
     */
    public static final String DATA_SUB_DIR = "damconverter/";

    // locking support

    public String m_damDataDir;
    /**
     * Set by lockDAMDataDirectory and read by doInstall and unlockDAMDataDirectory, so lock, check
     * and unlock must run on the same instance.
     */
    public boolean m_isLocked;

    /**
     * Workspace for SQL and metadata updates; it comes from the doFilter argument, or from the
     * loader when that argument is null.
     */
    protected Workspace m_ws;

    /**
     * doFilter
     *
     * Installation logic - dispatches on the "filterParameter" of the filter call
     *
     * @param ws
     * @param binder
     * @param cxt
     * @return int
     * @throws DataException
     * @throws ServiceException
     *
     */
    public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt )
    throws DataException, ServiceException
    {
        m_ws = ws;

        String param = null;
        // A hook call without a String parameter does nothing and returns 0.
        Object paramObj = cxt.getCachedObject( "filterParameter" );
        if( paramObj == null || paramObj instanceof String == false )
        {
            return 0;
        }
        param = (String)paramObj;

        IdcExtendedLoader loader = null;
        // Only an IdcExtendedLoader context yields a loader; doInstall calls methods on it, so the
        // services-load branch relies on being reached with a loader context.
        if ( cxt instanceof IdcExtendedLoader )
        {
            loader = (IdcExtendedLoader)cxt;
            if ( m_ws == null )
            {
                m_ws = loader.getLoaderWorkspace();
            }
        }

        if ( param.equals( "extraAfterConfigInit" ) )
        {
            // make sure at least the minimum number of additional renditions is configured
            final int minNumAdditionalRends = 2;
            // Example: an unset value reads as 0, which is below 2, so the environment value
            // becomes "2"; a configured 5 is left alone.
            int numAdditionalRends = SharedObjects.getEnvironmentInt( "NumAdditionalRenditions", 0 );
            if ( numAdditionalRends < minNumAdditionalRends )
            {
                SharedObjects.putEnvironmentValue( "NumAdditionalRenditions", String.valueOf( minNumAdditionalRends ) );
            }
        }
        else
        if ( param.equals( "extraBeforeCacheLoadInit" ) )
        {
            // Nothing to do.
        }
        else
        if ( param.equals( "extraAfterServicesLoadInit" ) )
        {
            // This tests the ws argument, not m_ws, so a workspace obtained only from the loader
            // does not let the install run.
            if ( ws == null )
            {
                // No workspace availble in this context - no SQL calls to issue.
                return 0;
            }
            String domainDataDir = DirectoryLocator.getAppDataDirectory();
            // m_damDataDir must be set before doInstall, because the lock methods use it as the
            // lock directory.
            m_damDataDir = FileUtils.directorySlashes( domainDataDir ) + DATA_SUB_DIR;
            doInstall( loader );
        }
        else
        if ( param.equals( "initSubjects" ) )
        {
            // Nothing to do.
        }
        else
        if ( param.equals( "BelveToComponentUninstallFilter" ) )
        {
            // reset the install state stored in the db
            uninstallConfig();
            // hide metatfields if the component is in uninstall state
            hideMetadataField("xDamConversionType");
            hideMetadataField("xPackagedConversions");
        }

        return 0;
    }

    /**
     * this method implements simple locking for basic mutual exclusion
     * method and related unlock() should be called in a try/finally manner
     *
     * @throws ServiceException
     */
    protected void lockDAMDataDirectory()
    throws ServiceException
    {
        //need to create a node specific id
        String lockAgentName = "DAMConverterInstall:" + SharedObjects.getEnvironmentValue( "IDC_Id" );
        // Creates or prepares the directory for lock files before the reservation is attempted.
        FileUtils.checkOrCreateDirectoryPrepareForLocks( m_damDataDir, 2, true );
        // m_isLocked records whether the reservation succeeded; the agent name carries IDC_Id so
        // each node reserves under its own name, and the duration passed is 20 times
        // FileUtils.m_touchMonitorInterval.
        m_isLocked = FileUtils.reserveLongTermLock( m_damDataDir, "DAMConverterInstallLock", lockAgentName, 20 * FileUtils.m_touchMonitorInterval, false );
    }

    protected void unlockDAMDataDirectory()
    throws ServiceException
    {
        // Rebuilds the same agent name used in lockDAMDataDirectory, since release must name the
        // same holder.
        String lockAgentName = "DAMConverterInstall:" + SharedObjects.getEnvironmentValue( "IDC_Id" );
        if ( m_isLocked )
        {
            //don't care whether release lock failed
            FileUtils.releaseLongTermLock( m_damDataDir, "DAMConverterInstallLock", lockAgentName );
        }
    }

    /**
     * doInstall
     *
     * @param loader
     * @throws ServiceException
     * @throws DataException
     */
    protected void doInstall( IdcExtendedLoader loader )
    throws ServiceException, DataException
    {
        // The first read happens without the lock, so a startup whose stored value already equals
        // COMPONENT_BUILD costs one Config read and never touches the lock.
        String damSupportLevel = loader.getDBConfigValue( SECTION, NAME, DAM_VERSION );
        if ( damSupportLevel == null || damSupportLevel.equals( COMPONENT_BUILD ) == false )
        {
            // railroad through this presumably once for each node
            // this method needs to be run with exclusive privileges
            // so serialize here with a simple lock
            try
            {
                lockDAMDataDirectory();
                // build current, recheck params
                damSupportLevel = loader.getDBConfigValue( SECTION, NAME, DAM_VERSION );
                // The build value is written only after installDAMBase returns; if it throws, the
                // stored value stays old and the next startup tries again.
                if ( m_isLocked && ( damSupportLevel == null || damSupportLevel.equals( COMPONENT_BUILD ) == false ) )
                {
                    // lock acquired and work not yet done
                    // be aware that multiple nodes could get here in sequence though
                    // this is the reason for in-lock checking code above
                    installDAMBase();

                    //save select install state for next startup
                    loader.setDBConfigValue( SECTION, NAME, DAM_VERSION, COMPONENT_BUILD );
                }
                else
                {
                    if ( m_isLocked == false )
                    {
                        // some other process is doing the work or has died
                        Report.warning( null, "Unable to acquire lock for DAMConverter doInstall() - skipping.", null );
                    }
                    else
                    {
                        // lock acquired but the install state is already current
                        Report.trace( null, "DAMConverter doInstall() completed by other node - skipping.", null );
                    }
                }
            }
            finally
            {
                // Runs even when installDAMBase throws; unlock itself skips the release when
                // m_isLocked is false.
                unlockDAMDataDirectory();
            }
        }

    }

    /**
     * Defines three fields in order: the first with forceFullMetaUpdate true, so its whole
     * definition is rewritten on every install run, and the two option-list fields with it false,
     * so existing ones only get name, component and order refreshed.
     */
    protected void installDAMBase()
    throws ServiceException, DataException
    {
        // add metadata

        // xDamConversionType

        String metaFld = "xDamConversionType";

        // The caption is the name without its leading "x", i.e. "DamConversionType"; the field is
        // a text field that is not required, not enabled, searchable and has no option list.
        createOrUpdateMetadataField( true, metaFld, metaFld.substring( 1 ), "Text", "0", "0", "1", "0", "", "", "", "", "10300" );

        // xPackagedConversions
        metaFld = "xPackagedConversions";
        String listKey = MetaFieldUtils.getOptionListKey( metaFld );
        // Newline-separated choices; createOrUpdateMetadataField stores them only when it builds
        // the field from fresh properties.
        String optList = "ThumbnailOnly\nBasicRenditions\nMultipleFormats";
        createOrUpdateMetadataField( false, metaFld, "wwImageRenditionSet", "Text", "0", "1", "1", "1", "", listKey, "choice", optList, "10301" );

        //xVideoRenditions
        metaFld = "xVideoRenditions";
        listKey = MetaFieldUtils.getOptionListKey( metaFld );
        // An empty option list is passed, so this code supplies no choices for xVideoRenditions.
        optList = "";
        createOrUpdateMetadataField( false, metaFld, "wwVideoRenditionSet", "Text", "0", "1", "1", "1", "", listKey, "choice", optList, "10302" );

    }

    /**
     * Creates or updates a metadata field
     *
     * This code is tailored for use in install scripts, and not API-related calls with intended
     * long shelf life of binary compatibility
     *
     * @param forceFullMetaUpdate
     * @param dName
     * @param dCaption
     * @param dType
     * @param dIsRequired
     * @param dIsEnabled
     * @param dIsSearchable
     * @param dIsOptionList
     * @param dDefaultValue
     * @param dOptionListKey
     * @param dOptionListType
     * @param optList
     * @param dOrder
     * @throws ServiceException
     * @throws DataException
     */
    protected void createOrUpdateMetadataField( boolean forceFullMetaUpdate, String dName, String dCaption, String dType, String dIsRequired, String dIsEnabled, String dIsSearchable, String dIsOptionList, String dDefaultValue, String dOptionListKey, String dOptionListType, String optList, String dOrder )
    throws ServiceException, DataException
    {
        Properties metaProps = null;
        boolean isNew = false;
        // Looks the field up in the shared DocMetaDefinition table, matching dName against column
        // 0; a found row's properties become the base for an update.
        DataResultSet docMetaDefs = SharedObjects.getTable( "DocMetaDefinition" );
        //is cached resultset empty?
        if ( !docMetaDefs.isEmpty() )
        {
            Vector row = docMetaDefs.findRow( 0, dName );
            if ( row == null )
            {
                isNew = true;
            }
            else
            {
                //its there already so use it in case we are only updating
                metaProps = docMetaDefs.getCurrentRowProps();
            }
        }
        else
        {
            // no records at all, must be new
            isNew = true;
        }

        // Determine whether we are creating a brand new field or updating an existing one
        boolean createNewFld = false;
        // Example: an existing field with forceFullMetaUpdate false keeps its cached props and
        // only dName, dComponentName and dOrder change; with forceFullMetaUpdate true, or a
        // missing field, every property starts from an empty set.
        if ( forceFullMetaUpdate || isNew )
        {
            createNewFld = true;
            //don't use result set registered properties
            metaProps = new Properties();
        }

        //always expect to set a join order field
        metaProps.put( "dName", dName );
        metaProps.put( "dComponentName", "BelveTo" );
        metaProps.put( "dOrder", dOrder );

        // Following properties are only for creating fields
        if ( createNewFld )
        {
            metaProps.put( "dType", dType );
            metaProps.put( "dCaption", dCaption );
            metaProps.put( "dIsRequired", dIsRequired  );
            metaProps.put( "dIsEnabled", dIsEnabled  );
            metaProps.put( "dIsSearchable", dIsSearchable  );
            metaProps.put( "dIsOptionList", dIsOptionList  );
            metaProps.put( "dDefaultValue", dDefaultValue );
            metaProps.put( "dOptionListKey", dOptionListKey );
            metaProps.put( "dOptionListType", dOptionListType );
        }

        // update or add
        MetaFieldUtils.updateMetaDataFromProps( m_ws, null, metaProps, null, isNew );

        // update option list
        if ( createNewFld && StringUtils.convertToBool( dIsOptionList, false ) )
        {
            MetaFieldUtils.setOptionList( m_ws, null, dOptionListKey, optList );
        }

    }

    /**
     * enableField
     *
     * @param metaName
     * @throws DataException
     */
    protected void enableField( String metaName )
    throws DataException
    {
        // escape quotes so the name cannot break out of the SQL literal
        String safeName = ( metaName == null ) ? null : metaName.replace( "'", "''" );
        // Only rows still disabled match, so an already enabled or undefined field changes nothing
        // and sends no notifications.
        String updateQuery = "UPDATE DocMetaDefinition SET dIsEnabled = 1 WHERE ((dName='"+safeName+"') AND (dIsEnabled= 0 ))";
        long rowsUpdated = m_ws.executeSQL( updateQuery );
        if( rowsUpdated > 0 )
        {
            // Change notifications for metadata and dynamic queries follow the direct SQL update
            // only when at least one row changed.
            SubjectManager.notifyChanged( "metadata" );
            SubjectManager.notifyChanged( "dynamicqueries" );
        }
    }

    /**
     * hideMetadataField
     *
     * @param metaName
     * @throws ServiceException
     * @throws DataException
     */
    protected void hideMetadataField( String metaName )
    throws ServiceException, DataException
    {
        // Hides only a field that has a definition; an undefined name is skipped without error.
        if( MetaFieldUtils.hasDocMetaDef( metaName ) )
        {
             MetaFieldUtils.hideMetaData( m_ws, null,  metaName );
        }
    }

    /**
     * uninstallConfig
     *
     * delete Config table entries from DB Installer
     *
     * @throws DataException
     */
    protected void uninstallConfig()
    throws DataException
    {
        // Deletes only the row holding this COMPONENT_BUILD; with it gone, the next services-load
        // hook reads null and runs the install again.
        String deleteConfig ="DELETE from Config WHERE (dSection = 'RefineryAddon') AND (dName = 'DAM Converter') AND (dVersion = '8.0.0.0')"+
                " AND (dValue = '"+COMPONENT_BUILD+"')";
        m_ws.executeSQL(deleteConfig);
    }

    /**
     * for debugging
     */
    protected void testXmlParsing()
    {
        System.out.println( "******************************************************************************" );
        System.out.println( "parse testing  --- REMOVE ---" );
        try
        {
            // Parses a fixed local file path through a SAX reader with
            // DamConverterImageMetadataHandler as content handler and prints getSearchContent; any
            // exception is printed, not thrown.
            String xml = null;
            xml = "c:/temp/index-metadata.xml";

            DamConverterImageMetadataHandler parserHandler = new DamConverterImageMetadataHandler();
            // The handler is initialized before being attached, so its state is ready when parsing
            // starts.
            parserHandler.init();

            XMLReader xr = XMLReaderFactory.createXMLReader();
            Parser.setXMLParserFeatures( xr, false, true );

            System.out.println( "validating '" + xml + "' with XML SAX parser: " + xr.getClass().getName() );
            xr.setContentHandler( parserHandler );

            FileReader r = new FileReader( xml );
            try
            {
                xr.parse( new InputSource( r ) );
            }
            finally
            {
                r.close();
            }

            String searchXml = parserHandler.getSearchContent();
            System.out.println( searchXml );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /***
     * idcVersionInfo
     *
     * Returns an object of version information about this component library
     *
     * @param arg
     * @return String
     *
     */
    public static Object idcVersionInfo( Object arg )
    {
        //$Rev: 140737 $

        final String idcVerInfo =
            "releaseInfo=dev," +
            "releaseRevision=$Rev: 140737 $";

        // Returns a fixed comma-separated key=value string.
        return idcVerInfo;
    }

}
