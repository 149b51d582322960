package beltenia;

import commonutils.util.CUCommonUtils;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.QueryParameterInfo;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.resource.XmlDataMerger;
import zendatra.server.ComponentLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.FileService;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.WebRequestUtils;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.ResultSetTreeSort;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;
import zendatra.soap.SoapUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.RTFProcessor;

/**
 * Main service handler class for the Report Publisher component. Contains all
 * of the methods that implement services for Report Publisher.
 *
 */
public class RPServiceHandler extends ServiceHandler
{
    public static String belteNiaFontDir = ""; 
    public boolean m_debugRpReportGeneration = SharedObjects.getEnvValueAsBoolean( "debugReportGeneration", false );

    /**
     * The directory where the CSS files are located.
     */
    public static String m_htmlCssDirectory =
        FileUtils.directorySlashes( SharedObjects.getEnvironmentValue( "WeblayoutDir" )
            + "resources/report_css/" );

    /**
     * The root URI where the CSS files are located
     */
    public static String m_htmlCssUri =
        FileUtils.directorySlashes( DocumentPathBuilder.getAbsoluteWebRoot()
            + "resources/report_css/" );

    /**
     * Checks that the user has report administration rights. When Records Management is
     * installed the RM admin right is required, otherwise sub-admin rights are checked.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpCheckAdmin()
        throws DataException, ServiceException
    {
        boolean isRMInstalled = RPUtils.isRMInstalled();

        if ( isRMInstalled )
        {
            // require the records admin right
            m_currentAction.m_params = new Vector();
            m_currentAction.m_params.addElement( "admin.rm" );
            m_service.doCode( "hasRmaRights" );
        }
        else
        {
            m_service.checkSubAdmin();
        }

    }

    /**
     * Installs the default report templates for the installed components. Only one
     * install runs at a time; the install state is tracked by the environment value
     * runningInstallReportTemplates.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void installDefaultReportTemplates()
        throws ServiceException, DataException
    {
        boolean runInstall = false;
        synchronized ( RPServiceHandler.class )
        {
            if ( !SharedObjects.getEnvValueAsBoolean( "runningInstallReportTemplates", false ) )
            {
                SharedObjects.putEnvironmentValue( "runningInstallReportTemplates", "true" );
                runInstall = true;
            }
        }

        if ( runInstall )
        {
            try
            {
                RPInstallFilter rpInstallFilter = new RPInstallFilter();
                rpInstallFilter.configReportsForComponents( m_workspace, m_binder, m_service );
            }
            finally
            {
                SharedObjects.removeEnvironmentValue( "runningInstallReportTemplates" );
            }
        }

        // if another install is in progress we go into a loop until it is done to avoid conflict
        int currentWait = 0;
        while ( SharedObjects.getEnvValueAsBoolean( "runningInstallReportTemplates", false ) )
        {
            try
            {
                Thread.sleep( 1000 * 1 );
                currentWait++;

                if ( currentWait > 60 * 20 )
                {
                    break;
                }
            }
            catch ( Exception e )
            {
                break;
            }
        }
    }

    /**
     * Service filter method that wraps doCodeEx in order to add report type exclusion
     * clauses to the QueryText variable.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void getSearchResults()
        throws DataException, ServiceException
    {
        String queryFormat = SearchIndexerUtils.getSearchQueryFormat( m_binder, m_service );
        String sEngineName = SearchIndexerUtils.getSearchEngineName( m_service );
        CommonSearchConfig searchConfig = (CommonSearchConfig)m_service.getCachedObject( "CommonSearchConfig" );

        String queryText = m_binder.getLocal( "QueryText" );
        String savedQueryText = queryText;
        boolean isChanged = false;

        boolean isEnabledExcludeTemplates = SharedObjects.getEnvValueAsBoolean(
            "EnableReportExcludeSearchOptions", false );

        // add exclude template clause
        boolean isExcludeTemplates = SharedObjects.getEnvValueAsBoolean(
            "RPIsExcludeSearchTemplates", false );
        boolean isSearchTemplates = DataBinderUtils.getBoolean( m_binder, "rpIsSearchTemplates",
            false );

        if ( isEnabledExcludeTemplates && isExcludeTemplates && !isSearchTemplates )
        {
            isChanged = true;
            queryText = appendReportTypeExcludeQueryClause( searchConfig, queryText, queryFormat,
                sEngineName, "Template" );
        }

        // add exclude report clause
        boolean isExcludeReports = SharedObjects.getEnvValueAsBoolean(
            "RPIsExcludeSearchReports", false );
        boolean isSearchReports = DataBinderUtils.getBoolean( m_binder, "rpIsSearchReports", false );

        if ( isEnabledExcludeTemplates && isExcludeReports && !isSearchReports )
        {
            isChanged = true;
            queryText = appendReportTypeExcludeQueryClause( searchConfig, queryText, queryFormat,
                sEngineName, "Report" );
        }

        if ( isChanged )
        {
            // set the modified query text back into the binder.
            m_binder.putLocal( "QueryText", queryText );
        }

        m_service.doCodeEx( "getSearchResults", this );

        if ( isChanged )
        {
            // restore the user's original query text, encoded for the browser
            if ( savedQueryText == null )
                savedQueryText = "";

            String userQueryTextEncoded = WebRequestUtils.encodeUrlSegmentForBrowser(
                savedQueryText, m_binder, m_service );

            m_binder.putLocal( "QueryText", userQueryTextEncoded );
        }
    }

    /**
     * Appends a exclude query clause onto an existing query text.
     *
     * @param searchConfig
     * @param queryText
     * @param queryFormat
     * @param sEngineName
     * @param reportType
     * @return query text that was modified by appended report type exclude
     *         query clause.
     * @throws DataException
     */
    protected String appendReportTypeExcludeQueryClause( CommonSearchConfig searchConfig,
        String queryText, String queryFormat, String sEngineName, String reportType )
        throws DataException
    {
        String excludeQuery = null;

        if ( queryFormat.equalsIgnoreCase( "universal" ) )
        {
            if ( reportType.equals( "Template" ) )
            {
                excludeQuery = "(<NOT> (xReportContentType <matches> `Template`))";
            }
            else
            {
                excludeQuery = "(<NOT> (xReportContentType <matches> `Report`))";
            }
        }
        else
        {
            StringBuffer tempArr2 = new StringBuffer();
            tempArr2.append( '(' );
            tempArr2.append( searchConfig.parseElement( "not", sEngineName, null, null ) );
            tempArr2.append( '(' );
            tempArr2.append( searchConfig.parseElement( "equals", sEngineName,
                "xReportContentType", reportType ) );
            tempArr2.append( ')' );
            tempArr2.append( ')' );
            excludeQuery = tempArr2.toString();
        }

        if ( queryText == null || queryText.trim().length() == 0 )
        {
            queryText = excludeQuery;
        }
        else
        {
            if ( queryFormat.equalsIgnoreCase( "universal" ) )
            {
                queryText = queryText + " <AND> " + excludeQuery;
            }
            else
            {
                queryText = queryText + " "
                    + searchConfig.parseElement( "and", sEngineName, null, null ) + " "
                    + excludeQuery;
            }
        }

        return queryText;
    }

    /**
     * Gets the report publisher admin configuration and adds it to the binder as the
     * ResultSet RPAdminConfigInfo.
     *
     * @throws ServiceException
     */
    public void rpGetAdminConfigInfo()
        throws ServiceException
    {
        rpGetAdminConfigInfo( m_binder );
    }

    /**
     * Static method so other components can call this method but providing a
     * DataBinder that will store the ResultSet,
     *
     * @param binder
     * @throws ServiceException
     */
    static public void rpGetAdminConfigInfo( DataBinder binder )
        throws ServiceException
    {
        DataResultSet drset = RPUtils.getAdminConfigInfo();

        binder.addResultSet( "RPAdminConfigInfo", drset );
    }

    /**
     * Updates the admin configuration from the Admin Settings page. The fields are
     * listed in the RPAdminMetaDefinition table; their values are taken from the binder,
     * stored as environment values and written to config.hda in the
     * beltenia/config directory.
     *
     * @throws ServiceException
     */
    public void rpUpdateAdminConfigInfo()
        throws ServiceException
    {
        rpUpdateAdminConfigInfo( m_binder );
    }

    /**
     * Static version so other components can call this method but providing a
     * DataBinder that will store the ResultSet.
     *
     * @param binder
     * @throws ServiceException
     */
    static public void rpUpdateAdminConfigInfo( DataBinder binder )
        throws ServiceException
    {
        // Pull out all parameter names from meta defs
        DataResultSet metaSet = SharedObjects.getTable( "RPAdminMetaDefinition" );
        int numFields = metaSet.getNumRows();
        String[] fields = new String[numFields];

        // Get output values out of the binder
        Vector row = new Vector();
        int curField = 0;
        for ( metaSet.first(); metaSet.isRowPresent(); metaSet.next() )
        {
            String fieldName = ResultSetUtils.getValue( metaSet, "dName" );
            String fieldValue = binder.getLocal( fieldName );

            if ( fieldValue == null )
            {
                fieldValue = "";
            }

            fields[curField] = fieldName;
            row.addElement( fieldValue );

            // Set these values in SharedObjects as well
            curField++;
            SharedObjects.putEnvironmentValue( fieldName, fieldValue );
        }

        // Create the output result set and binder
        DataResultSet drset = new DataResultSet( fields );
        drset.addRow( row );
        DataBinder binderTemp = new DataBinder();
        binderTemp.addResultSet( "RPAdminConfigInfo", drset );

        // Serialize down to file
        String dir = DirectoryLocator.getAppDataDirectory() + "beltenia/config/";
        FileUtils.checkOrCreateDirectoryEx( dir, 3, true );
        String filename = "config.hda";
        ResourceUtils.serializeDataBinder( dir, filename, binderTemp, true, false );
    }

    /**
     * Retrieves the data source information for the rp report type specified by rpReportType.
     * The hda file containing the information is located in the directory,
     * beltenia/datasources , with the name by suffixing .hda to the rp report type
     * name. The binder contains two ResultSets: Services and Queries. If these result sets
     * do not exist, then empty result sets are created. The result sets are added to the
     * service binder with names RPDataSourceServices and RPDataSourceQueries.
     *
     * @throws ServiceException
     */
    public void rpGetDataSourceInfo()
        throws ServiceException
    {
        String reportType = m_binder.getLocal( "rpReportType" );
        String dir = DirectoryLocator.getAppDataDirectory() + "beltenia/datasources/";
        FileUtils.checkOrCreateDirectoryEx( dir, 3, true );
        String fileName = reportType.toLowerCase() + ".hda";
        checkFileInDirectory( dir, fileName );
        DataBinder fileBinder = new DataBinder();
        ResourceUtils.serializeDataBinder( dir, fileName, fileBinder, false, false );

        DataResultSet serviceSet = (DataResultSet)fileBinder.getResultSet( "Services" );

        if ( serviceSet == null )
        {
            serviceSet = new DataResultSet( new String[]
            { "name" } );
        }

        m_binder.addResultSet( "RPDataSourceServices", serviceSet );

        DataResultSet querySet = (DataResultSet)fileBinder.getResultSet( "Queries" );

        if ( querySet == null )
        {
            querySet = new DataResultSet( new String[]
            { "name" } );
        }

        m_binder.addResultSet( "RPDataSourceQueries", querySet );
    }

    /**
     * Creates a sorted result set of all Content Server services that are not already
     * data sources of the current report type (RPDataSourceServices). HELPER services are
     * skipped. The result set is added to the service binder with the name
     * RPContentServerServices. The result set has one field, name.
     */
    public void rpGetContentServerServices()
    {
        Properties filterMap = new Properties();
        ResultSet dsServiceSet = m_binder.getResultSet( "RPDataSourceServices" );

        for ( dsServiceSet.first(); dsServiceSet.isRowPresent(); dsServiceSet.next() )
        {
            String name = ResultSetUtils.getValue( dsServiceSet, "name" );
            filterMap.put( name, "1" );
        }

        DataResultSet drset = new DataResultSet( new String[]
        { "name" } );
        Hashtable serviceMap = RPServiceManager.getServices();

        for ( Enumeration en = serviceMap.keys(); en.hasMoreElements(); )
        {
            String serviceName = (String)en.nextElement();

            if ( filterMap.getProperty( serviceName ) != null )
            {
                continue;
            }

            if ( serviceName.startsWith( "HELPER." ) )
            {
                continue;
            }

            Vector<String> row = new Vector<String>();
            row.addElement( serviceName );
            drset.addRow( row );
        }

        ResultSetTreeSort treeSort = new ResultSetTreeSort( drset, 0, true );
        treeSort.m_isAscending = true;
        treeSort.sort();

        m_binder.addResultSet( "RPContentServerServices", drset );
    }

