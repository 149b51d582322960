package elronex;

import zendatra.common.DynamicHtml;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.ParseOutput;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.UserStorage;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The NTKUtils handles various functions used by the NTK Utility
 * features. These features are available as services in the package.
 *
 */
public class NTKUtils
{
    /**
     * Try to create an Idoc Script file and load it to check for errors.
     *
     * @param  script    The Idoc Script to test.
     * @param  cxt  The ExcecutionContext to use to localize error messages.
     * @return If the script is valid then null, otherwise the localized
     *         error message.
     */
    public static String checkIdocScript( String script, ExecutionContext cxt )
    {
        String errorMsg = null;

        //Wrap the script in an Idoc Tag
        if( !script.startsWith( "<$" ) )
        {
            script = "<$" + script + "$>";
        }

        //Try to load the tag
        DynamicHtml dynHtml = new DynamicHtml();
        StringReader strReader = new StringReader( script );
        ParseOutput parseOutput = new ParseOutput();
        try
        {
            dynHtml.loadHtmlInContext( strReader, parseOutput );
        }
        catch( Exception e )
        {
            errorMsg = LocaleResources.localizeMessage( e.getMessage(), cxt );
        }
        parseOutput.releaseBuffers();

        return errorMsg;
    }

    /**
     * Test the security evaluation on the specified content for the
     * specified user.
     *
     * @param  service  The Service object for this service.
     */
    public static void testContentSecurity( Service service )
        throws DataException, ServiceException
    {
        DataBinder data = service.getBinder();
        Workspace ws = service.getWorkspace();

        //Get the access level
        String accessLevelStr = data.getLocal( "accessLevel" );
        int accessLevel = NumberUtils.parseInteger( accessLevelStr, 1 );

        //Get the user name
        String userName = data.getLocal( "userName" );
        if( userName == null )
        {
            throw new DataException( "The parameter 'userName' is missing." );
        }

        //Load the user data
        UserData userData = UserStorage.retrieveUserDatabaseProfileDataFull( userName, ws, data, service, true, false );

        //Get the content info
        String docName = data.getLocal( "dDocName" );
        if( docName == null )
        {
            throw new DataException( "The paramter 'dDocName' is missing." );
        }
        ResultSet rset = ws.createResultSet( "QlatestReleasedIDByName", data );
        if( rset.isEmpty() )
        {
            throw new DataException( "The content ID '" + docName + "' does not exist." );
        }
        String docID = rset.getStringValue( 0 );

        data.putLocal( "dID", docID );
        rset = ws.createResultSet( "QdocInfo", data );
        if( rset.isEmpty() )
        {
            throw new DataException( "The content ID '" + docName + "' does not exist." );
        }
        DataResultSet drset = new DataResultSet();
        drset.copy( rset );

        //Switch the user for the service
        UserData oldUserData = service.getUserData();
        service.setUserData( userData );

        //Set the role list
        String roleList = "";
        Vector attribList = (Vector)userData.m_attributes.get( "role" );
        if( attribList != null )
        {
            int numAttribs = attribList.size();
            for( int i = 0; i < numAttribs; i++ )
            {
                UserAttribInfo uai = (UserAttribInfo)attribList.elementAt( i );
                if( !roleList.equals( "" ) )
                {
                    roleList += ", ";
                }
                roleList += uai.m_attribName;
            }
        }
        data.putLocal( "roleList", roleList );

        //Set the access level
        ServiceData serviceData = service.getServiceData();
        int oldAccessLevel = serviceData.m_accessLevel;
        serviceData.m_accessLevel = accessLevel;

        //Test the security script
        String securityScript = data.getLocal( "securityScript" );
        try
        {
            service.setCachedObject( "isNTKSecurityTest", new Boolean( true ) );
            service.setCachedObject( "testSecurityScript", securityScript );
            data.putLocal( "isContentAccess", "1" );
            service.checkSecurity( drset );
        }
        catch( Exception e )
        {
            data.putLocal( "isContentAccess", "0" );
            String scriptError = (String)service.getCachedObject( "scriptError" );
            if( scriptError != null )
            {
                data.putLocal( "scriptError", scriptError );
            }
        }

        //Get the other object back
        Object tempObj = service.getCachedObject( "isUseNTKSecurity" );
        if( (tempObj != null) && (tempObj instanceof Boolean) )
        {
            data.putLocal( "isUseNTKSecurity", "1" );
        }
        else
        {
            data.putLocal( "isUseNTKSecurity", "0" );
            String reason = (String)service.getCachedObject( "notNTKSecurityReason" );
            if( reason != null )
            {
                data.putLocal( "notNTKSecurityReason", reason );
            }
        }

        //Put the user data back
        service.setUserData( oldUserData );
        serviceData.m_accessLevel = oldAccessLevel;
    }

