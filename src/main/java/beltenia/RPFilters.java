/*
 * Dispatches server filter callbacks for a report publishing feature, choosing an action from the
 * "filterParameter" value cached on the execution context. At services-load time it creates two
 * document metadata fields, prepares shared tables and environment values, merges template
 * renditions and fills the format map held in RPUtils. Later filter points run check-in,
 * option-list, user-profile, deletion and cache-clearing steps against the request binder. Most
 * request steps read xReportContentType from local data or the DOC_INFO result set and act only on
 * "Report" or "Template", copying xReportType into rpReportType before running a sub service that
 * reads it.
 */
package beltenia;

import commonutils.cache.CacheHandler;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.Properties;
import java.util.Vector;

/**
* Filter implementation for the Report Publisher component.
*
*/
public class RPFilters implements FilterImplementor
{

/**
 * The class keeps no instance state, so every call works only through its arguments, shared tables
 * and RPUtils static fields.
 */
public RPFilters()
{
}

/**
* The main filter function.  This function is called at a predefined filter
* point.  The filter parameter selects which action is performed.
*/
@Override
public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
throws DataException, ServiceException
{
    // The filter point name arrives through the context cache, not as an argument; without it no
    // action can be chosen, so an error is reported and 0 is returned, the same value every path
    // returns.
    String param = (String)cxt.getCachedObject("filterParameter");
    if(param == null)
    {
        IdcMessage msg = new IdcMessage("csRPFilterNoParam", new Object[0]);
        Report.error("beltenia", null, msg);
        return 0;
    }

    // service stays null when the filter runs outside a Service, as at startup; the branches that
    // run sub services or read service attributes need a Service context.
    Service service = null;
    if( cxt instanceof Service )
    {
        service = (Service)cxt;
    }

    // Startup branch; the metadata fields are created first, then the shared tables, and
    // loadTemplateRenditions sets the xsl and xliff rendition flags in RPUtils.
    if(param.equals("extraAfterServicesLoadInit"))
    {
        // With no workspace the metadata fields cannot be created, so the whole startup load is
        // skipped.
        if(ws == null)
        {
            return 0;
        }

        addCustomDocMetaFields(ws, cxt);

        loadReportTypes();
        loadAdminConfigInfo();
        loadTemplateRenditions(cxt);
        loadReportFormatMap();
        removeRMReportMenus();
    }
    else if(param.equals("validateStandard"))
    {
        // Both helpers run on every validation but test different content types ("Template" and
        // "Report"), so at most one check-in sub service runs.
        checkInReportTemplate(binder, service);
        checkInReport(binder, service);

        String reportContentType = binder.getLocal("xReportContentType");

        // With the exclude option on, an empty content type becomes "idcnull" in both rpReportType
        // and xReportContentType, the same value the option-changed branch writes into existing
        // DocMeta rows.
        boolean enableReportExcludeSearchOptions = SharedObjects.getEnvValueAsBoolean("EnableReportExcludeSearchOptions", false);
        if( (reportContentType == null || reportContentType.length() == 0) &&
            enableReportExcludeSearchOptions )
        {
            binder.putLocal("rpReportType", "idcnull");
            binder.putLocal("xReportContentType", "idcnull");
        }
    }
    else if(param.equals("loadMetaOptionsLists"))
    {
        // Both helpers return without action when DOC_INFO is absent or the item is not a report.
        getReportContentInfo(binder, service);
        loadReportOptionLists(binder, service);
    }
    else if(param.equals("getDocFormats"))
    {
        getReportContentInfo(binder, service);
    }
    else if(param.equals("validateUserMetaData"))
    {
        setUserProfileValues(binder);
    }
    else if(param.equals("updateExtendedAttributes"))
    {
        // deleteReportContentItem acts only when a revision action is cached on the service, so
        // ordinary attribute updates pass through.
        deleteReportContentItem(ws, binder, service);
    }
    else if(param.equals("postDocHistoryInfo"))
    {
        clearReportQueryCachedItem(ws, binder, service);
    }
    else if(param.equals("EnableReportExcludeSearchOptionsChanged"))
    {
        // Turning the option on backfills existing rows whose xReportContentType is empty or NULL
        // with "idcnull", matching what validateStandard now stores on new items.
        String value = binder.get("EnableReportExcludeSearchOptions");
        if( StringUtils.convertToBool(value, false) )
        {
            ws.executeSQL("UPDATE DocMeta SET xReportContentType = 'idcnull' WHERE "+
                      "xReportContentType = '' OR xReportContentType IS NULL");
        }
        else
        {
            // Reset the exclude search options in the admin configuration.
            RPServiceHandler.rpGetAdminConfigInfo(binder);
            DataResultSet metaSet = SharedObjects.getTable("RPAdminMetaDefinition");
            ResultSet rSet = binder.getResultSet("RPAdminConfigInfo");
            metaSet.first();
            while( metaSet.isRowPresent() )
            {
                String fieldName = ResultSetUtils.getValue(metaSet, "dName");
                String fieldValue = ResultSetUtils.getValue(rSet, fieldName);
                binder.putLocal(fieldName, fieldValue);
                metaSet.next();
            }
            binder.putLocal("RPIsExcludeSearchTemplates", "0");
            binder.putLocal("RPIsExcludeSearchReports", "0");
            RPServiceHandler.rpUpdateAdminConfigInfo(binder);
        }
    }
    else if(param.equals("getSubServiceForUpdateDocInfo"))
    {
        
        // Without DOC_INFO there is no stored item to inspect, so the filter returns early.
        DataResultSet drset = (DataResultSet)binder.getResultSet("DOC_INFO");
        if (drset == null)
        {
            return 0;
        }
        String reportContentType = ResultSetUtils.getValue(drset, "xReportContentType");

        if(reportContentType != null && reportContentType.equals("Report"))
        {
            String originalName = ResultSetUtils.getValue(drset, "dOriginalName");
            binder.putLocal("dOriginalName", originalName);
        }
        
        if(reportContentType != null && reportContentType.equals("Report"))
        {
            // For reports the first parameter of the current action is cached as
            // subServiceFromFilter; this step is skipped when the context is not a Service.
            if(service != null)
            {
                String subService = service.getCurrentAction().getParamAt(0);
                service.setCachedObject("subServiceFromFilter", subService);
            }
        }
    }
    else if(param.equals("JaldeTro.evaluateMetadataExpressionextensionSeparator"))
    {
        // Set the extension separator and dWebExtension for template renditions
        try
        {        
            // Acts only when the context caches file parameters and the algorithm name is
            // "extensionSeparator"; other evaluations pass through untouched.
            Object fileParameters = cxt.getCachedObject("FileParameters");
            if(fileParameters != null)
            {
                Object algorithm = cxt.getCachedObject("AlgorithmName");
                if(algorithm != null)
                {
                    String algorithmName = algorithm.toString();
                    if(algorithmName.equalsIgnoreCase("extensionSeparator"))
                    {
                        MapParameters mapParameters = (MapParameters)fileParameters;
                        String renditionPathType = mapParameters.get("RenditionId.path");
                        // Only the L and S rendition paths are changed: both get "." as separator,
                        // "rendition:L" gets dWebExtension "xliff" and "rendition:S" gets "xsl",
                        // the two extensions loadTemplateRenditions records flags for.
                        if(renditionPathType.equalsIgnoreCase("rendition:L") ||
                           renditionPathType.equalsIgnoreCase("rendition:S"))
                        {
                            try
                            {
                                mapParameters.m_map.put("ExtensionSeparator", ".");
                                String dWebExtension = "";
                                if(renditionPathType.equalsIgnoreCase("rendition:L"))
                                {
                                    dWebExtension = "xliff";    
                                }
                                else
                                {
                                    dWebExtension = "xsl";
                                }
                                mapParameters.m_map.put("dWebExtension", dWebExtension);    
                            }
                            catch(Exception e)
                            {
                                // Failures while writing the map are traced rather than thrown, so
                                // the file operation continues with whatever values were already
                                // set.
                                Report.trace("beltenia", "Setting extension separator", e);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // The outer catch traces any other failure, such as a failed cast of the cached
            // parameters, so the filter still returns normally.
            Report.trace("beltenia", "Setting extension separator", e);
        }
    }
    
    return 0;
}

/**
* Add two custom fields to the config tables if they do not exist yet.
*
* @throws DataException
*/
public void addCustomDocMetaFields(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
{
    // Add xReportContentType field.
    boolean isFieldExist = MetaFieldUtils.hasDocMetaDef("xReportContentType");
    // Each field is added only when no definition exists, so repeated startups do not create it
    // twice.
    if( !isFieldExist )
    {
        String name = "xReportContentType";
        String caption = "wwRPReportContentType";
        String type = "Text";
        String isRequired = "0";
        String isEnabled = "1";
        String isSearchable = "1";
        String isOptionList = "0";
        String defaultValue = "";
        String optionListKey = "";
        String optionListType = "";
        // xReportType gets order 10002, placing it after xReportContentType in field order.
        String order = "10001";

        MetaFieldUtils.addMetaData(ws, cxt, name, caption, type, isRequired, isEnabled,
          isSearchable, isOptionList, defaultValue, optionListKey, optionListType, order);
    }

    // Add xReportType field.
    isFieldExist = MetaFieldUtils.hasDocMetaDef("xReportType");
    if( !isFieldExist )
    {
        String name = "xReportType";
        String caption = "wwRPReportType";
        String type = "Text";
        String isRequired = "0";
        // Unlike xReportContentType, xReportType is created with isEnabled "0"; both are
        // searchable text fields.
        String isEnabled = "0";
        String isSearchable = "1";
        String isOptionList = "0";
        String defaultValue = "";
        String optionListKey = "";
        String optionListType = "";
        String order = "10002";

        MetaFieldUtils.addMetaData(ws, cxt, name, caption, type, isRequired, isEnabled,
          isSearchable, isOptionList, defaultValue, optionListKey, optionListType, order);
    }
}

/**
* Add the isMetadataSet key to the cached report types result set, with a
* value of "0" for every report type.
*
* @throws DataException
*/
public void loadReportTypes() throws DataException
{
    DataResultSet reportTypeSet = SharedObjects.getTable("RPReportTypes");

    // RPUtils.addField returns the index of the isMetadataSet column used to write every row.
    int isMetadataSetIndex = RPUtils.addField(reportTypeSet, "isMetadataSet");

    reportTypeSet.first();
    while( reportTypeSet.isRowPresent() )
    {
        // Every report type starts with isMetadataSet "0" after each startup.
        reportTypeSet.setCurrentValue(isMetadataSetIndex, "0");
        reportTypeSet.next();
    }

    // The table is put back so the shared copy carries the added column.
    SharedObjects.putTable("RPReportTypes", reportTypeSet);
}

/**
 * Load the admin config information into the cached environment
 *
 * @throws ServiceException
 */
public void loadAdminConfigInfo() throws ServiceException
{
    // fieldMap records the names defined in RPAdminMetaDefinition; only config columns with those
    // names reach the environment.
    Properties fieldMap = new Properties();

    // Add each external metadata field to the environment with a default
    // value of empty
    DataResultSet metaSet = SharedObjects.getTable("RPAdminMetaDefinition");
    metaSet.first();
    while( metaSet.isRowPresent() )
    {
        String fieldName = ResultSetUtils.getValue(metaSet, "dName");
        // Each defined field first defaults to "", so a field absent from the config table still
        // resolves to an empty value.
        SharedObjects.putEnvironmentValue(fieldName, "");
        fieldMap.put(fieldName, "1");
        metaSet.next();
    }

    // Get admin configuration information.
    DataResultSet drset = RPUtils.getAdminConfigInfo();

    // Gather the values from the rp config table and insert them into the
    // environment with their current values
    drset.first();
    // Only the first row of the config set is read, column by column; a column not in the
    // definition is ignored.
    int numFields = drset.getNumFields();
    for(int i=0; i<numFields; i++)
    {
        String fieldName = drset.getFieldName(i);
        String fieldValue = drset.getStringValue(i);

        if( fieldMap.getProperty(fieldName) != null )
        {
            SharedObjects.putEnvironmentValue(fieldName, fieldValue);
        }
    }
}

/**
 * Load the Template Renditions from the RP template cache table into the content
 * server's rendition configuration table
 *
 * @param cxt - Current execution context
 *
 * @throws DataException
 */
public void loadTemplateRenditions(ExecutionContext cxt) throws DataException
{
    // Rows from BelteNia_RenditionsSource are merged into the shared AdditionalRenditions
    // table.
    String rendSetName = "AdditionalRenditions";
    String rpRendSetName = "BelteNia_RenditionsSource";

    DataResultSet rendSet = SharedObjects.getTable(rendSetName);
    DataResultSet rpRendSet = SharedObjects.getTable(rpRendSetName);

    // Both columns must exist in the rendition table, or the lookup fails before any row is
    // processed.
    int renFlagIndex = ResultSetUtils.getIndexMustExist(rendSet,"renFlag");
    int renExtensionIndex = ResultSetUtils.getIndexMustExist(rendSet,"renExtension");

    DataBinder rowBinder = new DataBinder();

    boolean modifiedRenTable = false;

    rpRendSet.first();
    while( rpRendSet.isRowPresent() )
    {
        // Ensure that the rendition flag doesn't already exist in the rendition
        // table of anything other than an RP Template rendition
        String renFlag = ResultSetUtils.getValue(rpRendSet, "renFlag");

        String renExtension = ResultSetUtils.getValue(rpRendSet, "renExtension");

        // findRow searches the renFlag column; a match with the same extension is reused rather
        // than added again.
        Vector existingRenRow = rendSet.findRow(renFlagIndex, renFlag);
        boolean existingRenFlag = false;
        if( existingRenRow != null )
        {// A rendition with the RP Template Rendition Flag exists.
            existingRenFlag = true;

            String existingExtension = existingRenRow.get(renExtensionIndex).toString();
            // Example: a flag already registered with extension "pdf" while the source row says
            // "xsl" fails the whole load with a localized DataException.
            if( !existingExtension.equalsIgnoreCase(renExtension) )
            {// The existing rendition flag does not match what was expected.
                String errorMsg = LocaleResources.getString("csRPTemplateRenditionFlagExists", cxt, renFlag);
                throw new DataException(errorMsg);
            }
        }

        // The flags are recorded whether or not the row already existed, so RPUtils holds them
        // after every startup.
        if( renExtension.equalsIgnoreCase("xsl") )
        {
            RPUtils.m_xslRenditionFlag = renFlag;
        }
        else if( renExtension.equalsIgnoreCase("xliff") )
        {
            RPUtils.m_xliffRenditionFlag = renFlag;
        }

        // Add the new Template Rendition
        if( !existingRenFlag )
        {// The rendition does not already exists in the content server
            // Add a rendition for the RP Template
            Properties rowProps = rpRendSet.getCurrentRowProps();
            // rowBinder is reused; setLocalData replaces its local data with the current source
            // row before createRow builds a row in rendSet's column layout.
            rowBinder.setLocalData(rowProps);

            Vector row = rendSet.createRow(rowBinder);
            rendSet.addRow(row);

            modifiedRenTable = true;
        }
        rpRendSet.next();
    }

    // The shared table is replaced only when at least one rendition row was added.
    if(modifiedRenTable)
    {
        SharedObjects.putTable(rendSetName, rendSet);
    }
}

/**
 * Create a simple map that maps the report format to its dFormat doc
 * info value
 */
public void loadReportFormatMap()
{
    // A new map replaces any earlier one on each call; keys are lower-case format names, e.g.
    // "pdf" maps to "1".
    RPUtils.m_reportFormatMap = new Properties();
    RPUtils.m_reportFormatMap.put("html", "3");
    RPUtils.m_reportFormatMap.put("pdf", "1");
    RPUtils.m_reportFormatMap.put("rtf", "2");
    RPUtils.m_reportFormatMap.put("xls", "4");
}

/**
* Runs the report template check-in sub service when a Report Template
* is checked in.
*
* @param binder
* @throws DataException
*/
public void checkInReportTemplate(DataBinder binder, Service service)
throws DataException, ServiceException
{
    // The template sub service runs only on check-in, not on metadata updates.
    boolean isCheckin = DataUtils.getBoolean(binder, "isCheckin", false);
    if( !isCheckin )
    {
        return;
    }

    String reportContentType = binder.getLocal("xReportContentType");
    if(reportContentType != null && reportContentType.equals("Template"))
    {
        String reportType = binder.getLocal("xReportType");
        if(reportType != null)
        {
            binder.putLocal("rpReportType", reportType);
        }
        service.executeService("RP_CHECKIN_REPORT_TEMPLATE_SUB");
    }
}

/**
* Runs the report check-in sub service for Report content items, loading
* the report content information first when it is missing.
*
* @param binder
* @throws DataException
*/
public void checkInReport(DataBinder binder, Service service)
throws DataException, ServiceException
{
    String reportContentType = binder.getLocal("xReportContentType");
    if( reportContentType != null && reportContentType.equals("Report") )
    {
        String reportType = binder.getLocal("xReportType");
        if(reportType != null)
        {
            binder.putLocal("rpReportType", reportType);
        }

        // On an update with no data source type the report info is loaded from DOC_INFO.
        boolean isCheckin = DataUtils.getBoolean(binder, "isCheckin", false);
        String xReportDataSourceType = binder.getLocal("xReportDataSourceType");
        if( !isCheckin && (xReportDataSourceType == null ||
          xReportDataSourceType.length() == 0) )
        {
            getReportContentInfo(binder, service);
        }

        // An archive import, marked by aArchiveName, loads the info from binder values instead;
        // both tests use the data source type read earlier, so both loads may run.
        boolean isArchive = binder.getLocal("aArchiveName") != null;
        if( isArchive && (xReportDataSourceType == null ||
          xReportDataSourceType.length() == 0) )
        {
            getReportContentInfoArchive(binder, service);
        }

        // The report sub service runs for every Report validation, check-in or not.
        service.executeService("RP_CHECKIN_REPORT_SUB");
    }
}

/**
* Get the report data source content information for the item in the
* DOC_INFO result set.
*
* @param binder
* @throws DataException
*/
public void getReportContentInfo(DataBinder binder, Service service)
throws DataException, ServiceException
{
    // Reads the current row of DOC_INFO; with no DOC_INFO nothing is loaded.
    ResultSet rset = binder.getResultSet("DOC_INFO");
    if(rset == null)
    {
        return;
    }

    String reportContentType = ResultSetUtils.getValue(rset, "xReportContentType");
    if( reportContentType != null && reportContentType.equals("Report") )
    {
        String reportType = ResultSetUtils.getValue(rset, "xReportType");
        if(reportType != null)
        {
            binder.putLocal("rpReportType", reportType);
        }
        service.executeService("RP_GET_REPORT_CONTENT_INFO_SUB");
    }
}

/**
* Get the report data source content information for an archived item,
* using the binder values.
*
* @param binder
* @throws DataException
*/
public void getReportContentInfoArchive(DataBinder binder, Service service)
throws DataException, ServiceException
{
    // Unlike getReportContentInfo, values come from the binder rather than DOC_INFO.
    String reportContentType = binder.get("xReportContentType");
    if( reportContentType != null && reportContentType.equals("Report") )
    {
        String reportType = binder.get("xReportType");
        if(reportType != null)
        {
            binder.putLocal("rpReportType", reportType);
        }
        service.executeService("RP_GET_REPORT_CONTENT_INFO_SUB");
    }
}

/**
* Load the report metadata option lists for the selected Report Type.
*
* @param binder
* @throws DataException
*/
public void loadReportOptionLists(DataBinder binder, Service service)
throws DataException, ServiceException
{
    String reportContentType = null;
    String reportType = null;

    // Values from DOC_INFO take precedence; local data is used only when that result set is
    // absent.
    ResultSet docInfoSet = binder.getResultSet("DOC_INFO");
    if(docInfoSet != null)
    {
        reportContentType = ResultSetUtils.getValue(docInfoSet, "xReportContentType");
        reportType = ResultSetUtils.getValue(docInfoSet, "xReportType");
    }
    else
    {
        reportContentType = binder.getLocal("xReportContentType");
        reportType = binder.getLocal("xReportType");
    }

    if( reportContentType != null && reportContentType.equals("Report") )
    {
        if(reportType != null)
        {
            binder.putLocal("rpReportType", reportType);
        }
        service.executeService("RP_LOAD_REPORT_META_OPTION_LISTS_SUB");
    }
}

/**
* Add the selected Report Format as a user profile topic update.
*
* @param binder
*/
public void setUserProfileValues(DataBinder binder)
{
    String reportFormat = binder.getLocal("rpReportFormat");
    if(reportFormat == null)
    {
        return;
    }

    String numTopicsStr = binder.getLocal("numTopics");
    // A missing or unparsable numTopics counts as 0; example: "2" becomes "3" and, for format
    // "pdf", topicString3 is set to "updateKeys:pne_portal:rpReportFormat:pdf".
    int numTopics = NumberUtils.parseInteger(numTopicsStr, 0);
    numTopics++;

    binder.putLocal("numTopics", "" + numTopics);

    String updateKey = "updateKeys:pne_portal:rpReportFormat:" + reportFormat;
    String topicKey = "topicString" + numTopics;
    binder.putLocal(topicKey, updateKey);
}

/**
* Handles deletion of a Report content item.  If the whole item or its
* only revision is deleted, the scheduled job is removed; otherwise the
* scheduled values are refreshed from the remaining revision.
*
* @param ws
* @param binder
* @throws DataException
*/
public void deleteReportContentItem(Workspace ws, DataBinder binder, Service service)
throws DataException, ServiceException
{
    // The revision action is read from the service cache; without one this is not a deletion and
    // nothing happens.
    String action = (String)service.getCachedObject("attributes:revAction");
    if( action == null )
    {
        return;
    }

    DataResultSet docInfoSet = (DataResultSet)binder.getResultSet("DOC_INFO");
    if(docInfoSet == null)
    {
        return;
    }

    String reportContentType = ResultSetUtils.getValue(docInfoSet, "xReportContentType");
    if( reportContentType != null && reportContentType.equals("Report") )
    {
        String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");
        String docID = ResultSetUtils.getValue(docInfoSet, "dID");

        boolean isDeleteDoc = false;
        boolean isDeleteRev = false;

        DataBinder queryBinder = new DataBinder();
        // deleteDoc removes the scheduled job at once; deleteRev first counts the item's revisions
        // with QdocName.
        if( action.equals("deleteDoc") )
        {
            isDeleteDoc = true;
        }
        else if( action.equals("deleteRev") )
        {
            queryBinder.putLocal("dDocName", docName);

            ResultSet rset = ws.createResultSet("QdocName", queryBinder);
            docInfoSet = new DataResultSet();
            docInfoSet.copy(rset);

            if( docInfoSet.getNumRows() == 1 )
            {// This is only revision.
                isDeleteDoc = true;
            }
            else
            {// Not the only revision.
                isDeleteRev = true;
            }
        }

        if( isDeleteDoc )
        {
            // The job name is derived from dDocName by RPUtils, so all revisions share one
            // scheduled job.
            String jobName = RPUtils.getScheduledJobName(docName);
            RPUtils.deleteScheduledJob(jobName, ws, service, true);
        }
        else if( isDeleteRev )
        {// This was not the only revision, update the scheduled job
            docInfoSet.first();
            String curDocID = ResultSetUtils.getValue(docInfoSet, "dID");

            // The job is refreshed only when the deleted revision is the first row of the QdocName
            // results; it is then rebuilt from the next row, otherwise it is left as is.
            if( curDocID.equals(docID) )
            {// The deleted revision is the first row, use the next revision
                docInfoSet.next();
                docID = ResultSetUtils.getValue(docInfoSet, "dID");
                queryBinder.putLocal("dID", docID);

                ResultSet rset = ws.createResultSet("QdocInfo", queryBinder);
                docInfoSet = new DataResultSet();
                docInfoSet.copy(rset);

                binder.putLocal("dDocName", docName);
                // ReportDocInfo and docInfoKey exist only for the two doCode calls and are removed
                // afterwards, so later steps in the request do not see them.
                binder.addResultSet("ReportDocInfo", docInfoSet);

                binder.putLocal("docInfoKey", "ReportDocInfo");

                service.doCode("rpGetReportMetaValues");
                service.doCode("rpSetScheduledValues");

                binder.removeResultSet("ReportDocInfo");
                binder.removeLocal("docInfoKey");
            }
        }
    }
}

/**
* The report template query results are cached.  The cached entry for the
* report type is cleared so that the updated options are returned.
*
* @param binder
* @param service
* @throws DataException
* @throws ServiceException
*/
public void clearReportQueryCachedItem(Workspace ws, DataBinder binder,
  Service service) throws DataException, ServiceException
{
    String reportContentType = binder.getLocal("xReportContentType");
    // Items with no content type are skipped; a missing report type still clears the entry keyed
    // by "".
    if( reportContentType == null || reportContentType.length() == 0 )
    {
        return;
    }

    String reportType = binder.getLocal("xReportType");
    if( reportType == null )
    {
        reportType = "";
    }

    String[] templateQuery = { "QrpReportTemplatesByType", "rpReportType" };
    DataBinder tempBinder = new DataBinder();
    tempBinder.putLocal("rpReportType", reportType);
    // The cache entry keyed by the report type for QrpReportTemplatesByType is dropped, so the
    // next template query reads fresh results.
    CacheHandler.removeCachedQueryEntry(reportType, templateQuery, ws, binder);
}

/**
* Currently does nothing.
*/
public void removeRMReportMenus() throws DataException
{
}

/**
 * Static method returning a fixed release information string.
 */
static public Object idcVersionInfo(Object arg)
{
    return "releaseInfo=dev,releaseRevision=$Rev$";
}
}
