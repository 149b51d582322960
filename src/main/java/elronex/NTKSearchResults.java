package elronex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Properties;
import java.util.Vector;

public class NTKSearchResults
{
    /**
     * The results of the search results
     */
    public  DataResultSet         m_searchResults    = null;

    /**
     * The service object that we're running on
     */
    public  Service               m_service          = null;

    /**
     * The user properties
     */
    public  Properties            m_userProps        = null;

    /**
     * List of fields that are to be hidden
     */
    public  Vector                m_hiddenFieldList  = null;

    /**
     * The script to run
     */
    public  String                m_searchResultsScript = null;

    /**
     * The indexes of the hidden fields
     */
    public  int[]                 m_hiddenFieldIndexes = null;

    /**
     * Array of extra fields to add to the results table
     */
    public  String[][]            m_extraFields =
    {
        { "docInfo:enabled", "1" },
        { "docInfo:link", "0" },
        { "docInfo:image_small", "0" },
        { "docInfo:image_large", "0" },
        { "url:enabled", "1" },
        { "url:link", "0" },
        { "url:image", "0" },
        { "revHistory:enabled", "1" },
        { "revHistory:link", "0" },
        { "checkout:enabled", "1" },
        { "checkout:link", "0" },
        { "actions:enabled", "1" },
        { "checkInSimilar:enabled", "1" },
        { "getNativeFile:enabled", "1" },
        { "email:enabled", "1" },
        { "dynConv:enabled", "1" }
    };

    /**
     * The index of the doc info link column
     */
    public  int                   m_docInfoLinkIndex = -1;

    /**
     * The name of the search results table
     */
    public  String                m_idcName          = null;

    /**
     * The array of extra field info object's
     */
    public  Vector<FieldInfo>               m_extraFieldInfoList = null;

    /**
     * Find and update the search results with NTK values
     */
    public void updateResults( ExecutionContext cxt )
        throws DataException, ServiceException
    {
        if( !findSearchResults( cxt ) )
        {
            return;
        }

        setConfigValues();
        setHiddenFieldIndexes();
        addExtraFields();

        m_searchResults.first();
        while( m_searchResults.isRowPresent() )
        {
            DataBinder scriptData = evaluateSearchScript();
            updateRowValues( scriptData );
            m_searchResults.next();
        }
    }

    /**
     * Initialize the various internal members
     */
    protected boolean findSearchResults( ExecutionContext cxt )
    {
        m_idcName = SharedObjects.getEnvironmentValue( "IDC_Name" );
        if( !(cxt instanceof Service) )
        {
            return false;
        }
        m_service = (Service)cxt;

        //Get the user properties
        DataBinder data = m_service.getBinder();
        UserData userData = m_service.getUserData();
        m_userProps = userData.getProperties();

        //Find the search results set
        data.putLocal( "IsNTKSearchResults", "1" );
        m_searchResults = (DataResultSet)data.getResultSet( m_idcName );
        if( m_searchResults == null )
        {
            m_searchResults = (DataResultSet)data.getResultSet( "SearchResults" );
            if( m_searchResults == null )
            {
                return false;
            }
            else
            {
                FieldInfo fi = new FieldInfo();
                if( m_searchResults.getFieldInfo( m_extraFields[0][0], fi ) )
                {
                    //The results already contain the NTK fields
                    return false;
                }

                return true;
            }
        }
        return true;
    }

    /**
     * Set the config values.
     */
    protected void setConfigValues() throws ServiceException
    {
        //Set the main NTK config values
        NTKConfigData configData = NTKConfigDataUtils.getConfigData();
        m_hiddenFieldList     = configData.m_hiddenFieldList;
        m_searchResultsScript = configData.m_searchResultsScript;
    }

    /**
     * Get the hidden field indexes
     */
    protected void setHiddenFieldIndexes()
    {
        if( m_hiddenFieldList == null )
        {
            m_hiddenFieldIndexes = new int[0];
            return;
        }

        boolean isHideTitleField = false;
        int numFields = m_hiddenFieldList.size();
        m_hiddenFieldIndexes = new int[numFields + 1];
        for( int i = 0; i < numFields; i++ )
        {
            String field = (String)m_hiddenFieldList.elementAt( i );
            int index = -1;
            try
            {
                index = ResultSetUtils.getIndexMustExist( m_searchResults, field );

                //Special code to hide the title as well
                if( field.equals( "dDocTitle" ) )
                {
                    int titleIndex = ResultSetUtils.getIndexMustExist( m_searchResults, "TITLE" );
                    isHideTitleField = true;
                    m_hiddenFieldIndexes[numFields] = titleIndex;
                }
            }
            catch( DataException e )
            {
            }
            m_hiddenFieldIndexes[i] = index;
        }
        if( !isHideTitleField )
        {
            m_hiddenFieldIndexes[numFields] = -1;
        }
    }