    /**
     * Load the user data for the specified user.
     *
     * @param  data  Binder containing the user name
     * @param  ws    The Workspace object containing the user data
     */
    public static UserData loadUserData( DataBinder data, Workspace ws )
        throws DataException
    {
        //Get the user name
        String userName = data.getLocal( "userName" );
        if( userName == null )
        {
            throw new DataException( "The parameter 'userName' is missing." );
        }

        //Create the user data object
        UserData userData = new UserData();
        userData.m_name = userName;

        //Get the user data
        Properties queryProps = new Properties();
        PropParameters args = new PropParameters( queryProps );
        queryProps.put( "dName", userName );
        String userQuery = "Quser";
        if ( EnvUtils.isSchemaConsolidationEnabled() )
        {
            userQuery = "QuserSC";
        }
        ResultSet rset = ws.createResultSet( userQuery, args );
        if( rset.isEmpty() )
        {
            throw new DataException( "The user '" + userName + "' does not exist." );
        }
        DataResultSet drset = new DataResultSet();
        drset.copy( rset );
        Properties userProps = drset.getCurrentRowProps();
        userData.setProperties( userProps );

        //Add the attribute data
        userData.m_attributes = new Hashtable();

        //Check if we need to set the attributes manually
        boolean isUseAttributes = StringUtils.convertToBool( data.getLocal( "setAttributesFlag" ), false );
        if( isUseAttributes )
        {
            String roles = data.getLocal( "roles" );
            Vector roleList = StringUtils.parseArrayEx( roles, ',', '^', true );
            int numRoles = roleList.size();
            for( int i = 0; i < numRoles; i++ )
            {
                String role = (String)roleList.elementAt( i );
                userData.addAttribute( "role", role, "15" );
            }

            String accounts = data.getLocal( "accounts" );
            Vector accountList = StringUtils.parseArrayEx( accounts, ',', '^', true );
            int numAccounts = accountList.size();
            for( int i = 0; i < numAccounts; i++ )
            {
                String account = (String)accountList.elementAt( i );
                userData.addAttribute( "account", account, "15" );
            }
        }
        else
        {
            queryProps.put( "dUserName", userName );
            rset = ws.createResultSet( "QuserSecurityAttributes", args );
            drset = new DataResultSet();
            drset.copy( rset );
            drset.first();
            while( drset.isRowPresent() )
            {
                Properties rowProps = drset.getCurrentRowProps();
                String attribName = rowProps.getProperty( "dAttributeName" );
                String attribType = rowProps.getProperty( "dAttributeType" );
                String privilege = rowProps.getProperty( "dAttributePrivilege" );
                userData.addAttribute( attribType, attribName, privilege );
                drset.next();
            }
        }

        //Mark as attributes are loaded
        userData.m_hasAttributesLoaded = true;

        return userData;
    }

    /**
     * Used by SystemUtils class to add revision number.
     */
    @SuppressWarnings( "unused" )
    static public Object idcVersionInfo( Object arg )
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 151428 $";
    }
}
