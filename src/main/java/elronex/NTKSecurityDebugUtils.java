package elronex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Class that contains utility functions used for debugging the NTK code.
 *
 */
public class NTKSecurityDebugUtils
{
    /**
     * The file handle for the debug info
     */
    public static RandomAccessFile m_handle      = null;

    /**
     * The log directory
     */
    public static String           m_logDir       = null;

    /**
     * The name of the log file
     */
    public static String           m_logFileName  = "debug.txt";

    /**
     * Set the log directory.
     */
    public static void setLogDir() throws ServiceException
    {
        //Get the debug directory
        if( m_logDir == null )
        {
            m_logDir = DirectoryLocator.getLogDirectory() + "elronex/";
        }
        FileUtils.checkOrCreateDirectory( m_logDir, 2 );
    }

    /**
     * Create the debug log file and write the header.
     * If the log file already exists then do nothing
     *
     * @param  isOverride  Override the existing file and re-initialize it
     */
    public static void initLogFile( boolean isOverride )
        throws ServiceException
    {
        try
        {
            setLogDir();

            FileUtils.reserveDirectory( m_logDir );
            String filePath = m_logDir + m_logFileName;
            File file = new File( filePath );
            if( !file.exists() || isOverride )
            {
                file.delete();

                m_handle = new RandomAccessFile( filePath, "rw" );

                writeLine( "Content Security Debug Information" );
                writeLine( "----------------------------------" );
            }
        }
        catch( IOException e )
        {
            throw new ServiceException( e );
        }
        finally
        {
            closeWriter();
            FileUtils.releaseDirectory( m_logDir );
        }
    }

    /**
     * Create the debug log file and write to it the debugging info
     *
     * @param  docAccess  The NTKDocAccess object to examine
     */
    public static void debugSecurityInfo( NTKDocAccess docAccess )
        throws DataException, ServiceException
    {
        try
        {
            setLogDir();
            FileUtils.reserveDirectory( m_logDir );

            //Open the file
            String filePath = m_logDir + m_logFileName;
            m_handle = new RandomAccessFile( filePath, "rw" );
            m_handle.seek( m_handle.length() );

            //System Information
            debugSystemInfo();

            //Service Information
            debugServiceInfo( docAccess );

            //User information
            debugUserInfo( docAccess );

            //Content Information
            debugDocInfo( docAccess );

            //Debug the script/security information
            debugScriptInfo( docAccess );
        }
        catch( IOException e )
        {
            throw new ServiceException( e );
        }
        finally
        {
            closeWriter();
            FileUtils.releaseDirectory( m_logDir );
        }
    }

    /**
     * Write system information to the log file.
     */
    public static void debugSystemInfo() throws IOException
    {
        writeLine( "" );
        writeLine( "" );
        writeLine( "" );
        writeLine( "System Information" );
        writeLine( "------------------" );

        //IDC Name
        writeLine( "Idc Name:  " + SharedObjects.getEnvironmentValue( "IDC_Name" ) );

        //Date & Time
        Date dte = new Date();
        String dateStr = LocaleResources.m_systemDateFormat.format( dte );
        writeLine( "Date/Time:  " + dateStr );
    }

    /**
     * Write service information to the log file.
     */
    public static void debugServiceInfo( NTKDocAccess docAccess )
        throws IOException
    {
        writeLine( "" );
        writeLine( "Service Information" );
        writeLine( "-------------------" );

        writeLine( "Name:  " + docAccess.m_service.getServiceData().m_name );
        writeLine( "Access Level:  " + docAccess.m_desiredPrivStr );
    }

    /**
     * Write user information to the log file.
     *
     * @param  docAccess  The NTKDocAccess object to get the user data from
     */
    public static void debugUserInfo( NTKDocAccess docAccess )
        throws IOException
    {
        writeLine( "" );
        UserData userData = docAccess.m_userData;
        writeLine( "User Information" );
        writeLine( "----------------" );

        writeLine( "Name:  " + userData.m_name );

        Properties props = userData.getProperties();
        Enumeration en = props.keys();
        while( en.hasMoreElements() )
        {
            //Get the field name
            String key = (String)en.nextElement();
            if( key.startsWith( "u" ) )
            {
                String value = props.getProperty( key );
                writeLine( key + ":  " + value );
            }
        }
    }