    /**
     *
     * Creates a sorted result set of all Content Server queries starting with Q that are
     * not already data sources of the current report type (RPDataSourceQueries). The result
     * set is added to the service binder with the name RPContentServerQueries. The result
     * set has one field, name.
     *
     */
    public void rpGetContentServerQueries()
    {
        Properties filterMap = new Properties();
        ResultSet dsQuerySet = m_binder.getResultSet( "RPDataSourceQueries" );

        for ( dsQuerySet.first(); dsQuerySet.isRowPresent(); dsQuerySet.next() )
        {
            String name = ResultSetUtils.getValue( dsQuerySet, "name" );
            filterMap.put( name, "1" );
        }

        DataResultSet drset = new DataResultSet( new String[]
        { "name" } );

        String[] queries = m_workspace.getQueryList();
        int numQueries = queries.length;

        for ( int i = 0; i < numQueries; i++ )
        {
            String queryName = queries[i];

            if ( !queryName.startsWith( "Q" ) )
            {
                continue;
            }

            if ( filterMap.getProperty( queryName ) == null )
            {
                Vector<String> row = new Vector<String>();
                row.addElement( queryName );
                drset.addRow( row );
            }
        }

        ResultSetTreeSort treeSort = new ResultSetTreeSort( drset, 0, true );
        treeSort.m_isAscending = true;
        treeSort.sort();

        m_binder.addResultSet( "RPContentServerQueries", drset );
    }