    /**
     * Add extra fields to search results table
     */
    protected void addExtraFields()
    {
        //Add extra columns to file store table
        Vector<FieldInfo> fieldInfoList = new Vector<FieldInfo>();
        int numFields = m_extraFields.length;
        for( int i = 0; i < numFields; i++ )
        {
            String field = m_extraFields[i][0];
            boolean isBoolean = StringUtils.convertToBool( m_extraFields[i][1], false );

            FieldInfo fi = new FieldInfo();
            fi.m_name = field;
            if( isBoolean )
            {
                fi.m_type = 1;
            }
            else
            {
                fi.m_type = 6;
            }

            fieldInfoList.addElement( fi );
        }
        m_searchResults.appendFields( fieldInfoList );

        //Now get the field info indexes
        m_extraFieldInfoList = new Vector<FieldInfo>();
        for( int i = 0; i < numFields; i++ )
        {
            String field = m_extraFields[i][0];
            FieldInfo fi = new FieldInfo();
            if( m_searchResults.getFieldInfo( field, fi ) )
            {
                m_extraFieldInfoList.addElement( fi );
            }
        }
    }

    /**
     * Run the script
     */
    protected DataBinder evaluateSearchScript() throws ServiceException
    {
        String searchResultsScript = m_searchResultsScript;

        //Set up the script data
        DataBinder scriptData = new DataBinder();
        scriptData.addResultSet( "__TempSecuritySet", m_searchResults );

        PageMerger pageMerger = null;
        try
        {
            DataBinder.mergeHashTables(
                scriptData.getLocalData(), m_userProps );

            //Set the script data
            m_service.setCachedObject( "ScriptData", scriptData );

            {
                pageMerger = new PageMerger();
                pageMerger.initImplementProtectContext( scriptData, m_service );
                pageMerger.evaluateScript( searchResultsScript );
            }
        }
        catch( Exception e )
        {
            String errorMsg = LocaleResources.localizeMessage( e.getMessage(), m_service );
            SystemUtils.info( errorMsg );
            throw new ServiceException( "The NTK search results script is invalid." );
        }
        finally
        {
            if( pageMerger != null )
            {
                pageMerger.releaseAllTemporary();
            }
        }

        //Add the actions enabled to the binder for later
        DataBinder serviceBinder = m_service.getBinder();
        String actionsEnabledStr = scriptData.getLocal( "actions:enabled" );
        if( actionsEnabledStr == null )
        {
            actionsEnabledStr = "1";
        }
        serviceBinder.putLocal( "actions:enabled", actionsEnabledStr );

        return scriptData;
    }

    /**
     * Update the search results table for this row.
     * @param scriptData DataBinder containing all the script data
     */
    protected void updateRowValues( DataBinder scriptData ) throws DataException
    {
        //HIDE THE FIELDS
        boolean isHideFields = StringUtils.convertToBool(
            scriptData.getLocal( "hideFields" ), false );
        if( isHideFields )
        {
            int numFields = m_hiddenFieldIndexes.length;
            for( int i = 0; i < numFields; i++ )
            {
                int index = m_hiddenFieldIndexes[i];
                if( index >= 0 )
                {
                    m_searchResults.setCurrentValue( index, "" );
                }
            }
        }

        //SET THE EXTRA FIELDS
        int numFields = m_extraFieldInfoList.size();
        for( int i = 0; i < numFields; i++ )
        {
            FieldInfo fi = m_extraFieldInfoList.elementAt( i );
            String value = scriptData.getLocal( fi.m_name );
            if( fi.m_type == 1 && value == null )
            {
                value = "1";
            }

            //If value is null, then just leave the default
            if( value != null )
            {
                m_searchResults.setCurrentValue( fi.m_index, value );
            }
        }
    }

    /**
     * Used by SystemUtils class to add revision number.
     */
    @SuppressWarnings( "unused" )
    static public Object idcVersionInfo( Object arg )
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 116774 $";
    }

}