    /**
     * Write content information to the log file.
     *
     * @param  docAccess  The NTKDocAccess object to get the data from
     */
    public static void debugDocInfo( NTKDocAccess docAccess )
        throws IOException, DataException
    {
        writeLine( "" );
        writeLine( "Content Information" );
        writeLine( "-------------------" );

        writeLine( "dDocName:  " + docAccess.getDocValue( "dDocName" ) );
        writeLine( "dDocTitle:  " + docAccess.getDocValue( "dDocTitle" ) );
        writeLine( "dDocType:  " + docAccess.getDocValue( "dDocType" ) );
        writeLine( "dDocAuthor:  " + docAccess.getDocValue( "dDocAuthor" ) );
        writeLine( "dSecurityGroup:  " + docAccess.getDocValue( "dSecurityGroup" ) );
        writeLine( "dDocAccount:  " + docAccess.getDocValue( "dDocAccount" ) );

        //Get the indexes of the metadata table
        DataResultSet metaSet = SharedObjects.getTable( "DocMetaDefinition" );
        int nameIndex  = ResultSetUtils.getIndexMustExist( metaSet, "dName" );

        //Get each metafield
        metaSet.first();
        while( metaSet.isRowPresent() )
        {
            String metaName = metaSet.getStringValue( nameIndex );
            writeLine( metaName + ":  " + docAccess.getDocValue( metaName ) );
            metaSet.next();
        }
    }

    /**
     * Write the security script, changes made to the data and other security
     * infor to the log file.
     *
     * @param  docAccess  The NTKDocAccess object to examine the data from
     */
    public static void debugScriptInfo( NTKDocAccess docAccess )
        throws IOException
    {
        writeLine( "" );
        writeLine( "Security Information" );
        writeLine( "--------------------" );
        String useFlagStr = "No";
        if( docAccess.m_isUseNTKSecurity )
        {
            useFlagStr = "Yes";
        }
        writeLine( "Use NTK Security:  " + useFlagStr );

        if( !docAccess.m_isUseNTKSecurity )
        {
            writeLine( "Reason:  " + docAccess.m_isNotNTKReason );
            return;
        }

        writeLine( "Script:  \r\n" + docAccess.m_securityScript );

        //Print any changes made through the script
        writeLine( "Updated Script Data:" );
        DataBinder preScriptData = docAccess.m_preDisclosureData;
        DataBinder postScriptData = docAccess.m_disclosureData;
        if( postScriptData != null )
        {
            Enumeration en = postScriptData.m_localData.keys();
            while( en.hasMoreElements() )
            {
                String key = (String)en.nextElement();

                //Print any differences
                String postValue = postScriptData.getLocal( key );
                String preValue = preScriptData.getLocal( key );
                if( preValue == null || !preValue.equals( postValue ) )
                {
                    writeLine( key + ":  " + postValue );
                }
            }
        }

        //Write the authorization info
        if( docAccess.m_isAuthorized )
        {
            writeLine( "Is NTK Authorized:  Yes" );
        }
        else
        {
            writeLine( "Is NTK Authorized:  No" );
        }
    }

    /**
     * Close the log file handle.
     */
    public static void closeWriter()
    {
        try
        {
            if( m_handle != null )
            {
                m_handle.close();
            }
        }
        catch( IOException e )
        {
        }
    }

    /**
     * Write the specified line to the log file
     *
     * @param  line  The line to write
     */
    public static void writeLine( String line ) throws IOException
    {
        line += "\r\n";
        byte[] b = line.getBytes();
        m_handle.write( b );
    }

    /**
     * Used by SystemUtils class to add revision number.
     */
    @SuppressWarnings( "unused" )
    static public Object idcVersionInfo( Object arg )
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 72230 $";
    }
}