    /**
     * Updates the data source information for the specified report type.
     * It writes out to the file beltenia/datasources/[rpReportType].hda  the services
     * result set and the queries result set. The services result set is created from the
     * locally defined field rpServiceList and the querys result set is created from the
     * locally defined field rpQueryList .
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpUpdateDataSourceInfo()
        throws DataException, ServiceException
    {
        String serviceListStr;
        serviceListStr = m_binder.getLocal( "rpServiceList" );

        DataResultSet serviceSet = RPUtils.getResultSetFromStr( serviceListStr );

        if ( serviceSet == null )
        {
            serviceSet = new DataResultSet( new String[]
            { "name" } );
        }

        String queryListStr;
        queryListStr = m_binder.getLocal( "rpQueryList" );

        DataResultSet querySet = RPUtils.getResultSetFromStr( queryListStr );

        if ( querySet == null )
        {
            querySet = new DataResultSet( new String[]
            { "name" } );
        }

        DataBinder fileBinder = new DataBinder();
        fileBinder.addResultSet( "Services", serviceSet );
        fileBinder.addResultSet( "Queries", querySet );

        String reportType = m_binder.getLocal( "rpReportType" );

        String dir = DirectoryLocator.getAppDataDirectory() + "beltenia/datasources/";
        FileUtils.checkOrCreateDirectoryEx( dir, 3, true );
        String fileName = reportType.toLowerCase() + ".hda";
        checkFileInDirectory( dir, fileName );
        ResourceUtils.serializeDataBinder( dir, fileName, fileBinder, true, false );
    }

    /**
     * Checks that the named file lies directly within the given directory.
     *
     * @param dir
     * @param fileName
     * @throws ServiceException
     */
    private static void checkFileInDirectory( String dir, String fileName )
        throws ServiceException
    {
        try
        {
            File baseDir = new File( dir ).getCanonicalFile();
            File file = new File( baseDir, fileName ).getCanonicalFile();

            if ( !baseDir.equals( file.getParentFile() ) )
            {
                throw new ServiceException( "Invalid report type: " + fileName );
            }
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
    }

    /**
     * Creates a single zip file containing an xml file for each defined report type. It is a file service
     * method and forces the browser to save to a file to download the export zip file.
     *
     * @throws DataException
     * @throws ServiceException
     * @throws IOException
     */
    public void rpExportXmlDataAll()
        throws DataException, ServiceException, IOException
    {
        String zipFilePath;

        m_binder.putLocal( "isRPDownloadToZipFile", "1" );
        File tempFile;
        zipFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();

        File zipFile;
        zipFile = new File( zipFilePath );

        FileOutputStream fos = new FileOutputStream( zipFile );

        ZipOutputStream zos = new ZipOutputStream( fos );

        try
        {
        String componentGroup = m_binder.get( "rpReportCompoentGroup" );

        DataResultSet drset = SharedObjects.getTable( "RPReportTypes" );

        for ( drset.first(); drset.isRowPresent(); drset.next() )
        {
            String reportType = ResultSetUtils.getValue( drset, "name" );
            String componentGroups = ResultSetUtils.getValue( drset, "componentGroups" );
            boolean download = true;

            if ( componentGroup != null && componentGroup.length() > 0 )
            {
                if ( componentGroup.equals( "rma" )
                    && componentGroups.indexOf( "norrano" ) < 0 )
                {
                    download = false;
                }
                else if ( componentGroup.equals( "pcm" )
                    && componentGroups.indexOf( "physicalcontentmanagement" ) < 0
                    && componentGroups.indexOf( "lorladex" ) < 0 )
                {
                    download = false;
                }
            }

            if ( download )
            {
                m_binder.putLocal( "rpReportType", reportType );
                m_service.executeService( "RP_GET_REPORT_TYPE_INFO_SUB" );
                rpExportXmlData();
                String tempFilePath = m_binder.get( "rpInputFile" );
                tempFile = new File( tempFilePath );
                CUCommonUtils.cuAddFileToArchive( "", reportType + ".xml", tempFile, zos );
            }
        }

        }
        finally
        {
            zos.close();
            fos.close();
        }

        if ( m_service instanceof FileService )
        {
            FileService fileService = (FileService)(Object)m_service;
            fileService.setConditionVar( "SuppressCacheControlHeader", true );

            // set the data to be served as a file instead of
            // into a response variable
            fileService.setSendFile( true );
            fileService.setFile( zipFilePath );
            fileService.setDownloadName( "BI_XML_DATA.zip" );
            fileService.setDownloadFormat( "application/zip" );
        }
    }

    /**
     * Creates an output xml file containing sample data to be used by an external reporting tool
     * for creating a report template. Unless the export is part of a zip download, it is sent to
     * the browser as a file download.
     * It first runs the plugin filter rpExportXmlData (so plugin extensions can provide the
     * export file). Otherwise it writes three sets of Values data and three sets of DynamicValues
     * data. The Values sets hold each field of the RPMetadataSetFields result set; the
     * DynamicValues sets hold the dynamic columns, with the translated caption used as dName when
     * one exists. Each sample value is the field name suffixed with the set number.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpExportXmlData()
        throws DataException, ServiceException
    {
        RPXmlWriter xmlWriter;

        boolean isDownloadZipFile = StringUtils.convertToBool( m_binder.getAllowMissing( "isRPDownloadToZipFile" ),
            false );

        // run exporting xml plugin filter
        String reportType = m_binder.getLocal( "rpReportType" );
        m_service.setCachedObject( "rpReportType", reportType );
        PluginFilters.filter( "rpExportXmlData", m_workspace, m_binder, m_service );

        // if plug-ins have exported the file and stored it in the cached object then use it 
        String filePath = (String)m_service.getCachedObject( "exportFile" );
        // if no export performed at this point we would do default action
        if ( filePath == null )
        {
            DataResultSet drset = (DataResultSet)m_binder.getResultSet( "RPMetadataSetFields" );
            Properties translationMap = (Properties)m_service.getCachedObject( "RPTranslationMap" );
            Vector dynamicColumnList = (Vector)m_service.getCachedObject( "RPDynamicColumnList" );
            int numDynamicColumns = dynamicColumnList.size();

            filePath = RPUtils.getTemporaryFile( m_binder, "xml" );

            xmlWriter = null;
            try
            {
                xmlWriter = new RPXmlWriter();
                xmlWriter.init( filePath );

                xmlWriter.writeStartTag( reportType );

                for ( int i = 1; i <= 3; i++ )
                {
                    xmlWriter.writeStartTag( "Values" );

                    for ( drset.first(); drset.isRowPresent(); drset.next() )
                    {
                        String fieldName = ResultSetUtils.getValue( drset, "dName" );
                        String fieldValue = fieldName + "(" + i + ")";
                        xmlWriter.writeTag( fieldName, fieldValue );
                    }
                    xmlWriter.writeEndTag( "Values" );
                }
                for ( int i = 1; i <= 3; i++ )
                {
                    xmlWriter.writeStartTag( "DynamicValues" );

                    for ( int j = 0; j < numDynamicColumns; j++ )
                    {
                        String fieldName = (String)dynamicColumnList.elementAt( j );
                        String fieldCaption = translationMap.getProperty( fieldName.toLowerCase() );

                        if ( fieldCaption != null )
                        {
                            fieldName = fieldCaption;
                        }

                        String fieldValue = fieldName + "(" + i + ")";
                        xmlWriter.writeStartTag( "Field" );
                        xmlWriter.writeTag( "dName", fieldName );
                        xmlWriter.writeTag( "dValue", fieldValue );
                        xmlWriter.writeEndTag( "Field" );
                    }

                    xmlWriter.writeEndTag( "DynamicValues" );
                }

                xmlWriter.writeEndTag( reportType );
            }
            catch ( IOException e )
            {
                throw new ServiceException( e );
            }
            finally
            {
                RPUtils.closeObject( xmlWriter );
            }
        }

        if ( m_service instanceof FileService )
        {
            if ( !isDownloadZipFile )
            {
                FileService fileService = (FileService)(Object)m_service;
                fileService.setConditionVar( "SuppressCacheControlHeader", true );

                // set the data to be served as a file instead of
                // into a response variable
                fileService.setSendFile( true );
                fileService.setFile( filePath );
                fileService.setDownloadName( reportType + ".xml" );
                fileService.setDownloadFormat( "text/xml" );
            }
        }

        m_binder.putLocal( "rpInputFile", filePath );
    }

    /**
     * Copies a file into the beltenia/debugcaptured directory for debugging, named
     * by the prefix, the name of the source file and the extension of the copied file.
     *
     * @param filepath
     * @param prefix
     * @param sourceFilePath
     */
    public void captureFiles( String filepath, String prefix, String sourceFilePath )
    {
        try
        {
            if ( !FileUtils.checkPathExists( sourceFilePath ) )
            {
                return;
            }

            if ( !FileUtils.checkPathExists( filepath ) )
            {
                return;
            }

            String extensionString = FileUtils.getExtension( filepath );
            String filename = FileUtils.getName( sourceFilePath );
            filename = prefix + filename + "." + extensionString;

            String dir = DirectoryLocator.getAppDataDirectory() + "beltenia/debugcaptured/";
            FileUtils.checkOrCreateDirectory( dir, 3 );

            FileUtils.copyFile( filepath, dir + filename );
        }
        catch ( Exception e )
        {
            Report.trace( "beltenia", filepath, e );
        }
    }

    /**
     * Generates the report template renditions from the primary file. The primary file path
     * is taken from primaryFile:path, or primaryFile if missing. The renditions are generated
     * using the BI Publisher RTFProcessor, which produces an XSL file and an xliff file.
     *
     * If xSystemDefault is true, the generated files are also backed up to the
     * beltenia/reportdefaults directory under the lower cased dDocName.
     *
     * @throws ServiceException
     */
    public void rpSetTemplateRenditionValues()
        throws ServiceException
    {
        String templateFilePath = m_binder.getLocal( "primaryFile:path" );

        if ( templateFilePath == null )
        {
            templateFilePath = m_binder.getLocal( "primaryFile" );
        }

        // create files to hold the transformed files
        String xslFilePath = RPUtils.getTemporaryFile( m_binder, "xsl" );
        String xliffFilePath = RPUtils.getTemporaryFile( m_binder, "xliff" );

        // now transform the files using the BI Publisher process
        RTFProcessor processor = null;

        try
        {
            processor = new RTFProcessor( templateFilePath );
            processor.setOutput( xslFilePath );
            processor.setExtractXLIFF( true );
            processor.setXLIFFOutput( xliffFilePath );
            processor.process();
        }
        catch ( Exception e )
        {
            String errorMsg = LocaleResources.getString( "csRPBLPublisherRTFProcessFailed",
                m_service );

            if ( m_debugRpReportGeneration )
            {
                captureFiles( xslFilePath, "rtfp_err_", templateFilePath );
                captureFiles( xliffFilePath, "rtfp_err_", templateFilePath );
                captureFiles( templateFilePath, "rtfp_err_", templateFilePath );
            }

            throw new ServiceException( errorMsg, e );
        }
        if ( m_debugRpReportGeneration )
        {
            captureFiles( xslFilePath, "rtfp_", templateFilePath );
            captureFiles( xliffFilePath, "rtfp_", templateFilePath );
            captureFiles( templateFilePath, "rtfp_", templateFilePath );
        }
        // a system defaults template has been uploaded, copy it to the
        // system defaults backup location
        if ( StringUtils.convertToBool( m_binder.getLocal( "xSystemDefault" ), false ) )
        {
            String originalTemplateName = m_binder.getLocal( "dDocName" );

            if ( originalTemplateName != null && originalTemplateName.length() > 0 )
            {
                rpSaveSystemDefaultsForBackup( originalTemplateName, xslFilePath, xliffFilePath );
            }
        }

        m_binder.putLocal( "dRendition1", RPUtils.m_xslRenditionFlag );
        m_binder.putLocal( "dRendition1:path", xslFilePath );
        m_binder.putLocal( "dRendition2", RPUtils.m_xliffRenditionFlag );
        m_binder.putLocal( "dRendition2:path", xliffFilePath );

        m_binder.putLocal( "rpXslFile", xslFilePath );
        m_binder.putLocal( "rpXliffFile", xliffFilePath );
    }

    /**
     * Backs up a Reports system defaults template as part of the rpSetTemplateRenditionValues
     * services.
     *
     * @param originalTemplateName
     * @param xslFilePath
     * @param xliffFilePath
     */
    protected void rpSaveSystemDefaultsForBackup( String originalTemplateName, String xslFilePath,
        String xliffFilePath )
    {
        try
        {
            String dataDir = DirectoryLocator.getAppDataDirectory()
                + "beltenia/reportdefaults/";
            FileUtils.checkOrCreateDirectory( dataDir, 3 );

            String xslCopyFilePath;
            xslCopyFilePath = dataDir + originalTemplateName.toLowerCase() + ".xsl";

            FileUtils.copyFile( xslFilePath, xslCopyFilePath );

            String xliffCopyFilePath;
            xliffCopyFilePath = dataDir + originalTemplateName.toLowerCase() + ".xliff";

            FileUtils.copyFile( xliffFilePath, xliffCopyFilePath );
        }
        catch ( ServiceException e )
        {
            // the backup is best effort, failures are ignored
        }
    }

    /**
     * Gets the path of a system defaults template backup in the beltenia/reportdefaults directory.
     *
     * @param fileName
     * @param extension
     * @return template file path
     */
    protected String rpGetSystemDefaultBackupTemplatePath( String fileName, String extension )
    {
        String dataDir = DirectoryLocator.getAppDataDirectory() + "beltenia/reportdefaults/";
        return dataDir + fileName.toLowerCase() + "." + extension;
    }

    /**
     * Translates the current template's xliff file using the translation map cached as
     * RPTranslationMap.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpTranslateLanguageFile()
        throws DataException, ServiceException
    {
        Properties translateMap = (Properties)m_service.getCachedObject( "RPTranslationMap" );

        if ( translateMap == null || translateMap.size() == 0 )
        {
            return;
        }

        // pull out the xliff file
        String filePath = m_binder.getLocal( "rpXliffFile" );
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            FileInputStream fis = new FileInputStream( filePath );
            InputStreamReader isr = new InputStreamReader( fis, "UTF8" );
            reader = new BufferedReader( isr );

            // parse the file using xml merger
            RPXmlDataMerger merger = new RPXmlDataMerger();
            merger.parse( reader, null );
            RPUtils.closeObject( reader );

            // loop through nodes and translate as necessary
            List nodeList = merger.getNodes();
            rpTranslateNodes( merger, nodeList, translateMap );

            // write out file
            FileOutputStream fos = new FileOutputStream( filePath );
            OutputStreamWriter osw = new OutputStreamWriter( fos, "UTF8" );
            writer = new BufferedWriter( osw );
            merger.write( writer );
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
        finally
        {
            RPUtils.closeObject( reader );
            RPUtils.closeObject( writer );
        }
    }

    /**
     * Internal method that translates all source - target nodes in an XML based node tree.
     *
     * @param merger
     * @param nodeList
     * @param translateMap
     */
    public void rpTranslateNodes( RPXmlDataMerger merger, List nodeList, Properties translateMap )
    {
        if ( nodeList == null )
        {
            return;
        }

        int numNodes = nodeList.size();

        for ( int i = 0; i < numNodes; i++ )
        {
            PropertiesTreeNode node = (PropertiesTreeNode)nodeList.get( i );

            // if a translation unit then translate caption for the source
            if ( node.m_name.equals( "trans-unit" ) )
            {
                List subNodes = node.m_subNodes;

                if ( subNodes == null )
                {
                    continue;
                }

                // loop through child nodes and get source and target nodes
                PropertiesTreeNode sourceNode = null;
                PropertiesTreeNode targetNode = null;

                int numSubNodes = subNodes.size();

                for ( int j = 0; j < numSubNodes; j++ )
                {
                    PropertiesTreeNode subNode = (PropertiesTreeNode)subNodes.get( j );

                    if ( subNode.m_name.equals( "source" ) )
                    {
                        sourceNode = subNode;
                    }
                    else if ( subNode.m_name.equals( "target" ) )
                    {
                        targetNode = subNode;
                    }
                }

                // check pointer validity
                if ( sourceNode == null || targetNode == null )
                {
                    continue;
                }

                // look in translation map to see if source label needs to be translated,
                // matching in lower case
                String source = sourceNode.m_value;
                String translation = translateMap.getProperty( source.toLowerCase() );

                if ( translation != null )
                {
                    targetNode.m_value = translation;
                }
            }

            // recurse down subnodes recursively and translate them as well
            rpTranslateNodes( merger, node.m_subNodes, translateMap );
        }
    }

    /**
     * Determines the report format and puts it into xReportFormat . If xReportFormat is
     * missing or "user", the user's profile value rpReportFormat is used. The value "system"
     * is resolved from RPSystemReportFormat; blank values fall back to the default format.
     * An rtf user format is replaced by the default format during template check in.
     * The keyword is changed to the corresponding code obtained from
     * RPUtils.m_reportFormatMap -- it is put into binder variable blReportFormat.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetReportFormat()
        throws DataException, ServiceException
    {
        // get the report format to be used
        String reportFormat = m_binder.getLocal( "xReportFormat" );

        if ( reportFormat == null || reportFormat.length() == 0
            || reportFormat.equalsIgnoreCase( "user" ) )
        {
            UserData userData = m_service.getUserData();
            reportFormat = RPUtils.getProfileValue( userData, "rpReportFormat" );

            // check for system default if report format is none or system in this case
            if ( reportFormat != null && reportFormat.length() != 0 )
            {
                if ( reportFormat.toLowerCase().equals( "system" ) )
                {
                    reportFormat = SharedObjects.getEnvironmentValue( "RPSystemReportFormat" );

                    if ( reportFormat == null || reportFormat.length() == 0 )
                    {
                        reportFormat = RPUtils.DEFAULT_REPORT_FORMAT;
                    }
                }
                else
                {
                    // an rtf format is not used while checking in a template
                    if ( reportFormat.equalsIgnoreCase( "rtf" ) )
                    {
                        if ( m_service.isConditionVarTrue( "RPIsTemplateCheckIn" ) )
                        {
                            reportFormat = RPUtils.DEFAULT_REPORT_FORMAT;
                        }
                    }
                }
            }
            else
            {
                reportFormat = RPUtils.DEFAULT_REPORT_FORMAT;
            }
        }
        else if ( reportFormat.toLowerCase().equals( "system" ) )
        {
            reportFormat = SharedObjects.getEnvironmentValue( "RPSystemReportFormat" );

            if ( reportFormat == null || reportFormat.length() == 0 )
            {
                reportFormat = RPUtils.DEFAULT_REPORT_FORMAT;
            }
        }

        reportFormat = reportFormat.toLowerCase();

        m_binder.putLocal( "xReportFormat", reportFormat );

        // get the BL format corresponding to report format
        String blFormatStr = RPUtils.m_reportFormatMap.getProperty( reportFormat );

        if ( blFormatStr == null )
        {
            throw new ServiceException( "Bad report format..." );
        }

        // store both formats for use later
        m_binder.putLocal( "blReportFormat", blFormatStr );
    }

    /**
     * Uses the BI Publisher supplied processor to generate a report in the requested format.
     * It gets the input xml file from rpInputFile, the transformed xsl file from rpXslFile,
     * the transformed xliff file from rpXliffFile, and the report format from xReportFormat
     * and blReportFormat. The output file path is stored in rpOutputFile .
     *
     * If the input XML file is bigger than MaxBelteNiaInputFileSize (12MB by default),
     * an error is thrown.
     *
     * For a file service the report is sent as a download, unless isCheckinReport is set.
     *
     * @throws ServiceException
     *
     */
    public void rpRunReport()
        throws ServiceException
    {
        // get input files
        String inputFilePath = m_binder.getLocal( "rpInputFile" );
        String xslFilePath = m_binder.getLocal( "rpXslFile" );
        String xliffFilePath = m_binder.getLocal( "rpXliffFile" );

        // get output file
        String reportFormat = m_binder.getLocal( "xReportFormat" );
        String blReportFormatStr = m_binder.getLocal( "blReportFormat" );
        String originalName = m_binder.getLocal( "primaryFile" );
        String outputFilePath = RPUtils.getTemporaryFile( m_binder, reportFormat );

        m_binder.putLocal( "rpOutputFile", outputFilePath );

        long maxSize = SharedObjects.getEnvironmentInt( "MaxBelteNiaInputFileSize",
            1024 * 1024 * 12 );
        if ( maxSize > 0 )
        {
            File file = new File( inputFilePath );
            long fileSize = file.length();

            if ( fileSize > maxSize )
            {
                throw new ServiceException( null, LocaleResources.getString(
                    "csRpMaxInputSizeExceeded", m_service ) );
            }
        }

        // generate the report through a wrapper API
        executeBIPublisher( inputFilePath, xslFilePath, xliffFilePath, outputFilePath,
            blReportFormatStr, originalName );

        if ( m_service instanceof FileService )
        {
            FileService fileService = (FileService)(Object)m_service;
            fileService.setConditionVar( "SuppressCacheControlHeader", true );

            boolean checkinFile = StringUtils.convertToBool(
                m_binder.getAllowMissing( "isCheckinReport" ), false );

            if ( !checkinFile )
            {
                // set the data to be served as a file instead of
                // into a response variable
                fileService.setSendFile( true );
                fileService.setFile( outputFilePath );
                fileService.setDownloadName( "report." + reportFormat );
                fileService.setDownloadFormat( "application/" + reportFormat );
            }
            else
            {
                fileService.setSendFile( false );
            }
        }
    }

    /**
     * Callable API that will generate a report using the BI Publisher supplied component.
     *
     * @param inputFilePath
     * @param xslFilePath
     * @param xliffFilePath
     * @param outputFilePath
     * @param blReportFormatStr
     * @param originalName
     *
     * @throws ServiceException
     */
    public void executeBIPublisher( String inputFilePath, String xslFilePath, String xliffFilePath,
        String outputFilePath, String blReportFormatStr, String originalName )
        throws ServiceException
    {
        FOProcessor processor = null;

        try
        {
            // initialize the FOP processor
            processor = new FOProcessor();
            byte blReportFormat = Byte.parseByte( blReportFormatStr );

            if ( blReportFormat == 3 )
            {
                // check the css directory
                FileUtils.checkOrCreateDirectory( m_htmlCssDirectory, 0 );

            }
            Properties prop = new java.util.Properties();
            prop.put(
                "font.BC 3of9.normal.normal",
                "truetype."
                    + getBelteNiaFontDirectory()
                    + "B39R00.ttf" );
            prop.put( "html-image-dir", DirectoryLocator.getAppDataDirectory()
                + "beltenia/htmlimagedir" );
            prop.put( "html-css-dir", m_htmlCssDirectory );

            prop.put( "html-css-base-uri", m_htmlCssUri );

            prop.put( "make-accessible", "true" );

            processor.setConfig( prop );

            // run the processor
            processor.setData( inputFilePath );
            processor.setTemplate( xslFilePath );
            processor.setXLIFF( xliffFilePath );
            processor.setOutput( outputFilePath );
            processor.setOutputFormat( blReportFormat );

            if ( m_debugRpReportGeneration )
            {
                captureFiles( inputFilePath, "fop_preprocess_input_", originalName );
                captureFiles( xslFilePath, "fop_preprocess_template_", originalName );
                captureFiles( xliffFilePath, "fop_preprocess_xliff_", originalName );
                captureFiles( outputFilePath, "fop_preprocess_output_", originalName );
            }

            processor.generate();
        }
        catch ( Exception e )
        {
            if ( m_debugRpReportGeneration )
            {
                captureFiles( inputFilePath, "fop_err_input_", originalName );
                captureFiles( xslFilePath, "fop_err_template_", originalName );
                captureFiles( xliffFilePath, "fop_err_xliff_", originalName );
                captureFiles( outputFilePath, "fop_err_output_", originalName );
            }

            throw new ServiceException( e );
        }
        if ( m_debugRpReportGeneration )
        {
            captureFiles( inputFilePath, "fop_input_", originalName );
            captureFiles( xslFilePath, "fop_template_", originalName );
            captureFiles( xliffFilePath, "fop_xliff_", originalName );
            captureFiles( outputFilePath, "fop_output_", originalName );
        }
    }

    /**
     * Gets the font directory in the BelteNia component (data/fonts).
     * This is needed to include the 3of9 barcode font.
     *
     * @return the font directory
     */
    public String getBelteNiaFontDirectory()
    {
        String directory ="";
        if( belteNiaFontDir.length() == 0 )
        {   
            DataBinder componentBinder = ComponentLoader.getComponentBinder( "BelteNia" );
            if( componentBinder != null )
            {
                String cmpPath = componentBinder.getLocal( "AbsolutePath" );
                // get component directory and subdirectories we need
                boolean exists = cmpPath != null && ( FileUtils.checkFile( cmpPath, true, false ) == 0 );
                if( exists )
                {
                    directory = FileUtils.getDirectory( cmpPath );
                    directory += "/data/fonts/";
                    belteNiaFontDir = directory;
                }
            }
        }
        else
        {
            directory = belteNiaFontDir;
        }
        return directory;
        
    }

    /**
     * Sets the generated report in rpOutputFile as the alternate file, named preview with
     * the report's file extension.
     */
    public void rpSetTemplateAlternateFile()
    {
        String filePath = m_binder.getLocal( "rpOutputFile" );
        m_binder.putLocal( "alternateFile:path", filePath );

        String extension = FileUtils.getExtension( filePath );
        String filename = "preview." + extension;
        m_binder.putLocal( "alternateFile", filename );
    }

    /**
     * Creates three result sets used by the report input page: the templates of the report type
     * (RPReportTemplates), the formats from shared table RPReportFormats, and the data source
     * types from shared table RPDataSourceTypes. If no templates can be found for the report type
     * then an error is reported.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpLoadReportOptionLists()
        throws DataException, ServiceException
    {
        String reportType = m_binder.getLocal( "rpReportType" );
        DataResultSet templateSet = RPUtils.getReportTemplates( m_workspace, reportType );

        if ( templateSet.isEmpty() )
        {
            String errorMsg = LocaleResources.getString( "csRPReportTypeNoTemplates", m_service,
                reportType );
            Report.error( "beltenia", errorMsg, new Throwable() );
        }

        m_binder.addResultSet( "RPReportTemplates", templateSet );

        DataResultSet formatSet = SharedObjects.getTable( "RPReportFormats" );
        m_binder.addResultSet( "RPReportFormats", formatSet );

        DataResultSet sourceTypeSet = SharedObjects.getTable( "RPDataSourceTypes" );
        m_binder.addResultSet( "RPDataSourceTypes", sourceTypeSet );
    }

    /**
     * Parses the report data source parameters from rpDataSourceParams into a result
     * set. This result set is stored as RPDataSourceParams.
     *
     * @throws DataException
     */
    public void rpParseDataSourceParams()
        throws DataException
    {
        String paramsStr;
        paramsStr = m_binder.getLocal( "rpDataSourceParams" );

        DataResultSet drset = RPUtils.getResultSetFromStr( paramsStr );

        if ( drset != null )
        {
            m_binder.addResultSet( "RPDataSourceParams", drset );
        }
    }

    /**
     * Stores the parameter names of the query rpDataSource into a dName field in a result
     * set. This result set is stored as RPQueryParams.
     *
     * @throws DataException
     */
    public void rpGetQueryParameters()
        throws DataException
    {
        DataResultSet drset = new DataResultSet( new String[]
        { "dName" } );

        String queryName = m_binder.getLocal( "rpDataSource" );

        QueryParameterInfo[] params = m_workspace.getQueryParameterInfos( queryName );

        int numParams = params.length;

        for ( int i = 0; i < numParams; i++ )
        {
            String field = params[i].m_name;
            Vector<String> row = new Vector<String>();
            row.addElement( field );
            drset.addRow( row );
        }

        m_binder.addResultSet( "RPQueryParams", drset );
    }

    /**
     * Creates the primary file for a report: a temporary xml file named report.xml with a
     * ReportInfo node holding a tag for each field of the RPRecordXmlFields table, with its
     * value taken from the binder.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpCreateReportPrimaryFile()
        throws DataException, ServiceException
    {
        DataResultSet drset;
        drset = SharedObjects.getTable( "RPRecordXmlFields" );

        String filePath;
        filePath = RPUtils.getTemporaryFile( m_binder, "xml" );

        m_binder.putLocal( "primaryFile", "report.xml" );
        m_binder.putLocal( "primaryFile:path", filePath );

        RPXmlWriter xmlWriter;
        xmlWriter = null;
        try
        {
            xmlWriter = new RPXmlWriter();
            xmlWriter.init( filePath );

            // create xml header and report node
            xmlWriter.writeStartTag( "ReportInfo" );

            for ( drset.first(); drset.isRowPresent(); drset.next() )
            {
                String fieldName = ResultSetUtils.getValue( drset, "dName" );
                String fieldValue = m_binder.getLocal( fieldName );
                xmlWriter.writeTag( fieldName, fieldValue );
            }

            xmlWriter.writeEndTag( "ReportInfo" );
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
        finally
        {
            RPUtils.closeObject( xmlWriter );
        }
    }

    /**
     * Adds or updates the scheduled job for the report from the binder values.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpSetScheduledValues()
        throws DataException, ServiceException
    {
        RPScheduleUtils.addOrUpdateReportJob( m_workspace, m_binder, m_service );
    }

    /**
     * Runs a scheduled report.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpRunScheduledReport()
        throws DataException, ServiceException
    {
        RPScheduleUtils.runScheduledReport( m_workspace, m_binder, m_service );
    }

    /**
     * Reads the report's primary file (the ReportInfo xml) and puts each of its fields into
     * binder values with the same names. Unless the data source type is D, the
     * xReportDataSourceParams value is also parsed into the result set RPDataSourceParams.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetReportMetaValues()
        throws DataException, ServiceException
    {
        // the name of the result set holding the doc info can be passed in docInfoKey
        String docInfoKey = m_binder.getLocal( "docInfoKey" );

        if ( docInfoKey == null )
        {
            docInfoKey = "DOC_INFO";
        }

        DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet( docInfoKey );

        // read the primary file either from an archive file path or from the file store
        DataBinder binder = new DataBinder();

        boolean isArchive = m_binder.getLocal( "aArchiveName" ) != null;

        HashMap map = new HashMap();
        InputStreamReader reader = null;
        List nodeList = null;
        try
        {
            if ( isArchive )
            {
                // merge using the archive input stream
                String value = m_binder.getAllowMissing( "primaryFile" );
                FileInputStream fis = new FileInputStream( value );

                reader = new InputStreamReader( fis, "UTF8" );
            }
            else
            {
                // merge using resultset 
                binder.addResultSet( "DOC_INFO", docInfoSet );
                binder.putLocal( "RenditionId", "primaryFile" );
                IdcFileDescriptor fileDescriptor = m_service.m_fileStore.createDescriptor( binder,
                    map, m_service );

                reader = new InputStreamReader(
                    m_service.m_fileStore.getInputStream( fileDescriptor, map ), "UTF8" );
            }

            XmlDataMerger merger = new XmlDataMerger();
            merger.parse( reader, null );
            nodeList = merger.getNodes();
            PropertiesTreeNode mainNode = SoapUtils.getFirstSubNode( nodeList );
            String mainNodeName = SoapUtils.getNodeName( mainNode );

            if ( !mainNodeName.equals( "ReportInfo" ) )
            {
                return;
            }

            nodeList = mainNode.m_subNodes;
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
        finally
        {
            RPUtils.closeObject( reader );
        }

        // nodeList holds report metadata information 
        String dataSourceType = null;
        int numNodes = nodeList.size();

        for ( int i = 0; i < numNodes; i++ )
        {
            PropertiesTreeNode node = (PropertiesTreeNode)nodeList.get( i );
            String fieldName = SoapUtils.getNodeName( node );
            String fieldValue = node.m_value;

            if ( fieldName.equals( "xReportDataSourceType" ) )
            {
                dataSourceType = fieldValue;
            }
            else if ( fieldName.equals( "xReportDataSourceParams" ) )
            {
                if ( !dataSourceType.equals( "D" ) )
                {
                    // set in result set so UI is aware
                    DataResultSet drset = RPUtils.getResultSetFromStr( node.m_value );

                    // if no values, then create an empty resultset
                    if ( drset == null )
                    {
                        drset = new DataResultSet();
                    }

                    m_binder.addResultSet( "RPDataSourceParams", drset );
                }
            }

            m_binder.putLocal( fieldName, fieldValue );
        }
    }

    /**
     * Gets the document information for an existing report (as specified by dDocName). Uses
     * RPUtils getDocInfoByName. Checks to make sure the user is allowed to read the report. Fills in
     * the DOC_INFO resultset. Puts the report type into rpReportType and report title into rpReportTitle .
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetReportDocInfo()
        throws DataException, ServiceException
    {
        String docName = m_binder.getLocal( "dDocName" );
        DataResultSet drset = RPUtils.getDocInfoByName( m_workspace, docName, m_service );

        if ( !m_service.checkAccess( m_binder, drset, 1 ) )
        {
            UserData userData = m_service.getUserData();
            String userName = userData == null ? "" : userData.m_name;

            String errorMsg = LocaleUtils.encodeMessage( "csUserInsufficientAccess", null, userName );
            throw new ServiceException( errorMsg );
        }

        m_binder.addResultSet( "DOC_INFO", drset );

        String reportContentType = ResultSetUtils.getValue( drset, "xReportContentType" );

        if ( reportContentType != null && reportContentType.equals( "Report" ) )
        {
            String reportType = ResultSetUtils.getValue( drset, "xReportType" );
            m_binder.putLocal( "rpReportType", reportType );

            String reportTitle = ResultSetUtils.getValue( drset, "dDocTitle" );
            m_binder.putLocal( "rpReportTitle", reportTitle );
        }
        else
        {
            String errorMsg = LocaleResources.getString( "csRPContentItemNotReport", m_service,
                docName );
            throw new ServiceException( errorMsg );
        }
    }

    /**
     * Creates the result set ReportData holding the data for a report, based on
     * xReportDataSourceType:
     *
     * S: the service xReportDataSource is run with the parameters from RPDataSourceParams and
     * the result set named by xReportServiceResultSet is used.
     *
     * Q: the query xReportDataSource is run with the parameters from RPDataSourceParams.
     *
     * D: a SQL query is built from the tables and primary keys of the report type's metadata
     * set, the search conditions in xReportDataSourceParams, the join condition and the sort
     * field. The result is then filtered by rmaGenericSecurityFilterResults.
     *
     * @throws DataException
     * @throws ServiceException
     * @throws IOException
     */
    public void rpGetReportData()
        throws DataException, ServiceException, IOException
    {
        DataResultSet reportDataSet = null;

        ResultSet docInfoSet = m_binder.getResultSet( "DOC_INFO" );

        String dataSourceType = m_binder.getLocal( "xReportDataSourceType" );

        if ( dataSourceType.equals( "S" ) )
        {
            // executed service method; get result set 
            String serviceName = m_binder.getLocal( "xReportDataSource" );

            // put the name-value pairs into a binder for invocation
            DataResultSet paramSet = (DataResultSet)m_binder.getResultSet( "RPDataSourceParams" );
            DataBinder reportBinder = new DataBinder();

            if ( paramSet != null )
            {
                for ( paramSet.first(); paramSet.isRowPresent(); paramSet.next() )
                {
                    String field = ResultSetUtils.getValue( paramSet, "paramField" );
                    String value = ResultSetUtils.getValue( paramSet, "paramValue" );
                    reportBinder.putLocal( field, value );
                }
            }

            // invoke services and get result set
            ServiceData serviceData = ServiceManager.getService( serviceName );
            String serviceType = serviceData.m_serviceType;

            if ( serviceType != null && serviceType.equals( "SubService" ) )
            {
                DataBinder.mergeHashTables( m_binder.m_localData, reportBinder.m_localData );
                m_service.executeService( serviceName );
                reportBinder = m_binder;
            }
            else
            {
                UserData userData = m_service.getUserData();
                Service reportService = ServiceManager.createService( serviceData.m_classID, m_workspace,
                    null, reportBinder, serviceData );
                reportService.setUserData( userData );
                reportService.initDelegatedObjects();
                reportService.setSendFlags( true, false );
                reportService.doRequest();
            }

            // get result set from report binder
            String rsetName = m_binder.getLocal( "xReportServiceResultSet" );
            reportDataSet = (DataResultSet)reportBinder.getResultSet( rsetName );

            if ( reportDataSet == null )
            {
                // scenario: called service did not put result set into binder
                String errorMsg = LocaleResources.getString( "csRPServiceReportDataNotExists",
                    m_service, serviceName );
                throw new DataException( errorMsg );
            }
        }
        else if ( dataSourceType.equals( "Q" ) )
        {
            // put the name-value pairs into a binder for invocation
            String queryName = m_binder.getLocal( "xReportDataSource" );
            DataResultSet paramSet = (DataResultSet)m_binder.getResultSet( "RPDataSourceParams" );
            DataBinder queryBinder = new DataBinder();

            for ( paramSet.first(); paramSet.isRowPresent(); paramSet.next() )
            {
                String field = ResultSetUtils.getValue( paramSet, "paramField" );
                String value = ResultSetUtils.getValue( paramSet, "paramValue" );
                queryBinder.putLocal( field, value );
            }

            ResultSet rset = m_workspace.createResultSet( queryName, queryBinder );

            reportDataSet = new DataResultSet();
            reportDataSet.copy( rset );
        }
        else if ( dataSourceType.equals( "D" ) )
        {
            // collect the tables and primary key fields of the metadata set
            Vector<String> tableList = new Vector<String>();
            Properties tableMap = new Properties();
            Properties primaryKeyMap = new Properties();
            String joinCondition = "";
            String customFromClause = "";

            PageMerger pm = m_service.getPageMerger();

            // look up the join string and resultset
            String reportType = ResultSetUtils.getValue( docInfoSet, "xReportType" );
            String value;
            DataResultSet metadataSet = SharedObjects.getTable( "BelteNia_ReportMetadataSets" );
            int nameIndex = ResultSetUtils.getIndexMustExist( metadataSet, "name" );

            metadataSet.findRow( nameIndex, reportType );

            joinCondition = ResultSetUtils.getValue( metadataSet, "joinCondition" );
            customFromClause = ResultSetUtils.getValue( metadataSet, "customFromClause" );

            String resultset = ResultSetUtils.getValue( metadataSet, "resultset" );
            DataResultSet metaSets = SharedObjects.getTable( resultset );

            for ( metaSets.first(); metaSets.isRowPresent(); metaSets.next() )
            {
                String curKey = ResultSetUtils.getValue( metaSets, "primaryKeys" );

                String curTable = ResultSetUtils.getValue( metaSets, "table" );

                if ( tableMap.getProperty( curTable ) == null )
                {
                    tableList.addElement( curTable );
                    tableMap.put( curTable, "1" );
                }

                if ( primaryKeyMap.getProperty( curKey ) == null )
                {
                    primaryKeyMap.put( curKey, curTable );
                }
            }

            // parse the search conditions
            String params = m_binder.getLocal( "xReportDataSourceParams" );
            DataResultSet drset = CUCommonUtils.parseSearchText( params, false, "" );
            int fieldIndex = ResultSetUtils.getIndexMustExist( drset, "field" );
            int valueIndex = ResultSetUtils.getIndexMustExist( drset, "value" );

            for ( drset.first(); drset.isRowPresent(); drset.next() )
            {
                // handle fully qualified field names.
                String field = ResultSetUtils.getValue( drset, "field" );
                String table = primaryKeyMap.getProperty( field );

                if ( table != null )
                {
                    // make it fully qualified
                    field = table + "." + field;
                    drset.setCurrentValue( fieldIndex, field );
                }

                // evaluate Idoc Script values
                value = ResultSetUtils.getValue( drset, "value" );

                boolean isIdocScript = value.indexOf( "<$" ) >= 0 && value.indexOf( "$>" ) >= 2; 

                if ( isIdocScript )
                {
                    value = pm.evaluateScript( value );
                    drset.setCurrentValue( valueIndex, value );
                }
            }

            String queryText = CUCommonUtils.createQueryTextEx( drset, "UNIVERSAL",
                "DATABASE.METADATA", true, primaryKeyMap );

            // select from all tables in the primary key set 
            String selectClause = "SELECT ";
            String fromClause = "FROM ";

            int numTables = tableList.size();

            for ( int i = 0; i < numTables; i++ )
            {
                String tableScript = tableList.elementAt( i );
                String table = pm.evaluateScript( tableScript );

                if ( i > 0 )
                {
                    selectClause += ", ";
                    fromClause += ", ";
                }
                selectClause += table + ".*";
                fromClause += table;
            }

            if ( customFromClause != null && customFromClause.length() > 0 )
            {
                fromClause = "FROM " + pm.evaluateScript( customFromClause );
            }

            // add in join string
            String whereClause = "";

            if ( queryText.length() > 0 || joinCondition.length() > 0 )
            {
                CommonSearchConfig csc = null;
                CommonSearchConfig searchConfig = (CommonSearchConfig)SharedObjects.getObject(
                    "globalObjects", "CommonSearchConfig" );
                csc = (CommonSearchConfig)searchConfig.shallowClone();

                if ( queryText != null )
                {
                    queryText = csc.prepareQueryText( queryText, m_binder, m_service );
                    queryText = csc.fixUpAndValidateQuery( queryText, m_binder, m_service );

                    // enclose in parenthesis
                    queryText = QueryUtils.enclosingQueryWithSafeParenthesis( queryText );
                }

                whereClause = "WHERE " + queryText;

                if ( queryText.length() > 0 && joinCondition.length() > 0 )
                {
                    whereClause += " AND ";
                }

                whereClause += pm.evaluateScript( joinCondition );
            }

            // handle order by sort; only plain column names are accepted
            String orderClause = "";
            String sortField = m_binder.getLocal( "xReportSortField" );
            String sortOrder = m_binder.getLocal( "xReportSortOrder" );

            if ( sortField != null && sortField.length() > 0 && sortField.matches( "[A-Za-z0-9_.]+" ) )
            {
                // handle fully qualified field names.
                String table = primaryKeyMap.getProperty( sortField );

                if ( table != null )
                {
                    // make it fully qualified
                    sortField = table + "." + sortField;
                }

                orderClause = "ORDER BY " + sortField;

                if ( sortOrder.equalsIgnoreCase( "DESC" ) )
                {
                    orderClause += " DESC";
                }
            }

            // run the query 
            String sql = selectClause + " " + fromClause + " " + whereClause;
            if ( orderClause.length() > 0 )
            {
                sql += " " + orderClause;
            }

            ResultSet rset = m_workspace.createResultSetSQL( sql );

            reportDataSet = new DataResultSet();
            reportDataSet.copy( rset );

            // do generic security filtering on the report data
            m_binder.addResultSet( "ReportData", reportDataSet );
            m_binder.putLocal( "ResultSetToFilter", "ReportData" );
            m_service.doCode( "rmaGenericSecurityFilterResults" );

            return;
        }

        // put result set in binder as ReportData field 
        m_binder.addResultSet( "ReportData", reportDataSet );
    }

    /**
     * Puts the document information of the report template into the binder result set
     * TemplateDocInfo. The template name is taken from xReportTemplate, or from the first
     * entry of rpReportTemplate if missing. If rpReportTitle is empty, it is set from the
     * template title with the word "template" removed.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void rpGetTemplateDocInfo()
        throws DataException, ServiceException
    {
        String reportTemplate = m_binder.getLocal( "xReportTemplate" );

        if ( reportTemplate == null || reportTemplate.length() <= 0 )
        {
            reportTemplate = m_binder.getLocal( "rpReportTemplate" );

            if ( reportTemplate != null && reportTemplate.indexOf( "," ) >= 0 )
            {
                reportTemplate = reportTemplate.split( "," )[0];
            }
        }

        DataResultSet drset = RPUtils.getDocInfoByName( m_workspace, reportTemplate, m_service );
        m_binder.addResultSet( "TemplateDocInfo", drset );

        // update rpReportTitle if new template to reflect the new template name
        String reportTitle = m_binder.getAllowMissing( "rpReportTitle" );

        if ( reportTitle == null || reportTitle.length() == 0 )
        {
            reportTitle = ResultSetUtils.getValue( drset, "dDocTitle" );

            if ( reportTitle.toLowerCase().indexOf( "template" ) > 0 )
            {
                int index = reportTitle.toLowerCase().indexOf( "template" );
                String replaceValue = reportTitle.substring( index, index + 8 );
                reportTitle = reportTitle.replace( replaceValue, "" ).trim();
            }

            m_binder.putLocal( "rpReportTitle", reportTitle );
        }
    }

    /**
     *
     * Checks report against system report default templates list.
     *
     * @param reportName
     * @return boolean true if reportName is found in default report list; otherwise false
     */
    public boolean rpIsDefaultTemplate( String reportName )
    {
        DataResultSet drset = SharedObjects.getTable( "BelteNia_DefaultReports" );

        if ( drset == null || drset.getNumRows() == 0 || reportName == null )
        {
            return false;
        }
        else
        {
            int reportIndex = drset.getFieldInfoIndex( "dReportName" );
            if ( reportIndex >= 0 )
            {
                drset.first();
                while ( drset.isRowPresent() )
                {
                    String defaultReportName = drset.getStringValue( reportIndex );

                    if ( defaultReportName.equalsIgnoreCase( reportName ) )
                    {
                        return true;
                    }

                    drset.next();
                }
            }
        }
        return false;
    }

    /**
     * Tests for existing non empty file.
     * @param filePath - the file location
     */
    public boolean rpIsNonEmptyFileExists( String filePath )
    {
        File verifyFile = new File( filePath );

        if ( (!verifyFile.exists()) || (verifyFile.length() == 0) )
        {
            return false;
        }

        return true;
    }

    /**
     * Gets the template xsl and xliff files. The xsl and xliff renditions of the template in
     * TemplateDocInfo are copied from the file store into temporary files. If a rendition
     * cannot be copied or is empty, the system default backup (for default templates) or the
     * rendition path is used instead. The file locations are put into rpXslFile and rpXliffFile.
     * 
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetTemplateFiles()
        throws DataException, ServiceException
    {
        // pull template name from info set
        String xslRenditionFlag = RPUtils.m_xslRenditionFlag;
        String xslRenditionID = "rendition:" + xslRenditionFlag;

        String xliffRenditionFlag = RPUtils.m_xliffRenditionFlag;
        String xliffRenditionID = "rendition:" + xliffRenditionFlag;

        DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet( "TemplateDocInfo" ); 

        // get the supporting xsl and xliff files from the file store
        DataBinder fsBinder = new DataBinder();
        fsBinder.addResultSet( "DOC_INFO", docInfoSet );
        
        boolean isSystemDefault = false;
        String origTemplateName = "";
        HashMap map = new HashMap();
      
        fsBinder.putLocal( "RenditionId", xslRenditionID );
        IdcFileDescriptor fileDescriptorXslFile = m_service.m_fileStore.createDescriptor(
                fsBinder, map, m_service );

        fsBinder.putLocal( "RenditionId", xliffRenditionID );
        IdcFileDescriptor fileDescriptorXliffFile = m_service.m_fileStore.createDescriptor(
                fsBinder, map, m_service );

        
        // Now get the file from the file store -- xsl rendition
        String copyXslFilePath;
        copyXslFilePath = RPUtils.getTemporaryFile( m_binder, "xsl" );

        boolean xslFileFound = true;
        try
        {
            m_service.m_fileStore.copyToOutputStream( fileDescriptorXslFile, new FileOutputStream( 
                copyXslFilePath ), map );
        }
        catch ( Exception ioe )
        {
            Report.trace( "beltenia", "xsl file was not found in checked " +
                "in renditions, now it will try to use system defaults", ioe );
            xslFileFound = false;
        }

        // fall back to a system default backup or the rendition path
        if ( !xslFileFound || !rpIsNonEmptyFileExists( copyXslFilePath ) )
        {    
            String xslFilePath = fileDescriptorXslFile.getProperty( "path" );
      
            // xsl file 
            String backupxslPath = "";
            origTemplateName = ResultSetUtils.getValue( docInfoSet, "dDocName" );
            if ( origTemplateName != null && origTemplateName.length() > 0 
                   && rpIsDefaultTemplate( origTemplateName ) )
            {    
                isSystemDefault = true;
                backupxslPath = rpGetSystemDefaultBackupTemplatePath( origTemplateName, "xsl" );
            }
           
            xslFilePath = getValidatedTemplateInputFilePath( backupxslPath, 
                     xslFilePath, "xsl" );
                        
            FileUtils.copyFile( xslFilePath, copyXslFilePath );
        }

        m_binder.putLocal( "rpXslFile", copyXslFilePath );

        // Now get the file from the file store -- xliff rendition
        String copyXliffFilePath = RPUtils.getTemporaryFile( m_binder, "xliff" );
        boolean xliffFileFound = true;

        try
        {
            m_service.m_fileStore.copyToOutputStream( fileDescriptorXliffFile, new FileOutputStream( 
                copyXliffFilePath ), map );
        }
        catch ( Exception ioe )
        {   
            Report.trace( "beltenia", "xliff file was not found in checked " +
                "in renditions, now it will try to use system defaults", ioe );
            xliffFileFound = false;
        }
        if ( !xliffFileFound || !rpIsNonEmptyFileExists( copyXliffFilePath ) )
        {
            String xliffFilePath = fileDescriptorXliffFile.getProperty( "path" );
            // xliff file 
            String backupxliffPath = "";
            if ( origTemplateName == null || origTemplateName.length() == 0 )
            {
                origTemplateName = ResultSetUtils.getValue( docInfoSet, "dDocName" );   
            }

            if ( isSystemDefault == true || ( origTemplateName != null && origTemplateName.length() > 0 
                && rpIsDefaultTemplate( origTemplateName ) ) )
            {
                backupxliffPath = rpGetSystemDefaultBackupTemplatePath( origTemplateName, "xliff" );
            }
            
            xliffFilePath = getValidatedTemplateInputFilePath( backupxliffPath , 
                      xliffFilePath, "xliff" );
                        
           FileUtils.copyFile( xliffFilePath, copyXliffFilePath );
        }

        m_binder.putLocal( "rpXliffFile", copyXliffFilePath );

    }
    
    /**
     * Gets a report template file path from either the backup location
     * or from the original location.
     * @param backupFile
     * @param filePath
     * @param extension
     */   
    public String getValidatedTemplateInputFilePath( String backupFile, String filePath, String extension ) throws DataException
    {   
         // get backup if possible
        if ( backupFile != null && backupFile.length() > 0 && rpIsNonEmptyFileExists( backupFile ) )
        {
            return backupFile;
        }
        // if the path is missing or empty, try it with the character before the extension removed
        String originalPath = filePath;
        if ( rpIsNonEmptyFileExists( filePath ) == false )
        {
            String path = filePath;
            int indexOfExtension = path.lastIndexOf( extension );
            if ( indexOfExtension > 0 )
            {
                indexOfExtension--;
                path = path.substring( 0, indexOfExtension );
                path = path + extension;
                if ( rpIsNonEmptyFileExists( path ) == false )
                {
                    throw new DataException( LocaleResources.getString( "csRpNoTemplateFileExists", m_service, path ) ); 
                }
                originalPath = path;
            }
        }
      
        return originalPath;
    }

    /**
     *
     * Writes out the report data file in XML format for this rp report type. A temp file with
     * extension xml is created and its path is assigned to binder value rpInputFile.
     *
     * The plugin filter <b>rpGetReportDataFile</b> is called with the XML writer cached as
     * xmlWriter. If the plugin filter does not set wroteData, the rows of the ReportData result
     * set are written as Values nodes holding every field, followed by DynamicValues nodes
     * holding the dynamic columns.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetReportDataFile()
        throws DataException, ServiceException
    {
        RPXmlWriter xmlWriter;

        String reportType = m_binder.getLocal( "rpReportType" );
        String filePath = RPUtils.getTemporaryFile( m_binder, "xml" );

        xmlWriter = null;
        try
        {
            // create xml header and report node
            xmlWriter = new RPXmlWriter();
            xmlWriter.init( filePath );
            xmlWriter.writeStartTag( reportType );

            m_service.setCachedObject( "rpReportType", reportType );
            m_service.setCachedObject( "xmlWriter", xmlWriter );

            // get the temporary result set
            String rmaDataRetrieverMethodName;
            String rmaDataRetrieverActionType;

            rmaDataRetrieverMethodName = m_binder.getLocal( "rmaDataRetrieverMethodName" );

            rmaDataRetrieverActionType = m_binder.getLocal( "rmaDataRetrieverActionType" );

            if ( rmaDataRetrieverMethodName != null && rmaDataRetrieverMethodName.length() > 0 )
            {
                if ( rmaDataRetrieverActionType != null && rmaDataRetrieverActionType.equals( "query" ) )
                {
                    ResultSet resultSet = m_workspace.createResultSet(
                        rmaDataRetrieverMethodName, m_binder );
                    m_binder.addResultSet( "ReportData", resultSet );
                }
                else
                {
                    m_service.doCode( rmaDataRetrieverMethodName );
                }
            }

            // check to see if this plugin filter wrote the data 
            PluginFilters.filter( "rpGetReportDataFile", m_workspace, m_binder, m_service );

            boolean wroteData = StringUtils.convertToBool(
                (String)m_service.getCachedObject( "wroteData" ), false );

            if ( !wroteData )
            {
                Vector dynamicColumnList = (Vector)m_service.getCachedObject( "RPDynamicColumnList" );
                int numDynamicColumns = dynamicColumnList.size();
                Properties translationMap = (Properties)m_service.getCachedObject( "RPTranslationMap" );

                // run through record data and create data file
                ResultSet rset = m_binder.getResultSet( "ReportData" );
                int numFields = rset.getNumFields();
                
                int maxReportRow;
                maxReportRow = NumberUtils.parseInteger( 
                    m_binder.getLocal( "MaxReportRow" ), -1 );
                
                if ( maxReportRow == -1 )
                {
                    maxReportRow = SharedObjects.getEnvironmentInt( "MaxReportRow", -1 );
                }
                
                String setValueFromResultSet;
                setValueFromResultSet = m_binder.getLocal( "setValueFromResultSet" );
                String dID = "";
                int currentRow = 0;
                for ( rset.first(); rset.isRowPresent(); )
                {
                    if ( maxReportRow > 0 && currentRow >= maxReportRow )
                    {
                        if ( setValueFromResultSet != null && setValueFromResultSet.length() > 0 )
                        {
                            String valueToSet = rset.getStringValueByName( setValueFromResultSet );
                            if ( valueToSet != null )
                            {
                                m_binder.putLocal( setValueFromResultSet, valueToSet );
                            }
                        }
                        break;
                    }
                    currentRow++;
                    
                    xmlWriter.writeStartTag( "Values" );

                    for ( int i = 0; i < numFields; i++ )
                    {
                        String fieldName = rset.getFieldName( i );
                        String fieldValue = ResultSetUtils.getValue( rset, fieldName );
                        fieldValue = RPUtils.getReportFieldValue( m_service, rset, fieldName, fieldValue, reportType );
                        xmlWriter.writeTag( fieldName, fieldValue );

                        if ( fieldName.equals( "dID" ) )
                        {
                            dID = fieldValue;
                        }
                    }

                    m_service.setCachedObject( "ReportDataCurrent", rset );

                    PluginFilters.filter( "rpGetReportDataFileAddFields", m_workspace, m_binder,
                        m_service );

                    // add the fields of dependent DocInfoData result sets matching this dID
                    String depRsetKeys = m_binder.getLocal( "dependentResultSubKeys:ids.DocInfoData" );

                    if ( depRsetKeys != null && depRsetKeys.length() > 0 )
                    {
                        List<String> rsetKeys = StringUtils.makeListFromSequence( depRsetKeys, ',', ',',
                            32 );

                        for ( String key : rsetKeys )
                        {
                            String rsetName = "ids.DocInfoData" + key;
                            DataResultSet drsetAux = new DataResultSet();
                            ResultSet rs = m_binder.getResultSet( rsetName );

                            if ( rs != null && rs.isRowPresent() )
                            {
                                drsetAux.copy( rs );
                                int index = ResultSetUtils.getIndexMustExist( drsetAux, "dID" );
                                Vector row = drsetAux.findRow( index, dID );

                                if ( row != null )
                                {
                                    int numFieldsAux = drsetAux.getNumFields();

                                    for ( int i = 0; i < numFieldsAux; i++ )
                                    {
                                        String fieldName = drsetAux.getFieldName( i );

                                        if ( fieldName.equals( "dID" ) || fieldName.equals( "dSource" ) )
                                        {
                                            // main merge has this, so do not redo
                                            continue;
                                        }
                                        String fieldValue = ResultSetUtils.getValue( drsetAux, fieldName );
                                        fieldValue = RPUtils.getReportFieldValue( m_service, drsetAux, fieldName,
                                            fieldValue, reportType );

                                        xmlWriter.writeTag( fieldName, fieldValue );
                                    }
                                }
                            }
                        }
                    }

                    xmlWriter.writeEndTag( "Values" );

                    // add custom fields, if any
                    xmlWriter.writeStartTag( "DynamicValues" );

                    for ( int i = 0; i < numDynamicColumns; i++ )
                    {
                        String fieldName = (String)dynamicColumnList.elementAt( i );
                        String fieldValue = ResultSetUtils.getValue( rset, fieldName );
                        fieldValue = RPUtils.getReportFieldValue( m_service, rset, fieldName, fieldValue,
                            reportType );

                        // translate field name if necessary
                        String fieldCaption = translationMap.getProperty( fieldName.toLowerCase() );

                        if ( fieldCaption != null )
                        {
                            fieldName = fieldCaption;
                        }

                        xmlWriter.writeStartTag( "Field" );
                        xmlWriter.writeTag( "dName", fieldName );
                        xmlWriter.writeTag( "dValue", fieldValue );
                        xmlWriter.writeEndTag( "Field" );
                    }
                    xmlWriter.writeEndTag( "DynamicValues" );
                    rset.next();
                }
            }
            rpGetReportText( "ReportTitle", reportType, xmlWriter );
            rpGetReportText( "ReportDateText", reportType, xmlWriter );
            rpGetReportText( "ReportGenerationDate", reportType, xmlWriter );
            rpGetReportText( "ResultCount", reportType, xmlWriter );

            xmlWriter.writeEndTag( reportType );
        }
        catch ( IOException e )
        {
            throw new ServiceException( e );
        }
        finally
        {
            xmlWriter.close();
        }
        m_binder.putLocal( "rpInputFile", filePath );

    }

    /**
     * Adds report text data to xml writer.
     * @param textType
     * @param reportType
     * @param xmlWriter
     * @throws IOException
     * @throws DataException
     */
    protected void rpGetReportText( String textType, String reportType, RPXmlWriter xmlWriter )
        throws IOException, DataException
    {
        String value = "";
        boolean validData = true;

        if ( textType.equals( "ReportTitle" ) )
        {
            value = m_binder.get( "rpReportTitle" );

            // For default templates the field values are overriden.
            String rpReportTemplate = m_binder.getLocal( "rpReportTemplate" );

            if ( rpReportTemplate != null )
            {
                value = RPUtils.getDefaultReportTitle( rpReportTemplate, value );
            }

            value = LocaleResources.getString( value, m_service );
        }
        else if ( textType.equals( "ReportDateText" ) )
        {
            if ( reportType.equals( "RetentionSchedule" ) )
            {
                value = "wwReportEffectiveDate";
            }
            else
            {
                value = "wwReportDate";
            }

            value = LocaleResources.getString( value, m_service );
        }
        else if ( textType.equals( "ReportGenerationDate" ) )
        {
            value = m_binder.getLocal( "ReportGenerationDate" );

            if ( value == null )
            {
                value = LocaleResources.localizeDate( new Date(), m_service );
            }
        }
        else if ( textType.equals( "ResultCount" ) )
        {
            String reportResultPerPage = m_binder.getLocal( "ResultCount" );

            if ( reportResultPerPage != null )
            {
                try
                {
                    int reportResultsPerPage = Integer.parseInt( reportResultPerPage );
                    value = reportResultsPerPage + "";
                }
                catch ( Exception e )
                {
                    validData = false;
                }
            }
            else
            {
                validData = false;
            }
        }
        if ( validData )
        {
            xmlWriter.writeTag( textType, value );
        }
    }

    /**
     *
     * Gets the list of my reports from the user profile set BelteNiaReports,
     * and puts it in result set MyReports.
     * @throws ServiceException
     */
    public void rpGetMyReports()
        throws ServiceException
    {
        UserData userData = m_service.getUserData();
        DataResultSet drset = RPUtils.getProfileSet( userData, "BelteNiaReports" );

        if ( drset == null )
        {
            drset = new DataResultSet( new String[]
            { "dDocName" } );
        }

        m_binder.addResultSet( "MyReports", drset );
    }

    /**
     * Build a query to search the reports that are my reports.
     * Put query in QueryText
     */
    public void rpBuildMyReportsQueryText()
    {
        DataResultSet myReportSet;
        myReportSet = (DataResultSet)m_binder.getResultSet( "MyReports" );

        if ( myReportSet == null || myReportSet.isEmpty() )
        {
            // build a query to guarantee no results
            String queryText = "(dDocName <matches> `-99`) <AND> (dDocName <matches> `-999`)";
            m_binder.putLocal( "QueryText", queryText );
        }
        else
        {
            // query should have form: query1 <OR> query2 <OR> ...
            String queryText = "";

            for ( myReportSet.first(); myReportSet.isRowPresent(); myReportSet.next() )
            {
                String docName = ResultSetUtils.getValue( myReportSet, "dDocName" );

                if ( queryText.length() > 0 )
                {
                    queryText += " <OR> ";
                }

                queryText += "(dDocName <matches> `" + docName + "`)";
            }

            m_binder.putLocal( "QueryText", queryText );
            m_binder.putLocal( "SortField", "dDocName" );
            m_binder.putLocal( "SortOrder", "ASC" );
            m_binder.putLocal( "rpIsMyReports", "1" );
        }
    }

    /**
     * Updates the current set of my reports with the items in selectedDocList, adding them or,
     * when the action parameter is isDelete, removing them. The binder is then set up to replace
     * the set BelteNiaReports of the user profile topic pne_portal.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpSaveMyReports()
        throws DataException, ServiceException
    {
        int numActions;

        boolean isAddReports = true;
        numActions = m_currentAction.getNumParams();

        if ( numActions > 0 )
        {
            String action = m_currentAction.getParamAt( 0 );

            if ( action.equals( "isDelete" ) )
            {
                isAddReports = false;
            }
        }

        // get existing set into a Properties
        Properties reportMap = new Properties();

        DataResultSet myReportSet;
        myReportSet = (DataResultSet)m_binder.getResultSet( "MyReports" );

        for ( myReportSet.first(); myReportSet.isRowPresent(); myReportSet.next() )
        {
            String docName = ResultSetUtils.getValue( myReportSet, "dDocName" );

            if ( reportMap.getProperty( docName ) == null )
            {
                reportMap.put( docName, "1" );
            }
        }

        // add selected items to set
        String docNameListStr = m_binder.getLocal( "selectedDocList" );
        Vector docNameList = StringUtils.parseArrayEx( docNameListStr, ',', '^', true );

        int numDocs = docNameList.size();

        for ( int i = 0; i < numDocs; i++ )
        {
            String docName = (String)( docNameList.elementAt( i ) );

            // skip blank entries
            if ( docName.length() == 0 )
            {
                continue;
            }

            // add or remove values
            if ( isAddReports )
            {
                reportMap.put( docName, "1" );
            }
            else
            {
                reportMap.remove( docName );

            }
        }

        // create reports topic in user profile
        int numReports = reportMap.size();
        m_binder.putLocal( "numTopics", "2" );
        m_binder.putLocal( "topicString1", "deleteSets:pne_portal:BelteNiaReports" );
        m_binder.putLocal( "topicString2", "updateRows:pne_portal:BelteNiaReports:dDocName:" + numReports );

        int curReport = 1;
        for ( Enumeration en = reportMap.keys(); en.hasMoreElements(); )
        {
            String docName = (String)en.nextElement();
            m_binder.putLocal( "dDocName" + curReport, docName );
            curReport++;
        }
    }

    /**
     * Checks the specified Report Publisher report type to see if it is valid. If it is not 
     * valid then there is an error thrown. The report type is obtained from the rpReportType
     * binder value and looked up by name in the RPReportTypes table.
     *
     * The isCheckMetadataSet check is disabled, so report types that are not
     * metadata sets are accepted.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpValidateReportType()
        throws DataException, ServiceException
    {
        String reportType = m_binder.getLocal( "rpReportType" );

        if ( reportType == null || reportType.length() == 0 )
        {
            String errorMsg = LocaleResources.getString( "csRPReportTypeMissing", m_service );
            throw new ServiceException( errorMsg );
        }

        // check to make sure the report type exists in report type table
        DataResultSet drset = SharedObjects.getTable( "RPReportTypes" );
        int index = ResultSetUtils.getIndexMustExist( drset, "name" );

        Vector row = drset.findRow( index, reportType );

        if ( row == null )
        {
            String errorMsg = LocaleResources.getString( "csRPReportTypeNotExists", m_service,
                reportType );
            throw new DataException( errorMsg );
        }

        boolean isCheckMetadataSet = m_service.isConditionVarTrue( "RPCheckIsMetadataSet" );

        // set isCheckMetadataSet to false to allow override of metadata set (i.e. not standard)
        isCheckMetadataSet = false;
        if ( isCheckMetadataSet )
        {
            String flagStr = ResultSetUtils.getValue( drset, "isMetadataSet" );
            boolean isMetadataSet = StringUtils.convertToBool( flagStr, false );

            if ( !isMetadataSet )
            {
                String errorMsg = LocaleResources.getString( "csRPReportTypeNotMetadataSet",
                    m_service, reportType );
                throw new DataException( errorMsg );
            }
        }
    }

    /**
     * Gets the metadata fields of the rp report type referenced by rpReportType into the
     * binder result set RPMetadataSetFields, using rpGetMetadataSetFieldsEx( reportType, false ).
     * For RecordsFolders the RetentionCategories fields are appended.
     *
     * @throws DataException
     */
    public void rpGetMetadataSetFields()
        throws DataException
    {
        String reportType = m_binder.getLocal( "rpReportType" );

        rpGetMetadataSetFieldsEx( reportType, false );

        // if RecordsFolders is used, add in the RetentionCategories fields
        if ( reportType.equals( "RecordsFolders" ) )
        {
            rpGetMetadataSetFieldsEx( "RetentionCategories", true );
        }
    }

    /**
     * Used to get a table of fields related to the specified report type.
     *
     * @param reportType
     * @param append
     * @throws DataException
     */
    public void rpGetMetadataSetFieldsEx( String reportType, boolean append )
        throws DataException
    {
        // lookup the report type record
        DataResultSet reportTypeSet = SharedObjects.getTable( "RPReportTypes" );
        int typeIndex = ResultSetUtils.getIndexMustExist( reportTypeSet, "name" );
        reportTypeSet.findRow( typeIndex, reportType );

        DataResultSet fullMetaSet = null;

        if ( append )
        {
            fullMetaSet = (DataResultSet)m_binder.getResultSet( "RPMetadataSetFields" );
        }

        Properties fieldMap = new Properties();

        // get all of the fields in the specified metadata sets
        PropParameters rowArgs = new PropParameters( null );
        String metaDefs = ResultSetUtils.getValue( reportTypeSet, "metaDefinitions" );

        // special case to allow out of box reports to show auxilliary fields
        if ( reportType.equals( "InternalContent" ) )
        {
            metaDefs += ",AllAuxiliaryMetadataFields";
        }

        Vector metaDefList = StringUtils.parseArrayEx( metaDefs, ',', '^', true );

        int numMetaDefs = metaDefList.size();

        for ( int i = 0; i < numMetaDefs; i++ )
        {
            String metaDefName = (String)metaDefList.elementAt( i );
            DataResultSet drset = SharedObjects.getTable( metaDefName );

            if ( drset != null )
            {
                // create a resultset to hold the data
                if ( fullMetaSet == null )
                {
                    fullMetaSet = new DataResultSet();
                    fullMetaSet.copyFieldInfo( drset );
                }

                // add the metadata fields
                for ( drset.first(); drset.isRowPresent(); drset.next() )
                {
                    // skip duplicate fields
                    String fieldName = ResultSetUtils.getValue( drset, "dName" );

                    if ( fieldMap.getProperty( fieldName ) == null )
                    {
                        fieldMap.put( fieldName, "1" );

                        Properties rowProps = drset.getCurrentRowProps();
                        rowArgs.m_properties = rowProps;
                        Vector row = fullMetaSet.createRow( rowArgs );
                        fullMetaSet.addRow( row );
                    }
                }
            }
        }

        if ( fullMetaSet == null )
        {
            fullMetaSet = new DataResultSet();
            fullMetaSet.copyFieldInfo( fullMetaSet );
        }

        m_binder.addResultSet( "RPMetadataSetFields", fullMetaSet );
    }

    /**
     * Creates a translation map and caches it as RPTranslationMap, with lower cased keys.
     * The plugin filter rpTranslateLanguageFile may provide the map as the cached object
     * translateMap. Otherwise the map holds the localized captions of the fields in
     * RPMetadataSetFields and of the RPExtraReportLabels entries for the report type.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetTranslationMap()
        throws DataException, ServiceException
    {
        String reportType = m_binder.getLocal( "rpReportType" );

        // add property to service data object
        m_service.setCachedObject( "rpReportType", reportType );

        // give plugin a chance to provide the translation map
        PluginFilters.filter( "rpTranslateLanguageFile", m_workspace, m_binder, m_service );

        // retrieve the translation map
        Properties translateMap = (Properties)m_service.getCachedObject( "translateMap" );

        if ( translateMap == null )
        {
            translateMap = new Properties();
            DataResultSet drset = (DataResultSet)m_binder.getResultSet( "RPMetadataSetFields" );
            for ( drset.first(); drset.isRowPresent(); drset.next() )
            {
                String fieldName = ResultSetUtils.getValue( drset, "dName" );
                String fieldCaption = ResultSetUtils.getValue( drset, "dCaption" );
                fieldCaption = LocaleResources.getString( fieldCaption, m_service );

                translateMap.put( fieldName, fieldCaption );
            }

            // translate in extra labels for out of the box reports 
            drset = SharedObjects.getTable( "RPExtraReportLabels" );

            for ( drset.first(); drset.isRowPresent(); drset.next() )
            {
                // check report types are matching
                String fieldReportType = ResultSetUtils.getValue( drset, "reportType" );

                if ( fieldReportType.indexOf( reportType ) >= 0 )
                {
                    String fieldName = ResultSetUtils.getValue( drset, "dName" );
                    String fieldCaption = ResultSetUtils.getValue( drset, "dCaption" );
                    fieldCaption = LocaleResources.getString( fieldCaption, m_service );
                    translateMap.put( fieldName, fieldCaption );
                }
            }
        }

        translateMap = RPUtils.getLowerCasedProps( translateMap );

        m_service.setCachedObject( "RPTranslationMap", translateMap );
    }

    /**
     * Gets the dynamic columns used for the report. They are taken from the report type
     * (rpGetReportTypeDynamicColumns), otherwise from the environment value
     * RPDynamicPreviewColumns:[reportType], otherwise from the first dName values of
     * RPMetadataSetFields. The plugin filter rpAddAdditionalDynamicColumns may then change
     * the cached dynamicColumns. The list is parsed into a vector and cached as
     * RPDynamicColumnList .
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetDynamicColumns()
        throws DataException, ServiceException
    {
        // get metadata 
        String reportType = m_binder.getLocal( "rpReportType" );
        DataResultSet drset = (DataResultSet)m_binder.getResultSet( "RPMetadataSetFields" );
        int numFields = drset.getNumFields();
        int numColumns = 4;

        if ( numFields < 4 )
        {
            numColumns = numFields;
        }

        // get the columns defined for the report type as dynamicColumns
        rpGetReportTypeDynamicColumns( reportType );
        String dynamicColumns = m_binder.getLocal( "dynamicColumns" );

        // if no dynamic columns assume the first four columns 
        if ( dynamicColumns == null || dynamicColumns.length() == 0 )
        {
            String dynamicEnvKey = "RPDynamicPreviewColumns:" + reportType;
            dynamicColumns = SharedObjects.getEnvironmentValue( dynamicEnvKey );

            if ( dynamicColumns == null )
            {
                dynamicColumns = "";
                int curColumn = 1;
                drset.first();
                while ( drset.isRowPresent() && curColumn <= numColumns )
                {
                    String fieldName = ResultSetUtils.getValue( drset, "dName" );
                    if ( curColumn > 1 )
                    {
                        dynamicColumns += ",";
                    }

                    dynamicColumns += fieldName;
                    curColumn++;
                    drset.next();
                }
            }
            else
            {
                if ( reportType.equals( "InternalContent" ) )
                {
                    dynamicColumns = "dDocName,dDocTitle,dInDate,dDocAuthor";
                }
            }
        }

        m_service.setCachedObject( "dynamicColumns", dynamicColumns );

        PluginFilters.filter( "rpAddAdditionalDynamicColumns", m_workspace, m_binder, m_service );

        dynamicColumns = (String)m_service.getCachedObject( "dynamicColumns" );

        // parse the dynamic columns into a list
        Vector columnList = StringUtils.parseArrayEx( dynamicColumns, ',', '^', true );

        m_service.setCachedObject( "RPDynamicColumnList", columnList );
    }

    /**
     * Generates the report data for the various screening reports and puts it into the
     * result set ReportData.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetScreeningReportData()
        throws DataException, ServiceException
    {
        // get temporary result set
        String rsetName = null;
        String reportType = m_binder.getLocal( "rpReportType" );
        boolean isExternalScreening = StringUtils.convertToBool(
            m_binder.getAllowMissing( "isExternalScreening" ), false );

        if ( reportType.equals( "RetentionCategories" ) )
        {
            m_service.executeService( "GET_SCREENING_CATEGORY_RESULTS_SUB_SERVICE" );
            rsetName = m_binder.getLocal( "resultName" );
        }
        else if ( reportType.equals( "RecordsFolders" ) )
        {
            boolean isScreening = StringUtils.convertToBool(
                m_binder.getAllowMissing( "isFolderFreezeScreening" ), false );

            boolean isDerivedScreening = StringUtils.convertToBool(
                m_binder.getAllowMissing( "isFolderFreezeDerivedScreening" ), false );

            if ( isScreening )
            {
                m_service.executeService( "GET_FREEZE_FOLDER_RESULTS_SUB_SERVICE" );
            }
            else if ( isDerivedScreening )
            {
                m_service.executeService( "GET_FREEZE_DERIVED_FOLDER_RESULTS_SUB_SERVICE" );
            }
            else
            {
                m_service.executeService( "GET_SCREENING_FOLDER_RESULTS_SUB_SERVICE" );
            }
            rsetName = m_binder.getLocal( "resultName" );
        }
        else if ( reportType.equals( "InternalContent" ) && !isExternalScreening )
        {
            m_service.executeService( "GET_SCREENING_RECORD_RESULTS_SUB_SERVICE" );
            m_service.executeService( "GET_SEARCH_RESULTS_SUB" );
            rsetName = "SearchResults";
        }
        else if ( isExternalScreening )
        {
            rsetName = "SearchResults_Combined";
        }
        else if ( reportType.equals( "RetentionAudit" ) )
        {
            String type = m_binder.getLocal( "RetentionStepScreeningType" );
            if ( type.equals( "folder" ) )
            {
                m_service.executeService( "GET_SCREENING_RETENTION_STEPS_FOLDER_RESULTS_SUB" );
            }
            else
            {
                m_service.executeService( "GET_SCREENING_RETENTION_STEPS_RESULTS_SUB" );
            }
            rsetName = "RETENTION_STEPS_LIST";

            // add extra fields
            DataResultSet extraFields = SharedObjects.getTable( "RetentionStepsMetaDefinition_ExtraFields" );
            DataResultSet results = (DataResultSet)m_binder.getResultSet( rsetName );
            Vector appendList = new Vector();
            if ( extraFields != null && results != null )
            {
                // first add fields
                for ( extraFields.first(); extraFields.isRowPresent(); extraFields.next() )
                {
                    String fieldName = extraFields.getStringValueByName( "dName" );
                    if ( results.getFieldInfoIndex( fieldName ) < 0 )
                    {
                        FieldInfo fi = new FieldInfo();
                        fi.m_name = fieldName;
                        fi.m_type = 6;

                        appendList.addElement( fi );
                    }
                }
                results.mergeFieldsWithFlags( appendList, 2 );

                // fill in the extra fields 
                DataResultSet userFields = (DataResultSet)m_binder.getResultSet( "UserScreeningFields" );
                int titleIndex = results.getFieldInfoIndex( "dTitle" );
                int descIndex = results.getFieldInfoIndex( "dDescription" );
                int errorIndex = results.getFieldInfoIndex( "dErrorMessage" );

                for ( results.first(); results.isRowPresent(); results.next() )
                {
                    // fill in title 
                    String title = results.getStringValueByName( "dFolderName" );
                    if ( title == null || title.length() == 0 )
                    {
                        title = results.getStringValueByName( "dDocTitle" );
                    }
                    if ( title != null && title.length() > 0 )
                    {
                        results.setCurrentValue( titleIndex, title );
                    }

                    // fill in description
                    if ( userFields != null && !userFields.isEmpty() )
                    {
                        String description = "";
                        for ( userFields.first(); userFields.isRowPresent(); userFields.next() )
                        {
                            String uField = userFields.getStringValueByName( "columnName" );
                            String uCap = userFields.getStringValueByName( "columnCaption" );
                            if ( uCap != null && uCap.length() != 0 && uField != null
                                && uField.length() != 0 )
                            {
                                uCap = LocaleResources.getString( uCap, m_service );
                                String value = results.getStringValueByName( uField );
                                value = ( value == null || value.length() == 0 ) ? "" : LocaleResources.getString(
                                    value, m_service );
                                description += uCap + ": " + value + "\n";
                            }
                        }
                        results.setCurrentValue( descIndex, description );

                        // get error and convert to a message
                        String errorStr = results.getStringValueByName( "dErrorMessage" );
                        if ( errorStr != null && errorStr.length() > 0 )
                        {
                            if ( errorStr.indexOf( "!" ) == 0 )
                            {
                                errorStr = errorStr.substring( 1 );
                            }

                            String arg = "";
                            if ( errorStr.indexOf( "," ) > 0 )
                            {
                                arg = errorStr.substring( errorStr.indexOf( "," ) + 1 );
                                errorStr = errorStr.substring( 0, errorStr.indexOf( "," ) );
                            }
                            String errorMessage = LocaleResources.getString( errorStr, null, arg );
                            results.setCurrentValue( errorIndex, errorMessage );
                        }
                    }
                }
            }
        }
        else if ( reportType.equals( "DispositionsList" ) )
        {
            m_binder.putLocal( "skipPaginate", "1" );
            m_binder.putLocal( "listItems", "1" );
            m_binder.putLocal( "ReturnAllSearchResults", "1" );

            // get the records
            m_service.executeService( "LIST_DISPOSITION_FOLDERS_AND_CONTENT_SUB" );
            rsetName = "CONTENT_CHILDREN";

            // add the records type to each element
            DataResultSet contentRS = (DataResultSet)m_binder.getResultSet( rsetName );

            if ( contentRS != null )
            {
                FieldInfo field = new FieldInfo();
                field.m_name = "DTYPE";
                field.m_type = 6;
                Vector finfo = new Vector();
                finfo.add( field );
                contentRS.mergeFieldsWithFlags( finfo, 3 );
                int index = contentRS.getFieldInfoIndex( "DTYPE" );
                contentRS.fillField( index, "Records" );
            }

            // get the folders 
            DataResultSet foldersRS = (DataResultSet)m_binder.getResultSet( "FOLDER_CHILDREN" );

            if ( foldersRS != null )
            {
                FieldInfo field = new FieldInfo();
                field.m_name = "DTYPE";
                field.m_type = 6;
                Vector finfo = new Vector();
                finfo.add( field );
                foldersRS.mergeFieldsWithFlags( finfo, 3 );
                int index = foldersRS.getFieldInfoIndex( "DTYPE" );
                foldersRS.fillField( index, "Folders" );

                // now add in the folders 
                contentRS.mergeFields( foldersRS );
                contentRS.merge( null, foldersRS, false );
            }

            // add extra fields
            DataResultSet extraFields = SharedObjects.getTable( "RetentionStepsMetaDefinition_ExtraFields" );
            DataResultSet results = (DataResultSet)m_binder.getResultSet( rsetName );
            Vector appendList = new Vector();
            if ( extraFields != null && results != null )
            {
                // first add fields
                for ( extraFields.first(); extraFields.isRowPresent(); extraFields.next() )
                {
                    String fieldName = extraFields.getStringValueByName( "dName" );
                    if ( results.getFieldInfoIndex( fieldName ) < 0 )
                    {
                        FieldInfo fi = new FieldInfo();
                        fi.m_name = fieldName;
                        fi.m_type = 6;

                        appendList.addElement( fi );
                    }
                }
                results.mergeFieldsWithFlags( appendList, 2 );

                // fill in the extra fields 
                DataResultSet userFields = (DataResultSet)m_binder.getResultSet( "UserScreeningFields" );
                int titleIndex = results.getFieldInfoIndex( "dTitle" );
                int descIndex = results.getFieldInfoIndex( "dDescription" );
                int nameIndex = results.getFieldInfoIndex( "dName" );

                for ( results.first(); results.isRowPresent(); results.next() )
                {
                    // fill in title 
                    String title = results.getStringValueByName( "dFolderName" );
                    if ( title == null || title.length() == 0 )
                    {
                        title = results.getStringValueByName( "dDocTitle" );
                    }
                    if ( title != null && title.length() > 0 )
                    {
                        results.setCurrentValue( titleIndex, title );
                    }
                    // set name field
                    String name = results.getStringValueByName( "dDocName" );
                    if ( name == null || name.length() == 0 )
                    {
                        name = results.getStringValueByName( "dFolderID" );
                    }
                    if ( name != null && name.length() > 0 )
                    {
                        results.setCurrentValue( nameIndex, name );
                    }

                    // fill in description
                    if ( userFields != null && !userFields.isEmpty() )
                    {
                        String description = "";
                        for ( userFields.first(); userFields.isRowPresent(); userFields.next() )
                        {
                            String uField = userFields.getStringValueByName( "columnName" );
                            String uCap = userFields.getStringValueByName( "columnCaption" );
                            if ( uCap != null && uCap.length() != 0 && uField != null
                                && uField.length() != 0 )
                            {
                                uCap = LocaleResources.getString( uCap, m_service );
                                String value = results.getStringValueByName( uField );
                                value = ( value == null || value.length() == 0 ) ? "" : LocaleResources.getString(
                                    value, m_service );
                                description += uCap + ": " + value + "\n";
                            }
                        }
                        results.setCurrentValue( descIndex, description );
                    }
                }
            }
        }

        DataResultSet drset = (DataResultSet)m_binder.getResultSet( rsetName );
        if ( drset != null )
        {
            m_binder.addResultSet( "ReportData", drset );
            m_binder.removeResultSet( rsetName );
        }
    }

    /**
     * Gets the report type dynamic columns from the user profile.
     *
     * @param reportType
     * @throws DataException
     * @throws ServiceException
     */
    public void rpGetReportTypeDynamicColumns( String reportType )
        throws DataException, ServiceException
    {
        if ( reportType.equals( "InternalContent" ) )
        {
            /*
             * Get topic information associated with user
             * and find the active list template.
             */
            UserData userData = m_service.getUserData();
            UserProfileManager manager = new UserProfileManager( userData, null, null );
            manager.init();
            UserProfileEditor editor = manager.getProfileEditor();
            TopicInfo topicInfo;
            topicInfo = editor.loadTopicInfo( "pne_portal" );
            DataBinder topicData = topicInfo.m_data;

            String templateID = null;
            ResultSet templateSet = topicData.getResultSet( "ActiveListTemplates" );

            if ( templateSet != null && templateSet.first() )
            {
                templateID = ResultSetUtils.getValue( templateSet, "templateId" );
            }

            // check whether the active template is a custom template
            boolean isCustomTemplate = false;

            if ( templateID != null )
            {
                DataResultSet customSet = (DataResultSet)topicData.getResultSet( "CustomListTemplates" );

                if ( customSet != null )
                {
                    int idIndex = ResultSetUtils.getIndexMustExist( customSet,
                        "customListTemplateId" );

                    if ( customSet.findRow( idIndex, templateID ) != null )
                    {
                        isCustomTemplate = true;
                    }
                }
            }

            String fields = null;

            if ( isCustomTemplate )
            {
                // get fields associated with template
                String topic = "customlisttemplates/" + templateID.toLowerCase();
                topicInfo = editor.loadTopicInfo( topic );
                topicData = topicInfo.m_data;
                fields = topicData.getLocal( "columns" );
                // also get text1Fields if any 
                String extraFields = topicData.getLocal( "text1Columns" );

                // replace myViewDescription with the text1 fields, if any
                int index = fields.indexOf( "myViewDescription" );

                if ( index >= 0 )
                {
                    int descLength = "myViewDescription".length();
                    String startFields = fields.substring( 0, index );
                    String endFields = fields.substring( index + descLength );

                    if ( extraFields != null )
                    {
                        fields += ", " + extraFields;
                        fields = startFields + extraFields + endFields;
                    }
                    else
                    {
                        fields = startFields + endFields;
                    }
                }
            }
            else
            {
                fields = "dDocName,dDocTitle,dInDate,dDocAuthor";
            }

            // put in dynamic column field
            m_binder.putLocal( "dynamicColumns", fields );
        }
    }

    /**
     * Validates that at least one report item has been selected by the user in
     * selectedDocList. If validation fails, an exception is thrown.
     * 
     * @throws ServiceException
     */
    public void rpValidateMulitpleSelectReportItems()
        throws ServiceException
    {
        // Verify that user has selected one or more items to perform operation on.
        String selectedDocList = m_binder.getAllowMissing( "selectedDocList" );

        if ( selectedDocList == null || selectedDocList.length() == 0 )
        {
            throw new ServiceException( LocaleUtils.encodeMessage(
                "csRmaSelectItemToPerformAction", null ) );
        }

    }
    
    /**
     * Gets the report templates for all report types. Puts them in the binder.
     * create a resultset containg information about all the report types
     * This result set is named REPORT_TYPES 
     * for each report type, create a resultset containg information about this report type's reports
     * This result set is named dType + "_TEMPLATES" (ex: "RecordsFolders_TEMPLATES" )
     * 
     * @throws ServiceException
     * @throws DataException
     */    
    public void rpGetReportTemplates()
        throws ServiceException, DataException
    {

        // create a resultset containg information about all the report types 
        DataResultSet reportTypes = new DataResultSet();
        reportTypes.copy( SharedObjects.getTable( "RPReportTypes" ) );
        String keys[] = { "name" };
        ResultSetUtils.sortResultSet( reportTypes, keys );

        if ( reportTypes != null && !reportTypes.isEmpty() )
        {   
            m_binder.addResultSet( "REPORT_TYPES", reportTypes );

            // for each report type, create a resultset containg information about this report type's reports
            for ( reportTypes.first(); reportTypes.isRowPresent(); reportTypes.next() )
            {
                String typeName = ResultSetUtils.getValue( reportTypes, "name" );
                DataBinder db = new DataBinder();
                db.putLocal( "rpReportType", typeName );
                ResultSet rset = m_workspace.createResultSet( "QrpReportTemplatesByType", db );

                if ( !rset.isEmpty() )
                {
                    DataResultSet drs = new DataResultSet();
                    drs.copy( rset );
                    m_binder.addResultSet( typeName + "_TEMPLATES", drs );
                }
            }
        }
    }

    public static Object idcVersionInfo( Object arg )
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
