/*
 * Handles the contributor-side and include-side requests of a web content editing service. It
 * reads and writes element data kept in XML data files, and it loads region, element and
 * placeholder definitions into the per-request service object cache. It then turns those cached
 * definitions into JSON text, result sets and binder locals for later actions and templates. Most
 * consumer actions take a cache key as their first action parameter, so a loader action such as
 * ssLoadRegionDefinition or ssLoadPlaceholderDefinition must run earlier in the same request under
 * the same key. Live saves go through checkOutDataFile, a temporary XML file registered with the
 * binder, and checkInDataFile, which runs a universal check-in in a separate binder and copies
 * only its key results back. The regex helpers exist to pull element names and types out of legacy
 * layout files for list elements, and all state is shared through m_binder locals, m_binder result
 * sets and m_service cached objects.
 */
package jalvivex;

import zendatra.common.DateUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

import jalvivex.cache.SSWebsiteObjectCache;
import jalvivex.definition.SSDefinitionSerializer;
import jalvivex.definition.SSElementDefinition;
import jalvivex.definition.SSPlaceholderDefinition;
import jalvivex.definition.SSPlaceholderDefinitionSerializer;
import jalvivex.definition.SSRegionDefinition;

/**
 * This is the main service handler for the Site Studio WCM contributor and includes.
 */
public class SSWCMServiceHandler extends SSHierarchyServiceHandler
{
	// - Constants

	public static final String WCM_URL = "wcmUrl";

    /**
     * Binder key names shared with templates and clients; changing a value here changes the
     * request or response contract, not just the Java side.
     */
    public static final String SS_WEBLAYOUT_URL = "ssWeblayoutUrl";
    public static final String SS_RENDITION_URL = "ssRenditionUrl";

    /**
     * Names the binder local holding a comma-separated list of element names, with backslash as
     * the escape character; formatJSONResponse emits exactly one JSON entry per name in this list.
     */
    public static final String ELEMENT_NAMES = "elementNames";
    public static final String REGION_NAME = "regionName";

    /**
     * dDocName and dID are the standard content item name and revision id fields; setElementData
     * requires both, and the dID is compared against the latest revision before any live write.
     */
    public static final String CONTENT_ID = "dDocName";
    public static final String REVISION_ID = "dID";

    public static final String HTTP_RELATIVE_WEB_ROOT = "HttpRelativeWebRoot";
    public static final String SS_ELEMENT_URL = "elementUrl";
    /**
     * Name of the result set the client must send to setElementData; it has to contain every
     * column listed in ELEMENT_DATA_FIELD_NAMES, which is borrowed from SSIncludeXml so both sides
     * agree on the columns.
     */
    public static final String ELEMENT_DATA_RESULT_SET = "SSElementData";
    public static final String[] ELEMENT_DATA_FIELD_NAMES = SSIncludeXml.ELEMENT_DATA_FIELD_NAMES;

    /**
     * Written as a string into the ssErrorCode local by checkOutDataFile when the client's dID is
     * not the latest one; the latest dID is also put into the binder so the client can reload.
     */
    public static final int SS_ERR_NEWER_REVISION = -304;
    /**
     * Written into ssErrorCode by checkOutDataFile when the item is checked out by a user other
     * than the current one.
     */
    public static final int SS_ERR_CHECKEDOUT_OTHER_USER = -305;

    /** The variable name to store the placeholder response content in. */
    protected static final String m_placeholderResponseVariable = SSCommon.getEnvironmentValue("SSPlaceholderContentVariable", "placeholderContent");

    // - Overrides

    /**
     * Override default to do table preloading and other startup tasks.
     */
    @Override
	protected boolean doStartupTasks()
        throws ServiceException
    {
        // Any failure while preparing the fixup row is only dumped, so a bad fixup configuration
        // can never stop the base handler's startup below from running.
        try
        {
            // Make sure the URL Fixup config has been setup.
            DataResultSet data = SharedObjects.getTable("SSUrlFixupExpressions");
            // The whole step is skipped when the SSUrlFixupExpressions table is not loaded; the
            // config entries alone never create the table.
            if (data != null)
            {
                String findExpression = SharedObjects.getEnvironmentValue("SSUrlFixupFindExpression");
                String replacementPrefix = SharedObjects.getEnvironmentValue("SSUrlFixupReplacementPrefix");
                String replacementSuffix = SharedObjects.getEnvironmentValue("SSUrlFixupReplacementSuffix");
                // When SSUrlFixupFindGroup is not configured the stored group is 1.
                int findGroup = SharedObjects.getEnvironmentInt("SSUrlFixupFindGroup", 1);

                // The find expression must be non-empty, while the prefix and suffix only need to
                // be present, so an empty prefix or suffix still produces a row.
                if (findExpression != null && findExpression.length() != 0 &&
                    replacementPrefix != null && replacementSuffix != null)
                {
                    // The row comes from the table's own empty row so it has the table's column
                    // count; each value below is placed only if the table defines that column, so
                    // a table lacking a column simply leaves that slot empty.
                    Vector row = data.createEmptyRow();
                    // One FieldInfo is reused for all five lookups; each successful getFieldInfo
                    // overwrites m_index, so the index is always read right after its own lookup.
                    FieldInfo fi = new FieldInfo();
                    if (data.getFieldInfo("findExpression", fi)) {
                        row.setElementAt(findExpression, fi.m_index);
                    }
                    if (data.getFieldInfo("replacementPrefix", fi)) {
                        row.setElementAt(replacementPrefix, fi.m_index);
                    }
                    if (data.getFieldInfo("replacementSuffix", fi)) {
                        row.setElementAt(replacementSuffix, fi.m_index);
                    }
                    if (data.getFieldInfo("findGroup", fi)) {
                        // The group number is stored as text, for example 1 becomes "1", because
                        // the row is a vector of strings.
                        row.setElementAt("" + findGroup, fi.m_index);
                    }
                    if (data.getFieldInfo("fixupName", fi)) {
                        // Tags the row with "config.cfg" in its fixupName column so it can be told
                        // apart from rows loaded with the table.
                        row.setElementAt("config.cfg", fi.m_index);
                    }

                    // Inserted at index 0 so the configured expression is the first row of the
                    // table, ahead of all rows loaded from the table source.
                    data.insertRowAt(row, 0);
                    // Stores the table back into the shared objects so later readers of
                    // SSUrlFixupExpressions get the table with the extra row.
                    SharedObjects.putTable("SSUrlFixupExpressions", data);
                }
            }
        }
        catch (Exception ignore)
        {
            SystemUtils.dumpException(null, ignore);
        }

        // Pass the buck.
        return super.doStartupTasks();
    }

	// - Services

    /**
     * Extract and returns the element data for a data file.
     *
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void ssGetElementData()
        throws ServiceException, DataException
    {
        // Flow: read dDocName, pick up cookie values, load the data file, fill m_binder with
        // element data, then serialize the requested names to JSON into the jsonResponse local and
        // let plugins adjust it.
        if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "---------- ssGetElementData start ----------"); }

        // Get the parameters we need from our input service data binder.
        String contentId = SSCommon.getRequiredLocal(m_binder, CONTENT_ID);
        if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "dDocName=" + contentId); }

        // Set web session values in the binder before proceeding.
        getCookieValues();

        // Extract the correct element data to be returned to the client.
        SSIncludeXml xml = new SSIncludeXml();
        // Binds the include XML reader to this content id using the current service and binder;
        // every later call on xml works on that data file.
        xml.init(m_service, m_binder, contentId);

        // Stays null for current-format data files; only legacy data files need the list element
        // names taken from their layout, because their list data cannot be told apart otherwise.
        Vector legacyListElements = null;
        // check for legacy data file
        if (xml.isOldDataFile())
        {
            // layoutDocName is read only for legacy data files, so current-format requests do not
            // need to send it.
            String layoutDocName = SSCommon.getRequiredLocal(m_binder, "layoutDocName");
            String regionName = xml.getRegionName();
            legacyListElements = getLegacyListElements(layoutDocName, regionName);
        }
        // Fills m_binder with the data file's element values, as locals for plain elements and as
        // result sets named after list elements; formatJSONResponse reads exactly these.
        xml.getElementData(m_binder, legacyListElements);
        // getFromSets also searches the binder's result sets, so a dID held only in a doc info
        // result set is found and then copied to a local so it travels with the response.
        String revID = m_binder.getFromSets(REVISION_ID);
        m_binder.putLocal(REVISION_ID, revID);
        // make sure non-existed elements still existed in JSON result
        String elementNames = m_binder.getLocal(ELEMENT_NAMES);
        // Prefixing "ElementData = " turns the JSON into an assignment statement, so the response
        // body is a script fragment rather than bare JSON.
        String elementData = formatJSONResponse(m_binder, elementNames);
        String jsonResponse = "ElementData = " + elementData;
        m_binder.putLocal("jsonResponse", jsonResponse);

        // Set the configured JSON content-type, defaulting to application/jsonrequest.
        String contentType = SharedObjects.getEnvironmentValue("SSJSONContentType");
        // An empty configured value is treated the same as a missing one and falls back to
        // application/jsonrequest.
        if (contentType == null || contentType.length() == 0)
        {
            contentType = "application/jsonrequest";
        }
        m_binder.setContentType(contentType);

        // The filter runs after jsonResponse and the content type are set, so plugins can inspect
        // or replace both.
        PluginFilters.filter("JalviVexPostGetElementData", m_service.getWorkspace(), m_binder, m_service);
        if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "---------- ssGetElementData end ------------"); }
    }

    /**
     * Formats the data binder into a JSON string and returns the generated string.
     *
     * @param binder a DataBinder containing all the element data from the service
     * @param elementNames the comma separated list of element names to include
     * @return a JSON formatted string
     */
    protected String formatJSONResponse(DataBinder binder, String elementNames)
        throws ServiceException, DataException
    {
        // Produces {"dID": ..., "elements": [{"name": ..., "value": ...}, ...]}, where a value is
        // either a plain string or an array of row objects for list elements.
        String jsonResponse = null;
        try
        {

            String revID = binder.getFromSets(REVISION_ID);
            // Generate the JSON response string.
            JSONObject docObj = new JSONObject();
            // putOpt skips null values, so the dID key is left out entirely when no revision id is
            // found in the binder.
            docObj.putOpt(REVISION_ID, revID);
            JSONArray elements = new JSONArray();
            docObj.put("elements", elements);

            // Splits on commas with backslash as escape, so "title,body" gives two names and
            // "a\,b" gives the single name "a,b".
            Vector names = StringUtils.parseArray(elementNames, ',', '\\');
            for (int c = 0; c < names.size(); c++)
            {
                JSONObject elementObj = new JSONObject();
                String elementName = (String) names.elementAt(c);
                elementObj.putOpt("name", elementName);
                // A result set named after the element marks a list element; its absence means the
                // value is a plain local.
                ResultSet rs = m_binder.getResultSet(elementName);
                if (rs != null)
                {
                    // Each row becomes an object keyed by column position as text, each holding
                    // name and value; a row with columns url and text gives {"0": {"name": "url",
                    // ...}, "1": {"name": "text", ...}}.
                    int numColumns = rs.getNumFields();
                    JSONArray elementRows = new JSONArray();
                    // The value array is attached before it is filled; a list element with zero
                    // rows therefore still reports an empty array rather than no value.
                    elementObj.putOpt("value", elementRows);
                    for (rs.first(); rs.isRowPresent(); rs.next())
                    {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < numColumns; ++i)
                        {
                            String columnName = rs.getFieldName(i);
                            String value = rs.getStringValue(i);
                            JSONObject column = new JSONObject();
                            column.putOpt("name", columnName);
                            column.putOpt("value", value);
                            row.putOpt("" + i, column);
                        }
                        elementRows.put(row);
                    }
                }
                else
                {
                    // For a plain element a missing local gives null, and putOpt then leaves
                    // "value" out, so the object carries only the name.
                    String value = m_binder.getLocal(elementName);
                    elementObj.putOpt("value", value);

                }
                elements.put(elementObj);
            }
            // toString(2) pretty-prints with two-space indentation.
            jsonResponse = docObj.toString(2);
        }
        catch (JSONException e)
        {
            SystemUtils.dumpException(null, e);
            // JSON errors are dumped first and then raised as a ServiceException, so no partial
            // response is returned.
            throw new ServiceException(e);
        }

        return jsonResponse;
    }

    /**
     * Retrieve the elements definition from a legacy include file, used by ListTemplate elements
     * @param contentId
     * @param regionName
     * @return Vector of LegacyElement entries
     */
    protected Vector getLegacyElementDefinition(String contentId, String regionName)
    {
        // Always returns a vector, possibly empty, because every failure below is caught and
        // dumped rather than thrown.
        Vector element_list = new Vector();

        try
        {
            DataBinder dataBinder = new DataBinder();
            // Uses a fresh binder so the doc info lookup for the layout does not overwrite values
            // in m_binder; only the layoutPath local is read back from it.
            boolean bLayoutInfo = SSCommon.getDocInfoEx(contentId, m_service, dataBinder, false, "layoutPath", true, true);
            if (bLayoutInfo)
            {
                String layoutSrcPath = dataBinder.getLocal("layoutPath");
                // If the file cannot be read this is null, and each regex helper returns null for
                // a null source, so the chain below ends with no elements instead of an error.
                String layoutData = loadLayoutData(layoutSrcPath);

                // <ssinfo>
                String ssinfo = getRegexMatch(layoutData, "/<ssinfo\\s*?>.*?<\\/ssinfo\\s*?>/s");
                // <region name="regionName">
                String regionData = getRegexMatch(ssinfo, "/<region[^>]*?name\\s*=\\s*\\\"" + regionName + "\\\"[^>]*?>.*?<\\/region\\s*?>/s");
                // <element .../>
                Vector elements = getRegexMatches(regionData, "/<element[^>]*?>.*?<\\/element\\s*?>/s", 0);

                // Each pattern captures one attribute value in group 1; name and fragmentid take
                // word characters only, type takes digits only, and library takes the part after
                // "server:".
                String regex_name = "/(?:<element[^>]*?name=['\"]?)(\\w+)(?:['\"]?[^>]*?>)/s";
                String regex_type = "/(?:<element[^>]*?type=['\"]?)(\\d+)(?:['\"]?[^>]*?>)/s";
                String regex_fragment = "/(?:<element[^>]*?fragmentid=['\"]?)(\\w+)(?:['\"]?[^>]*?>)/s";
                String regex_lib = "/(?:<element[^>]*?library=['\"]?)server:(\\w+)(?:['\"]?[^>]*?>)/s";

                // A region with no element blocks yields null from getRegexMatches, which becomes
                // a count of 0 here.
                int count = (elements != null) ? elements.size() : 0;
                for (int i = 0; i < count; ++i)
                {
                    String element = (String)elements.elementAt(i);
                    LegacyElement elementInfo = new LegacyElement();

                    // Match index 0 with group 1 gives the captured attribute value of the first
                    // match inside this element's own text.
                    String name = getRegexMatch(element, regex_name, 0, 1);
                    String type = getRegexMatch(element, regex_type, 0, 1);
                    String fragment = getRegexMatch(element, regex_fragment, 0, 1);
                    String library = getRegexMatch(element, regex_lib, 0, 1);
                    elementInfo.m_strName = name;
                    elementInfo.m_strType = type;

                    // An element is kept only when both name and type were found, so later code
                    // can rely on both fields being set.
                    if (name != null && type != null)
                        element_list.add(elementInfo);
                }
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
        }

        return element_list;
    }

    /**
     * Retrieve the list elements from a legacy data file to fill in data inside listtemplate tags
     * @param layoutDocName the content id of the legacy layout
     * @param regionName the name of the region in the layout
     *
     * @return Vector of element names of list elements
     */
    Vector getLegacyListElements(String layoutDocName, String regionName)
    {
        // Stays null unless at least one list element is found; callers pass this null straight to
        // SSIncludeXml.getElementData.
        Vector list_element_names = null;

        // getLegacyElementDefinition never returns null, so the loop needs no null check.
        Vector legacyElements = getLegacyElementDefinition(layoutDocName, regionName);
        // For elements (title, "1") and (links, "2"), only "links" passes the type check below and
        // the result is a vector holding "links".
        for (int i=0; i<legacyElements.size(); ++i)
        {
            LegacyElement element = (LegacyElement)legacyElements.elementAt(i);
            // Type "2" marks a list template element.
            if (element.m_strType != null && element.m_strType.equals("2"))
            {
                if (element.m_strName != null)
                {
                    if (list_element_names == null)
                        list_element_names = new Vector();

                    list_element_names.add(element.m_strName);
                }
            }
        }

        return list_element_names;
    }

    /**
     * Apply a regular expressions pattern to a string to do a global match.
     *
     * @param source the source string to pply the pattern to
     * @param pattern the Perl5 regular expressions pattern to apply, see Perl5Pattern
     * @param groupNum the group of each match to collect
     * @return a vector of Strings, one for each match of the pattern, null means no matches, empty vector would contain no strings in the vector.
     */
    public Vector getRegexMatches(String source, String pattern, int groupNum)
    {
        // The vector is created only when the first non-null group is found, so the result is
        // either null or holds at least one string; it is never an empty vector.
        Vector matches = null;
        if (source != null)
        {
            // Create the holder matcher.
            try
            {
                // The source string we will be matching and chopping up along the way
                StringBuffer buffer = new StringBuffer(source);
                // The pattern is re-applied to the unexamined remainder each round, which is how
                // every occurrence is found rather than only the first.
                String currentString = source;

                // The PERL regex processor to apply
                Perl5Util perl = new Perl5Util();

                // Keep track of the end offset in the overall original string
                int end = 0;

                // Loop over all the matches in the string
                while (perl.match(pattern, currentString)) {
                    // Get the match
                    String match = perl.group(groupNum);
                    // A group that did not take part in a match is null; such matches are skipped
                    // but still advance the position.
                    if (match != null) {
                        // Create a container for the match set on the fly
                        if (matches == null) {
                            matches = new Vector();
                        }

                        // Append the string to the list
                        matches.add(match);
                    }

                    // Advance to the next portion of the string that we haven't examined
                    end += perl.endOffset(0);
                    // endOffset(0) is relative to currentString, so it is added to end to index
                    // the original text; for "aXbXc" and /X/, end goes 2 then 4 and the remainders
                    // are "bXc" then "c".
                    currentString = buffer.substring(end);
                }
            }
            catch (MalformedPerl5PatternException mpe)
            {
                // A malformed pattern is only dumped, and the method then returns whatever was
                // collected before, which is null when the pattern fails on the first match.
                SystemUtils.dumpException(null, mpe);
            }
        }

        return matches;
    }

    /**
     * Apply a regular expressions pattern to a string to find the first match of the pattern.
     *
     * @param source the source string to pply the pattern to
     * @param pattern the Perl5 regular expressions pattern to apply, see Perl5Pattern
     * @return the match string, or null if there was no match
     */
    public String getRegexMatch(String source, String pattern)
    {
        // Group 0 is the whole matched text of the first occurrence.
        return getRegexMatch(source, pattern, 0, 0);
    }

    /**
     * Apply a regular expressions pattern to a string to find a given match (by number) of the pattern.
     *
     * @param source the source string to pply the pattern to
     * @param pattern the Perl5 regular expressions pattern to apply, see Perl5Pattern
     * @param matchIndex the zero-based index of which match to return
     * @param groupNum the group of the match to return
     * @return the match string, or null if there was no match
     */
    public String getRegexMatch(String source, String pattern, int matchIndex, int groupNum)
    {
        String match = null;
        // All matches are collected before one is picked, so a matchIndex at or beyond the match
        // count returns null, as does a null source.
        Vector matches = getRegexMatches(source, pattern, groupNum);

        if (matches != null && matches.size() > matchIndex) {
            match = (String)matches.elementAt(matchIndex);
        }

        return match;
    }

    /**
     * Load the data of a layout file in as a string.
     *
     * @param fileName The file from which the layout data should be loaded
     * @return String containing the data
     */
    public String loadLayoutData(String fileName)
    {
        // Returns an empty string when openDataReader gives no reader, and null when reading
        // throws.
        String layoutData = null;
        BufferedReader reader = null;
        try
        {
            StringBuffer dataBuffer = new StringBuffer();
            reader = FileUtils.openDataReader(fileName);
            if (reader != null)
            {
                // Reads in 512-character chunks; read returns -1 at end of data, which ends the
                // loop.
                char[] data = new char[512];
                int count = 0;
                while ((count = reader.read(data)) > 0)
                {
                    dataBuffer.append(data, 0, count);
                }
            }
            layoutData = dataBuffer.toString();
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
            layoutData = null;
        }
        finally
        {
            // The reader is closed on both the success and the error path; a failure while closing
            // is only dumped and the loaded text is still returned.
            if (reader != null)
            {
                try
                {
                    reader.close();
                    reader = null;
                }
                catch (Exception ex2)
                {
                    SystemUtils.dumpException(null, ex2);
                }
            }
        }

        return layoutData;
    }

    /**
     * Store data into the data file that was specified for the set.
     *
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void ssSetElementData()
        throws ServiceException, DataException
    {
        // Live save: the data file must pass the checkout check and a new revision is checked in.
        setElementData(false);
    }

    /**
     * Store preview data into the preview data file that was specified for the set.
     *
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void ssSetPreviewElementData()
        throws ServiceException, DataException
    {
        // Preview save: no checkout and no check-in; the written temporary file is only prepared
        // as a preview.
        setElementData(true);
    }

    /**
     * Store data into the data file that was specified for the set.
     *
     * @param isPreview true if we are setting the "preview" data, false if we are modifying the "live" data
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    protected void setElementData(boolean isPreview)
        throws ServiceException, DataException
    {
        // Flow: validate inputs, pick up cookies, check out (live only), write the submitted
        // element data to a temporary XML file, then check it in or prepare it as a preview.
        if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "---------- ssSetElementData start ----------"); }

        // Get the parameters we need from our input service data binder.
        String contentId = SSCommon.getRequiredLocal(m_binder, CONTENT_ID);
        // The client's dID is required even for previews, although only the live path compares it
        // against the latest revision.
        String revisionId = SSCommon.getRequiredLocal(m_binder, REVISION_ID);
        // The element values to save come from this client-supplied result set, not from binder
        // locals.
        ResultSet portions = m_binder.getResultSet(ELEMENT_DATA_RESULT_SET);
        if (portions == null)
        {
            String errMsg = LocaleUtils.encodeMessage("csSSRequiredResultSetMissing", null, ELEMENT_DATA_RESULT_SET);
            m_service.createServiceException(null, errMsg);
        }
        // Every column named in ELEMENT_DATA_FIELD_NAMES is looked up in the submitted result set,
        // so the result set must carry the full column list SSIncludeXml expects.
        for (int c = 0; c < ELEMENT_DATA_FIELD_NAMES.length; c++)
        {
            // A new FieldInfo per column keeps each lookup independent of the previous one.
            FieldInfo fi = new FieldInfo();
            if (!portions.getFieldInfo(ELEMENT_DATA_FIELD_NAMES[c], fi))
            {
                String errMsg = LocaleUtils.encodeMessage("csSSInvalidResultSetColumns", null);
                m_service.createServiceException(null, errMsg);
            }
        }
        if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "dDocName=" + contentId); }
        if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "dID=" + revisionId); }

        // Set the contributor values in the cookie.
        if (!SSCommon.USE_URL_SEGMENT_SESSION_INFO)
        {
            // In URL-segment session mode the cookie read is skipped here, since getCookieValues
            // would only set SSContributor, which the live path sets below anyway.
            getCookieValues();
        }

        // Turn on the contributor nodename variable for this specific request.
        if (!isPreview)
        {
            m_binder.putLocal("SSContributor", "true");
        }

        // Check out the data file for this content item, we need to verify that it is the correct revision.
        if (isPreview || checkOutDataFile(contentId, revisionId))
        {
            // Now that we have the file checked out - we can modify the attribute values.
            SSIncludeXml xml = new SSIncludeXml();
            // The data file is loaded after checkout, so it reflects the revision just verified as
            // the latest.
            xml.init(m_service, m_binder, contentId);

            // Now we can set all the element data based on what the client has given us
            String dataFilePath = FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
            // The temporary name is the temp directory plus the next file counter, for example
            // counter 42 gives "<tempdir>/42.xml".
            String tempFileName = dataFilePath + DataBinder.getNextFileCounter() + ".xml";

            // Register the file as a temporary file of this request.
            m_binder.addTempFile(tempFileName);

            // Now we set the data from the binder into the data file - setElementData() does everything for us.
            xml.setElementData(portions, m_binder, tempFileName);

            // Live saves create a new revision from the temporary file; previews only rewrite that
            // file into preview form and create no revision.
            if (!isPreview)
            {
                // Check the data file back in with the new data.
                checkInDataFile(contentId, tempFileName);
            }
            else
            {
                // Make sure the preview has the correct whv header and is simplified for site studio.
                SSCommon.preparePreviewFile(m_service, contentId, tempFileName);
            }
        }
        else
        {
            // A false checkout result only produces a trace here; the request ends without writing
            // any data.
            if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "FAILED to checkout the data file."); }
        }

        if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "---------- ssSetElementData end ------------"); }
    }

    /**
     * Checkin new content for the specified content item.
     *
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void ssCheckinNewContent()
        throws ServiceException, DataException
    {
        // Get the parameters we need from our input service data binder.
        String contentId = SSCommon.getRequiredLocal(m_binder, CONTENT_ID);
        // content is required; encoding falls back to "utf8" below, which Java accepts as a name
        // for UTF-8.
        String content = SSCommon.getRequiredLocal(m_binder, "content");
        String encoding = m_binder.getLocal("encoding");
        if (encoding == null)
        {
            encoding = "utf8";
        }

        // Save the contents to a temp file.
        String dataFilePath = FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
        // Uses the same temporary naming scheme as setElementData: the temp directory, the next
        // file counter and ".xml".
        String tempFileName = dataFilePath + DataBinder.getNextFileCounter() + ".xml";

        m_binder.addTempFile(tempFileName);
        OutputStream os = null;
        try
        {
            os = new FileOutputStream(tempFileName);
            // An unknown encoding name makes getBytes throw, which is wrapped below as a
            // ServiceException before any check-in happens.
            byte[] bytesToWrite = content.getBytes(encoding);
            os.write(bytesToWrite);
        }
        catch (Exception ex)
        {
            throw new ServiceException(ex);
        }
        finally
        {
            // The stream is closed in the finally block, so all bytes are written out before
            // checkInDataFile reads the file.
            if (os != null)
            {
                try
                {
                    os.close();
                    os = null;
                }
                catch (Exception ex2)
                {
                    SystemUtils.dumpException(null, ex2);
                }
            }
        }

        // Check the contents into the system via a content item checkin.
        checkInDataFile(contentId, tempFileName);
    }

    /**
     * Locate the given data file, verify the revision id and check out the file from IDC.
     *
     * @param contentId content id of the data file
     * @param revisionId revision information for the data file
     * @return true if the file was checked out successfully, false if we failed to checkout or verify the file
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public boolean checkOutDataFile(String contentId, String revisionId)
        throws DataException, ServiceException
    {
        // Returns true when the item is already checked out by the current user or the CHECKOUT
        // service reports it checked out; every other problem except a false checkout result is
        // thrown.
        boolean isSuccess = false;

        int lockID = 0;

        // Get the info about the selected item so we can get decide what should be done next.
        boolean success = SSCommon.getDocInfoEx(contentId, m_service, m_binder, false, null, true, true);
        // Loads doc info into m_binder, which leaves a DOC_INFO result set that the checks below
        // read.
        if (!success)
        {
            throw new ServiceException(-1, LocaleUtils.encodeMessage("csSSFailedToGetDocInfo", null, contentId));
        }

        // Requiring doc info for the latest revision means the dID comparison below really answers
        // whether the client edited the newest revision.
        if (SSCommon.isDocInfoForLatest(m_binder) == false)
        {
            // The doc info is not for the latest revision.
            throw new ServiceException(-1, LocaleUtils.encodeMessage("csSSFailedToGetDocInfo", null, contentId));
        }

        // We have good information back about the item, now we can find out all about the item from the resultset info.
        ResultSet selected = m_binder.getResultSet("DOC_INFO");
        if (selected != null && selected.first() == true)
        {
            String actualRevisionId = ResultSetUtils.getValue(selected, REVISION_ID);
            // Plain string comparison: a client sending "101" while "105" is latest gets
            // ssErrorCode set to the newer-revision code and dID set to "105" before the
            // exception.
            if (!actualRevisionId.equals(revisionId))
            {
                // We don't have the latest revision so we can't proceed.
                m_binder.putLocal("ssErrorCode", "" + SS_ERR_NEWER_REVISION);
                m_binder.putLocal(REVISION_ID, actualRevisionId);
                String err = LocaleUtils.encodeMessage("csRevIsNotLatest", null, actualRevisionId);

                throw new ServiceException(err);
            }

            // See if the item is already checked out.
            boolean isAlreadyCheckedout = StringUtils.convertToBool(ResultSetUtils.getValue(selected, "dIsCheckedOut"), false);
            // A missing dIsCheckedOut value counts as not checked out.
            if (isAlreadyCheckedout == true)
            {
                // Yes file is currently checked out.
                String username = m_service.getUserData().m_name;
                String checkoutUser = ResultSetUtils.getValue(selected, "dCheckoutUser");
                // Exact name match is required; the same user may keep editing an item already
                // checked out to them without a second checkout.
                if (!username.equals(checkoutUser))
                {
                    // Someone else has this item checked out.
                    m_binder.putLocal("ssErrorCode", "" + SS_ERR_CHECKEDOUT_OTHER_USER);
                    String err = LocaleUtils.encodeMessage("csRevIsCheckedOut", null, checkoutUser);

                    throw new ServiceException(err);
                }
                else
                {
                    // Good news our selected file is Checked out to this user so we can edit it.
                    // Since we already have it checked out by the same user everything looks perfect.
                    isSuccess = true;
                }
            }
            else
            {
                // Checkout the file from Weblayout
                DataBinder chkoutBinder = new DataBinder();
                // Checkout runs in its own binder so its locals do not land in m_binder; it
                // targets the revision by dID.
                chkoutBinder.putLocal(REVISION_ID, revisionId);
                chkoutBinder.putLocal("IdcService", "CHECKOUT");
                chkoutBinder.putLocal("IsJava", "1");
                SSCommon.executeService(chkoutBinder, m_service.getWorkspace(),
                                        m_service.getUserData());
                // Success is read from the checkout binder's dIsCheckedOut; a missing value counts
                // as failure, so the caller writes nothing.
                boolean success2 = StringUtils.convertToBool(chkoutBinder.getLocal("dIsCheckedOut"), false);

                isSuccess = success2;
            }
        }
        else
        {
            throw new ServiceException(-1, LocaleUtils.encodeMessage("csSSFailedToGetDocInfo", null, contentId));
        }

        return isSuccess;
    }

    /**
     * Checkin the given data file based on the actual contentId, The data file is located at the given path.
     *
     * @param contentId content id of the data file
     * @param tempDataFilePath the path to the data file on disk
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void checkInDataFile(String contentId, String tempDataFilePath)
        throws ServiceException, DataException
    {
        // Grab the workspace and a copy of the calling data binder - we don't want it polluted.
        Workspace ws = m_service.getWorkspace();
        // Starts from a shallow copy with empty locals and no result sets, so the check-in service
        // sees only the metadata set below and none of the request's own fields.
        DataBinder binder = m_binder.createShallowCopy();
        binder.setLocalData(new Properties());
        binder.clearResultSets();

        // Get all fields from Weblayout workspace and merge them in to keep original metadata.
        ResultSet rs = SSCommon.getLatestDocInfo(ws, contentId);
        // Metadata assigned by the request in ASSIGN_DOC_INFO takes priority over the item's
        // current metadata; only one of the two branches below runs.
        ResultSet assignedInfo = m_binder.getResultSet("ASSIGN_DOC_INFO");
        if (assignedInfo != null)
        {
            SSCommon.mapResultSet(assignedInfo, binder, false);
            binder.putLocal(CONTENT_ID, contentId);

            // Make sure we have some kind of primary file just in case.
            String primaryFile = binder.getLocal("primaryFile");
            // Without a primaryFile the name becomes the content id plus the temp file's
            // extension, for example id MYDOC with ".../42.xml" gives "MYDOC.xml", then
            // dOriginalName replaces it when the latest doc info has one.
            if (primaryFile == null)
            {
                primaryFile = contentId + "." + FileUtils.getExtension(tempDataFilePath);
                binder.putLocal("primaryFile", primaryFile);

                // Try one more practical attempt to set the primaryFile
                if (rs != null && !rs.isEmpty() && rs.isRowPresent())
                {
                    String docOriginalName = ResultSetUtils.getValue(rs, "dOriginalName");
                    if (docOriginalName != null && docOriginalName.length() != 0)
                    {
                        binder.putLocal("primaryFile", docOriginalName);
                    }
                }
            }
        }
        else
        {
            // Without assigned info we need the current doc info to proceed.
            if (rs != null && !rs.isEmpty() && rs.isRowPresent())
            {
                // Add all the info from the original file
                SSCommon.mapResultSet(rs, binder, true);

                // Set the author
                UserData userData = m_service.getUserData();
                // The author is set to the current user; the author value copied from the old
                // revision is kept when there is no user name.
                if (userData != null && userData.m_name != null && userData.m_name.length() != 0)
                {
                    binder.putLocal("dDocAuthor", userData.m_name);
                }

                // We need to fix the indate so we don't have curring versions.
                Date docInDate = ResultSetUtils.getDateValue(rs, "dInDate");
                // getDateXDaysAgo(0) gives the current time, used as the lower bound for the new
                // in date.
                Date now = DateUtils.getDateXDaysAgo(0);
                if (docInDate != null)
                {
                    // Add 1 second the in date
                    long indate = docInDate.getTime() + 1000;
                    // The new in date is the old in date plus one second if that is not before
                    // now, otherwise now; old 10:00:00 with now 09:59:59 gives 10:00:01, and with
                    // now 11:00 gives 11:00. Either way it is later than the old in date.
                    if (indate >= now.getTime())
                    {
                        // Then make the indate now
                        docInDate = new Date(indate);
                    }
                    else
                    {
                        docInDate = now;
                    }
                }
                else
                {
                    docInDate = now;
                }
                // Dates go into the binder in ODBC text form, as the check-in service reads
                // metadata dates from locals.
                binder.putLocal("dInDate", LocaleUtils.formatODBC(docInDate));

                // Now do the out date if set.
                String docOutDate = ResultSetUtils.getValue(rs, "dOutDate");
                // A blank out date string means no out date, and the copied value is left as it
                // is.
                if (docOutDate != null && docOutDate.trim().length() != 0)
                {
                    Date outDate = ResultSetUtils.getDateValue(rs, "dOutDate");

                    // If the out date < indate then set the outdate to indate + 1 second.
                    if (outDate != null)
                    {
                        long indateMS = docInDate.getTime();
                        // An out date not after the new in date is moved to the in date plus
                        // SSInDateOutDateInterval milliseconds (default 1000); in date 10:00:01
                        // with out date 09:00 gives 10:00:02.
                        if (indateMS >= outDate.getTime())
                        {
                            int val = SharedObjects.getEnvironmentInt("SSInDateOutDateInterval", 1000);
                            outDate = new Date(indateMS + val);
                        }
                        String outDateODBC = LocaleUtils.formatODBC(outDate);
                        binder.putLocal("dOutDate", outDateODBC);
                    }
                }

                // Make sure we have some kind of primary file just in case.
                String primaryFile = binder.getLocal("primaryFile");
                // Here a blank primaryFile also counts as missing, unlike the assigned-info
                // branch; dOriginalName is preferred, then the content id plus the temp file's
                // extension.
                if (primaryFile == null || primaryFile.trim().length() == 0)
                {
                    String docOriginalName = ResultSetUtils.getValue(rs, "dOriginalName");
                    if (docOriginalName != null && docOriginalName.length() != 0)
                    {
                        // Last ditch effort to get to a valid primaryFile
                        binder.putLocal("primaryFile", docOriginalName);
                    }
                    else
                    {
                        primaryFile = contentId + "." + FileUtils.getExtension(tempDataFilePath);
                        binder.putLocal("primaryFile", primaryFile);
                    }
                }
            }
            else
            {
                // Reached when neither assigned info nor current doc info exists, so there is no
                // metadata to check in with.
                String errMsg = LocaleUtils.encodeMessage("csSSAutoCheckinUnableToObtainDocInfo", null, contentId);
                throw new ServiceException(errMsg);
            }
        }

        // Set the service name and file to be checked in.
        binder.putLocal("IdcService", "CHECKIN_UNIVERSAL");
        // The primaryFile:path local tells the check-in where the file is on disk, while
        // primaryFile keeps the name the item is stored under.
        binder.putLocal("primaryFile:path", tempDataFilePath);

        // Run the checkin service.
        SSCommon.executeService(binder, ws, m_service.getUserData(), m_service.getCachedObject("UserLocale"), true);

        // Copy the main values from the checkin service.
        copyBinderValues(binder, m_binder, new String[] {CONTENT_ID, REVISION_ID, "dRevLabel", "StatusCode", "StatusMessage"});
    }

    /**
     * Extract key information from the web session and assign values to the data binder.
     */
    private void getCookieValues()
    {
        // When session info is in the url segment the contributor mode is always on.
        if (SSCommon.USE_URL_SEGMENT_SESSION_INFO)
        {
            // In URL-segment session mode contributor mode is always on, and cookies are not read
            // at all.
            m_binder.putLocal("SSContributor", "true");
            return;
        }

        // Get all the values we need to check.
        String cookieStr = m_binder.getEnvironmentValue("HTTP_COOKIE");
        // Cookies come from the HTTP_COOKIE environment value; with none, neither SSContributor
        // nor previewId is set.
        if (cookieStr != null)
        {
            // wcm.contributor.mode maps to the SSContributor local and previewId to the previewId
            // local.
            String ssContriburVal = DataSerializeUtils.parseCookie(cookieStr, "wcm.contributor.mode");
            String previewId = DataSerializeUtils.parseCookie(cookieStr, "previewId");
            // Empty cookie values are ignored, so any existing SSContributor local stays as it
            // was.
            if (ssContriburVal != null && ssContriburVal.length() > 0)
            {
                // Yes the cookie is enabled.
                m_binder.putLocal("SSContributor", ssContriburVal);
                if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "Cookie: SSContributor=" + ssContriburVal); }
            }

            if (previewId != null && previewId.length() > 0)
            {
                // Whoa there is a preview id.
                m_binder.putLocal("previewId", previewId);
                if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "Cookie: previewId=" + previewId); }
            }
        }
        else
        {
            if (SystemUtils.m_verbose) { SystemUtils.trace("jalvivex", "Cookie: <no cookie values>"); }
        }
    }

    /**
     * Load the RegionDefinition information for the specified contentID or alias from either a data file or a
     * single doc region definition information and return the regionDefinition - this is a thin wrapper around
     * the SSDefinitionSerializer.loadRegionDefinition() call.
     *
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void ssLoadRegionDefinition()
        throws ServiceException, DataException
    {
        // Only ServiceException is caught and rethrown after dumping; a DataException passes
        // through without being dumped.
        try
        {
            // Get the parameters we need from our input service data binder.
            String defReference = SSCommon.getRequiredLocal(m_binder, "regionDefinition");

            // Extract the cached key and evaluate flag if specified.
            String cachedObjKey = null;
            boolean evaluateDef = false;

            // See if we have the first (and only required) param: CachedObjectKey
            int numParams = m_currentAction.getNumParams();
            // Action parameter 0 is the cache key; without it the definition is loaded but not
            // stored anywhere, so later actions cannot find it.
            if (numParams >= 1)
            {
                cachedObjKey = m_currentAction.getParamAt(0);
            }

            // See if we have the 2nd (and only optional) param: EvaluateFlag
            if (numParams >= 2)
            {
                // Action parameter 1 sets the evaluate flag; it defaults to false when the
                // parameter is absent or not a true value.
                evaluateDef = StringUtils.convertToBool(m_currentAction.getParamAt(1), false);
            }

            // Now load the region definition.
            SSDefinitionSerializer defSerializer = new SSDefinitionSerializer(m_service);
            defSerializer.m_bEvaluateDefinition = evaluateDef;
            // External element resolution is always on here, so elements defined outside the
            // region definition are included.
            defSerializer.m_bResolveExternalElements = true;
            SSRegionDefinition regionDef = defSerializer.loadRegionDefinition(defReference, true);

            // Store the region definition as a cached service object if specified.
            if (regionDef != null && cachedObjKey != null)
            {
                // Later actions such as ssGetContributorConfig and addEditorUrlsToRegionDefinition
                // read the definition back with this same key.
                m_service.setCachedObject(cachedObjKey, regionDef);
            }
        }
        catch (ServiceException se)
        {
            SystemUtils.dumpException(null, se);
            throw se;
        }
    }

    /**
     * Load the RegionDefinition information for the specified content name.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssLoadLegacyRegionDefinition()
        throws ServiceException
    {
        try
        {
            // Get the parameters we need from our input service data binder.
            String cacheKey = null;
            // The cache key is optional here too; the content name always comes from the
            // regionDefinition local.
            int numParams = m_currentAction.getNumParams();
            if (numParams >= 1)
            {
                cacheKey = m_currentAction.getParamAt(0);
            }
            String contentName = SSCommon.getRequiredLocal(m_binder, "regionDefinition");

            // Now load the region definition.
            SSDefinitionSerializer defSerializer = new SSDefinitionSerializer(m_service);
            SSRegionDefinition regionDef = defSerializer.loadLegacyRegionDefinition(contentName);

            // Store the region definition as a cached service object if specified.
            if (regionDef != null && cacheKey != null)
            {
                m_service.setCachedObject(cacheKey, regionDef);
            }
        }
        catch (Exception ex)
        {
            // Unlike ssLoadRegionDefinition, every exception type is dumped and wrapped as a
            // ServiceException.
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }
    }

    /**
     * Go through the cached region definition given and update each element definition with
     * its editor url.  The editor url is computed based on the item type definition node.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void addEditorUrlsToRegionDefinition()
        throws ServiceException
    {
        try
        {
            // Only the top-level elements and their direct sub-elements get editor URLs; deeper
            // levels are not visited.
            String cachedObjKey = null;
            int numParams = m_currentAction.getNumParams();
            if (numParams >= 1)
            {
                cachedObjKey = m_currentAction.getParamAt(0);
            }
            if (cachedObjKey != null)
            {
                // A missing key or a missing cached definition makes the action do nothing.
                SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(cachedObjKey);
                if (regionDef != null)
                {
                    Vector elements = regionDef.getSubElements();
                    for (int c = 0; elements != null && c < elements.size(); c++)
                    {
                        SSElementDefinition element = (SSElementDefinition)elements.elementAt(c);
                        addEditorUrlToElementDefinition(element);
                        Vector subElements = element.getSubElements();
                        if (subElements != null)
                        {
                            for (int s = 0; s < subElements.size(); s++)
                            {
                                SSElementDefinition subElement = (SSElementDefinition)subElements.elementAt(s);
                                addEditorUrlToElementDefinition(subElement);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }
    }

    /**
     * Add the editor url to the specified element if it does not exist.
     *
     * @param element the element to check for editor url attribute or to add it to if it does not exist
     */
    protected void addEditorUrlToElementDefinition(SSElementDefinition element)
    {
        // An element that already has an elementUrl keeps it; the mapping include runs only for
        // elements without one.
        String elementUrl = element.getPropertyValue(SS_ELEMENT_URL);
        if (elementUrl == null || elementUrl.length() == 0)
        {
            // We need to compute it and set it into the element definition.
            Properties origBinder = (Properties)m_binder.getLocalData().clone();
            try
            {
                // Store the desired info into the data binder so the mapping service has what it needs.
                String type = element.getType();
                // When the element has no type, ss_element_type is not set; because locals are
                // restored after each element, no type from an earlier element remains either.
                if (type != null)
                {
                    m_binder.putLocal("ss_element_type", type);
                }

                // Execute the mapping service for all the node types.
                SSCommon.getResourceInclude("ss_set_url_for_element_type", m_service);


                // Grab the results - if it is not there the user does not have item type configurations setup.
                String editorUrl = m_binder.getLocal("ss_element_url");
                // The include is expected to leave the URL in the ss_element_url local; when it
                // does not, the element stays without an editor URL.
                if (editorUrl != null)
                {
                    element.setPropertyValue(SS_ELEMENT_URL, editorUrl);
                }
            }
            catch (Exception ignore)
            {
                // Failures are only dumped, so one element without a URL does not stop the others
                // from being processed.
                SystemUtils.dumpException(null, ignore);
            }
            finally
            {
                // Restore the data binder values.
                m_binder.setLocalData(origBinder);
            }
        }
    }

    /**
     * Load the PlaceholderDefinition information for the specified contentID or alias from either a
     * data file, nodeId path or single doc placeholder definition information and cache in service.
     * This is a thin wrapper around the SSPlaceholderDefinitionSerializer.loadDefinition() call.
     *
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void ssLoadPlaceholderDefinition()
        throws ServiceException, DataException
    {
        try
        {
            // Get the parameters we need from our input service data binder,
            // stop if nothing to do.
            String defReference = m_binder.getLocal("placeholderDefinition");
            String defReferenceXml = m_binder.getLocal("placeholderDefinitionXml");
            // With neither a reference nor inline XML the action returns without caching anything,
            // so consumers keyed on it find null.
            if ((defReference == null || defReference.length() == 0)
                 && (defReferenceXml == null || defReferenceXml.length() == 0))
            {
                return; // Nothing to do...
            }

            String cacheKey = null;
            boolean evaluateDef = false;

            // Compute cache key, first required param and evaluate flag, second optional.
            int numParams = m_currentAction.getNumParams();
            if (numParams >= 1)
            {
                cacheKey = m_currentAction.getParamAt(0);
            }
            if (numParams >= 2)
            {
                evaluateDef = StringUtils.convertToBool(m_currentAction.getParamAt(1), false);
            }

            // Load the placeholder definition.
            SSPlaceholderDefinitionSerializer defSerializer = new SSPlaceholderDefinitionSerializer(m_service);
            defSerializer.m_bEvaluateDefinition = evaluateDef;
            SSPlaceholderDefinition placeholderDef = null;
            // When both are given, the placeholderDefinition reference wins and the inline XML is
            // ignored.
            if (defReference != null && defReference.length() != 0)
            {
                placeholderDef = defSerializer.loadDefinition(defReference, true);
            }
            else if (defReferenceXml != null && defReferenceXml.length() != 0)
            {
                placeholderDef = defSerializer.loadDefinitionFromXml(defReferenceXml);
            }

            // Cache the placeholder definition as a service object.
            if (placeholderDef != null && cacheKey != null)
            {
                // Stored only when both a definition and a cache key exist.
                m_service.setCachedObject(cacheKey, placeholderDef);
            }
        }
        catch (ServiceException se)
        {
            SystemUtils.dumpException(null, se);
            throw se;
        }
    }

    /**
     * Get a cached object of a service object using the of the given index, null if not specified or not found.
     *
     * @param paramIndex the action parameter index containing the cached object key
     * @return the cached object, or null if object not specified or not found
     */
    protected Object getCachedServiceObject(int paramIndex)
        throws DataException
    {
        Object cachedObject = null;
        // An index at or beyond the parameter count, or an empty key, gives null instead of an
        // error.
        if (m_currentAction.getNumParams() > paramIndex)
        {
            String cacheKey = m_currentAction.getParamAt(paramIndex);
            if (cacheKey != null && cacheKey.length() != 0)
            {
                cachedObject = m_service.getCachedObject(cacheKey);
            }
        }
        return cachedObject;
    }

    /**
     * Get the merged region config by merging the placeholder definition flags with
     * the combined region definition passed in.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssGetMergedRegionConfig()
        throws ServiceException
    {
        try
        {
            // Get the placeholder definition using the first param.
            String placeholderCacheKey = m_currentAction.getParamAt(0);
            // Action parameter 0 names the cached placeholder definition; parameter 1 names the
            // cached region definition.
            SSPlaceholderDefinition placeholderDef = (SSPlaceholderDefinition)m_service.getCachedObject(placeholderCacheKey);
            if (placeholderDef != null)
            {
                // Get the placeholder definition attributes.
                JSONObject phDefFlags = placeholderDef.getDefinitionFlagsAsJson();

                // Get the current region definition from the second action param.
                String regionCacheKey = m_currentAction.getParamAt(1);
                // The placeholder flags are written into the cached region definition object
                // itself, so later actions using the same region key also see them.
                SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(regionCacheKey);
                if (regionDef != null)
                {
                    // Now we can merge the flags.
                    regionDef.setPropertyValue("flags", phDefFlags);

                    // Generate the JSON for the current regions AND Tag plus element attributes.
                    String regionDefJson = regionDef.getDefinitionAsJsonText(false);
                    // regionConfig is set only when both definitions are found; otherwise any
                    // earlier value is left untouched.
                    m_binder.putLocal("regionConfig", regionDefJson);
                }
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null,ex);
            throw new ServiceException(ex);
        }
    }

    /**
     * Generate the region config getting the region ready to be switch content enabled.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssGetLegacyRegionConfig()
        throws ServiceException
    {
        try
        {
            // Get the current region definition from the first action param.
            String regionCacheKey = m_currentAction.getParamAt(0);
            // Action parameter 0 is the region definition's cache key.
            SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(regionCacheKey);
            if (regionDef != null)
            {
                // Generate the JSON for the current regions AND Tag plus element attributes.
                String regionDefJson = regionDef.getDefinitionAsJsonText(false);
                // Uses the same JSON form as ssGetMergedRegionConfig, just without merging
                // placeholder flags.
                m_binder.putLocal("regionConfig", regionDefJson);
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null,ex);
            throw new ServiceException(ex);
        }
    }

    /**
     * Expand editor css e.g. load editor css file from Weblayout and add css text contents as a
     * property to the element definition.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void expandEditorCSSInRegionDefinition()
        throws ServiceException
    {
        try
        {
            // Like addEditorUrlsToRegionDefinition, only top-level elements and their direct
            // sub-elements are visited.
            String cachedObjKey = null;
            int numParams = m_currentAction.getNumParams();
            if (numParams >= 1)
            {
                cachedObjKey = m_currentAction.getParamAt(0);
            }

            if (cachedObjKey != null)
            {
                SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(cachedObjKey);
                if (regionDef != null)
                {
                    // Get the cookie values into the binder, needed to load using preview id request.
                    getCookieValues();

                    // Cookie values are read first so a previewId is in the binder when the
                    // stylesheet items are loaded below.
                    Vector elements = regionDef.getSubElements();
                    for (int c = 0; elements != null && c < elements.size(); c++)
                    {
                        SSElementDefinition element = (SSElementDefinition)elements.elementAt(c);
                        expandEditorCSSInElementDefinition(element);
                        Vector subElements = element.getSubElements();
                        for (int s = 0; subElements != null && s < subElements.size(); s++)
                        {
                            SSElementDefinition subElement = (SSElementDefinition)subElements.elementAt(s);
                            expandEditorCSSInElementDefinition(subElement);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }
    }

    /**
     * Expand editor css for the given element definition - editorcss url.
     *
     * @param element the element to expand editor css for
     */
    public void expandEditorCSSInElementDefinition(SSElementDefinition element)
        throws ServiceException, DataException
    {
        // Load the editor css reference document as a website object.
        String editorCssDocName = null;
        try
        {
            // The stylesheet is named by the docname part of the element's editorcss property;
            // elements without it are left alone.
            editorCssDocName = element.getComplexPropertyValue("editorcss", "docname");
            if (editorCssDocName != null && editorCssDocName.length() != 0)
            {
                DataBinder precachedOptions = new DataBinder();
                // A separate binder holding a copy of the locals lets computeUseLatestDocInfo read
                // the request context without changing m_binder.
                precachedOptions.setLocalData((Properties)m_binder.getLocalData().clone());
                boolean useLatest = SSCommon.computeUseLatestDocInfo(precachedOptions);
                // The flags ask for the object as a string and for it to be cached, so repeated
                // elements naming the same stylesheet can be served from the cache.
                String editorCssText = (String)SSWebsiteObjectCache.loadWebsiteObjectEx(m_service, editorCssDocName, useLatest, "Stylesheet", null, SSWebsiteObjectCache.WOC_FLAG_IS_STRING | SSWebsiteObjectCache.WOC_FLAG_CACHE_OBJECT);

                // If we suceeded in loading the css text set it as the css click text for the editor.
                if (editorCssText != null)
                {
                    // Store the css text into the eleemnt definition.
                    element.setComplexPropertyValue("editorcss", "text", editorCssText);
                }
            }
        }
        catch (Exception ex)
        {
            LocaleUtils.encodeMessage("csSSMissingEditorCSS", null, editorCssDocName);
            // A failed load is only logged as a warning; the element keeps no editorcss text and
            // processing of other elements continues.
            SystemUtils.warn(ex, "csSSMissingEditorCSS");
        }
    }

    /**
     * Expand css references, e.g. change them from temporary WeblayoutMgr urls to the actual Weblayout url.
     *
     * @param element the element to expand style sheet references for
     */
    public void expandStyleSheetReferencesInElementDefinition(SSElementDefinition element)
        throws ServiceException
    {
        try
        {
            // Each stylesheet name is replaced at the same index by its weblayout link, for
            // example ["site_css"] becomes a one-link array.
            JSONArray stylesheets = element.getArrayPropertyValue("stylesheets");
            if (stylesheets != null && stylesheets.length() > 0)
            {
                for (int c = 0; c < stylesheets.length(); c++)
                {
                    String ssName = stylesheets.getString(c);
                    String wlUrl = SSDataFileUtils.computeWeblayoutLink(m_service, ssName);
                    stylesheets.put(c, wlUrl);
                }

                // Set the computed stylesheet info into our target element definition.
                element.setPropertyValue("stylesheets", stylesheets);
            }

            // Recurses through sub-elements at every depth, unlike the editor URL and editor CSS
            // passes, which stop at two levels.
            Vector subElements = element.getSubElements();
            for (int c = 0; subElements != null && c < subElements.size(); c++)
            {
                SSElementDefinition subElement = (SSElementDefinition)subElements.elementAt(c);
                expandStyleSheetReferencesInElementDefinition(subElement);
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }
    }

    /**
     * Read the region data file reference in the given binder and update the cached definition with the data
     * file values e.g. element data - the data binder supplied should contain the current execution context.
     * Then load various attributes for the elements tag (renditions, stylesheets) and the various include
     * tags (property values) for the current region definition and stuff them into the SS_ELEMENT_CONFIGS
     * result set in the data binder.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssGetContributorConfig()
        throws ServiceException, DataException
    {
        // Records whether DOC_INFO was moved into the service cache, so the finally block only
        // touches it in that case.
        boolean clearDocInfo = false;

        try
        {
            // Get the regionDefinition from the service object cache.
            String cacheKey = null;
            // Action parameter 0 is the region definition's cache key; without it, or without a
            // cached definition, nothing is generated.
            int numParams = m_currentAction.getNumParams();
            if (numParams >= 1)
            {
                cacheKey = m_currentAction.getParamAt(0);
            }

            if (cacheKey != null)
            {
                SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(cacheKey);
                if (regionDef != null)
                {
                    // Get the cookie values into the binder, needed to load using preview id request.
                    getCookieValues();

                    // See if we have a data file name set into the binder locals.
                    SSIncludeXml xml = null;
                    // A data file is optional; without dDocName only the definition side of the
                    // config is generated, with no element data.
                    String dataFileName = m_binder.getLocal("dDocName");
                    String dataFileRev = null;
                    if (dataFileName != null && dataFileName.length() != 0)
                    {
                        // Configure and parse the data file.
                        xml = new SSIncludeXml();
                        xml.init(m_service, m_binder, dataFileName);

                        // See if we have the correct doc info already setup on serivce context binder.
                        if (m_binder.getResultSet("DOC_INFO") != null)
                        {
                            m_service.moveResultSetToCache("DOC_INFO");
                            m_service.restoreResultSetToBinder("DOC_INFO");
                            // Set only after the move succeeded, so the finally block calls
                            // restoreResultSetToBinder for DOC_INFO again even when config
                            // generation throws.
                            clearDocInfo = true;
                        }

                        // We need to set the dID so the preview id is computed correctly.
                        dataFileRev = m_binder.getFromSets("dID");
                    }

                    // Generate the region configuration.
                    generateRegionConfig(regionDef, xml);

                    // Now put back the dID
                    if (dataFileRev != null)
                    {
                        // The dID read before config generation is written back as a local
                        // afterwards.
                        m_binder.putLocal("dID", dataFileRev);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Every failure is dumped and wrapped; the finally block still runs the DOC_INFO step.
            SystemUtils.dumpException(null,ex);
            throw new ServiceException(ex);
        }
        finally
        {
            // Clear out the unwanted binder stuff if set.
            if (clearDocInfo)
            {
                m_service.restoreResultSetToBinder("DOC_INFO");
            }
        }
    }

    /**
     * This is the last action of all JSON related services and is responsible for
     * formatting the final output for the JSON responses. It stores the evaluated
     * include named by the first action param into 'jsonResponse' and, for JSON
     * requests that are not java calls, turns off the java delivery.
     *
     * @throws ServiceException a service request exception has occurred
     * @throws DataException a data exception has occurred
     */
    public void ssPrepareJsonDelivery()
        throws ServiceException, DataException
    {
        // Set the jsonReponse into m_localDatBinder.
        String successJSONHTML = SSCommon.getResourceInclude(m_currentAction.getParamAt(0), m_service);
        // Action parameter 0 names the resource include whose evaluated text becomes jsonResponse;
        // it is evaluated against the current binder state, so earlier actions decide its content.
        m_binder.putLocal("jsonResponse", successJSONHTML);

        // See if we still have the JSONRequest enable at the host level, if not simply default to java
        if (StringUtils.convertToBool(m_binder.getEnvironmentValue("JSON:IsJsonRequest"), false))
        {
            // Turn off the Service handler.
            m_binder.setEnvironmentValue("JSON:IsJsonRequest", "0");

            // Conditionally turn on the java service handler based on the whether the rq is a java call or got here from a web call
            if (!StringUtils.convertToBool(m_binder.getLocal("IsJava"), false))
            {
                // Forcefully set to not java and then deliver the content
                m_binder.m_isJava = false;
            }
        }
    }

    /**
     * Read the region data file reference in the given binder and update the cached definition with the data
     * file values e.g. element data - the data binder supplied should contain the current execution context.
     * Then load various attributes for the elements tag (renditions, stylesheets) and the various include
     * tags (property values) for the current region definition and stuff them into the SS_ELEMENT_CONFIGS
     * result set in the data binder.
     *
     * @param regionDef the region definition to process, must not be null
     * @param xml the IDC includes dom object, if null no element data is loaded
     * @throws ServiceException a service request exception has occurred
     */
    protected void generateRegionConfig(SSRegionDefinition regionDef, SSIncludeXml xml)
        throws ServiceException
    {
        // Create our ss element config result set and add it to the binder as necessary.
        String[] fieldsToCopy = new String[] {"ss_element_type", "ss_element_title", "ss_element_config", "ss_element_data", "ss_element_is_list"};
        // Column positions matter: setElementInfo writes by index, 0 type, 1 title, 2 config JSON,
        // 3 data or data result set name, 4 list flag.
        DataResultSet elementConfigRS = new DataResultSet(fieldsToCopy);
        // The result set is added to the binder before rows are filled; rows added afterwards
        // still show up because the binder holds this same object.
        m_binder.addResultSet("SS_ELEMENT_CONFIGS", elementConfigRS);

        // Compute and prepare the element data.
        DataBinder fakeBinder = new DataBinder();
        // Element data is first loaded into a scratch binder so plain values do not become
        // m_binder locals; only list result sets are copied into m_binder later by setElementInfo.
        loadRegionDefinitionIntoBinder(regionDef, fakeBinder);
        if (xml != null)
        {
            // Without a data file the scratch binder holds only template info: element names and
            // empty result sets for elements with sub-elements.
            loadElementDataFromDataFile(fakeBinder, xml);
        }
        
        // Expand the element definitions with computed data.
        Vector elements = regionDef.getSubElements();
        // Rows are made for top-level elements only; sub-elements travel inside each element's
        // config JSON.
        for (int c = 0; elements != null && c < elements.size(); c++)
        {
            SSElementDefinition element = (SSElementDefinition)elements.elementAt(c);            
            expandStyleSheetReferencesInElementDefinition(element);
            setElementInfo(elementConfigRS, element, fakeBinder);
        }
    }

    /**
     * Set the element info e.g. metadata for the specified element as a new row
     * in the resultset.
     *
     * @param elementConfigRS the resultset of elements info to add the new row to
     * @param element the element definition to extract information from
     * @param dataBinder optional for element data binder if we want to include, if null no data is included
     */
    public void setElementInfo(DataResultSet elementConfigRS, SSElementDefinition element, DataBinder dataBinder)
        throws ServiceException
    {
        // Set the element title and type (if the element is an element) info so user sees some more human readable values.
        Vector row = elementConfigRS.createEmptyRow();

        // The element name is also the key for its data in the data binder, both as a local and as
        // a result set name.
        String elementName = element.getName();

        // Set the type value if we have one.
        String type = element.getPropertyValue("type");
        if (type != null)
        {
            row.setElementAt(type, 0);
        }

        // Set the title for better debugging
        String title = element.getPropertyValue("label");
        // Title falls back from label to name to id; label "" with name "body" gives "body", and
        // with no usable value the title column stays empty.
        if (title == null || title.length() == 0)
        {
            title = elementName;
            if (title == null || title.length() == 0)
            {
                title = element.getPropertyValue("id"); // Ultimate backup
            }
        }
        if (title != null)
        {
            row.setElementAt(title, 1);
        }

        // Set the config JSON into the SSelementConfigs.ss_element_config column
        row.setElementAt(element.getDefinitionAsJsonText(true), 2);

        // Set the element data if any and we have what we need to go here.
        if (elementName != null && elementName.length() != 0 && dataBinder != null)
        {
            try
            {
                // Set the element data from the data file to preserve original format e.g. list element
                ResultSet elementData = dataBinder.getResultSet(elementName);
                if (elementData != null)
                {
                    // List data is copied into m_binder under the element's name; column 3 then
                    // holds that name as a reference and column 4 is "1".
                    m_binder.addResultSet(elementName, elementData);
                    row.setElementAt(elementName, 3);
                    row.setElementAt("1", 4);
                }
                else
                {
                    // A plain value goes straight into column 3 and column 4 keeps its empty
                    // default; a missing value leaves both empty.
                    String data = dataBinder.getLocal(elementName);
                    if (data != null)
                    {
                        row.setElementAt(data, 3);
                    }
                }
            }
            catch (Exception ignore)
            {
                // Data lookup failures are only dumped; the row is still added with type, title
                // and config.
                SystemUtils.dumpException(null, ignore);
            }
        }

        // Add this element data to the element store.
        elementConfigRS.addRow(row);
    }

    /**
     * Extract the element names and related data from the region definition XML document
     * and stuff into the data binder - does not load any actual data only template info.
     *
     * @param regdef the region definition to process
     * @param dataBinder the data binder to process the region definition informtion for and into
     */
    protected void loadRegionDefinitionIntoBinder(SSRegionDefinition regdef, DataBinder dataBinder)
        throws ServiceException
    {
        // Extract the actual element names defined in the region definition.
        Vector elementNames = new Vector();
        // Only template info is gathered: element names, plus an empty result set for each element
        // with sub-elements.
        Vector elements = regdef.getSubElements();
        for (int c = 0; elements != null && c < elements.size(); c++)
        {
            SSElementDefinition element = (SSElementDefinition)elements.elementAt(c);
            String elementName = element.getName();
            elementNames.add(elementName);
            // Iterate over child elements if we have any (TabStrip).
            Vector subElements = element.getSubElements();
            // An element with sub-elements, such as a tab strip, gets an empty result set with one
            // column per sub-element name; tabs a and b give columns a and b, which gives its list
            // data a shape.
            if (subElements != null)
            {
                Vector subElementNames = new Vector();
                for (int cc = 0; cc < subElements.size(); cc++)
                {
                    SSElementDefinition subElement = (SSElementDefinition)subElements.elementAt(cc);                    
                    subElementNames.add(subElement.getName());
                }
                String[] fields = StringUtils.convertToArray(subElementNames);
                DataResultSet subelRS = new DataResultSet(fields);
                dataBinder.addResultSet(elementName, subelRS);
            }
        }
        // Names are joined with commas and backslash escapes, for example "title,body", matching
        // how formatJSONResponse and getElementData parse this local.
        dataBinder.putLocal("elementNames", StringUtils.createString(elementNames, ',', '\\'));
    }

    /**
     * Load the data of the elements listed in the binder's elementNames value
     * from the data file into the given binder.
     * @param dataBinder the data binder to load the element data into
     * @param xml the data file to load the element data from
     */
    protected void loadElementDataFromDataFile(DataBinder dataBinder, SSIncludeXml xml)
    	throws ServiceException
    {
        if (xml != null)
        {
          try
          {
              // Relies on the elementNames local written by loadRegionDefinitionIntoBinder, so
              // that method must run on the same binder first.
              String allElements = dataBinder.getLocal("elementNames");
              xml.getElementData(dataBinder, allElements);
          }
          catch (Exception ex)
          {
              // A failed load is logged as an error and the config continues with template info
              // only.
              SystemUtils.error(ex, "!csSSGetElementDataFail");
          }
        }
    }

    /**
     * Get the switch content information and store it into binder.
     *
     * @throws ServiceException
     */
    public void ssGetSwitchContentConfig()
        throws ServiceException
    {
        try
        {
            String cacheKey = null;
            // Action parameter 0 is the region definition's cache key; a missing key or definition
            // means no action.
            if (m_currentAction.getNumParams() >= 1)
            {
                cacheKey = m_currentAction.getParamAt(0);
            }

            if (cacheKey != null)
            {
                SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(cacheKey);
                if (regionDef != null)
                {
                    generateSwitchContentConfig(regionDef, m_binder);
                }
            }
        }
        catch (Exception ex)
        {
            // Wrapped without a dump, unlike most other actions in this handler.
            throw new ServiceException(ex);
        }
    }

    /**
     * Generate the region config getting the region ready to be switch content enabled.
     *
     * @param regionDef the region definition to generate the config for
     * @param dataBinder the data binder to process the region definition informtion for and into
     * @throws ServiceException a service request exception has occurred
     */
    protected void generateSwitchContentConfig(SSRegionDefinition regionDef, DataBinder dataBinder)
        throws ServiceException
    {
        // Clear out any previous value first.
        dataBinder.removeLocal("ssRegionConfig");

        // Generate the JSON for the current regions AND Tag plus element attributes.
        String defJson = regionDef.getDefinitionAsJsonText(false);
        if (defJson != null)
        {
            dataBinder.putLocal("ssRegionConfig", defJson);
        }
    }

    /**
     * Extract the switchregioncontent element information from the cached region definition and
     * stuff all the properties into the binder as a result set.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssGetBinderSwitchContentConfig()
        throws ServiceException
    {
        try
        {
            String cacheKey = null;
            if (m_currentAction.getNumParams() >= 1)
            {
                cacheKey = m_currentAction.getParamAt(0);
            }

            if (cacheKey != null)
            {
                SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(cacheKey);
                if (regionDef != null)
                {
                    // The simple values of the switchregioncontent property become the one-row
                    // result set SSSwitchRegionContent that the two following actions read.
                    Properties properties = regionDef.getComplexPropertySimpleValues("switchregioncontent");
                    if (properties != null)
                    {
                        DataResultSet rs = ResultSetUtils.createResultSetFromProperties(properties);
                        m_binder.addResultSet("SSSwitchRegionContent", rs);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            throw new ServiceException(ex);
        }
    }

    /**
     * Determines and sets the correct websiteObjectType value based on the selected workflow for Universal Checkin.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssSetSwitchContentWebsiteObjectType()
        throws ServiceException
    {
        // Set either Data File or Native Document based on the selected workflow.
        String websiteObjectTypeName = SSCommon.getWebsiteObjectTypeName();
        // A website object type already in the request is kept; the switch content settings only
        // fill it in when it is missing.
        String existingObjType = m_binder.getLocal(websiteObjectTypeName);
        if (existingObjType == null)
        {
            ResultSet rs = m_binder.getResultSet("SSSwitchRegionContent");
            if (rs != null && !rs.isEmpty() && rs.first())
            {
                // createnewxml wins when both flags are true; when neither is true, no type is
                // set.
                boolean isCreateNewXML = StringUtils.convertToBool(ResultSetUtils.getValue(rs, "createnewxml"), false);
                boolean isCreateNewNative = StringUtils.convertToBool(ResultSetUtils.getValue(rs, "createnewnative"), false);
                if (isCreateNewXML)
                {
                    // Check in the new content as a data file.
                    m_binder.putLocal(websiteObjectTypeName, "Data File");
                }
                else if (isCreateNewNative)
                {
                    // Check in the new content as a 'Native Document'.
                    m_binder.putLocal(websiteObjectTypeName, "Native Document");
                }
                // Reset the iterator in case it is used again.
                rs.first();
            }
        }
    }

    /**
     * Sets up binder variables with defaults specified in the region definition that will be used for Universal Checkin.
     * @throws ServiceException a service request exception has occurred
     */
    public void ssSetSwitchContentDefaultMetadata()
        throws ServiceException
    {
        try
        {
            ResultSet rs = m_binder.getResultSet("SSSwitchRegionContent");
            if (rs != null && !rs.isEmpty() && rs.first())
            {
                // defaultmetadata is parsed in the same format as node URLs, and each resulting
                // key becomes a binder value for the check-in.
                String metaData = ResultSetUtils.getValue(rs, "defaultmetadata");
                if (metaData != null)
                {
                    metaData = metaData.trim();
                    Properties props = new Properties();
                    // Merging a binder with these properties as locals adds them to m_binder,
                    // where matching existing values may be overwritten by the defaults.
                    SSCommon.parseNodeUrl(metaData, props);
                    DataBinder dbTemp = new DataBinder();
                    dbTemp.setLocalData(props);
                    m_binder.merge(dbTemp);
                }
                // Reset the iterator in case it is used again.
                rs.first();
            }
        }
        catch (Exception ex)
        {
            // Parsing or merging failures are only dumped, so the check-in goes on without the
            // default metadata.
            SystemUtils.dumpException(null, ex);
        }
    }

    /**
     * Extract the elements which could be created and placed without being already existed inside a data file from
     * the cached element definition and stuff all element names into the binder as a result set (SS_ELEMENT_CONFIGS).
     *
     * @throws ServiceException
     */
    public void ssGetSchemaElements()
        throws ServiceException
    {
        try
        {
            String cacheKey = null;
            if (m_currentAction.getNumParams() >= 1)
            {
                cacheKey = m_currentAction.getParamAt(0);
            }

            if (cacheKey != null)
            {
                SSRegionDefinition regionDef = (SSRegionDefinition)m_service.getCachedObject(cacheKey);
                if (regionDef != null)
                {
                    // Add the sub elements of the given regionDef.
                    String resultSetName = "SS_ELEMENT_CONFIGS";
                    // Rows go into SS_ELEMENT_CONFIGS using the five-column layout of
                    // addDefinitionInfoToBinder, which differs from the generateRegionConfig
                    // layout with the same name.
                    addConfigResultSetToBinder(regionDef, resultSetName);
                }
            }
        }
        catch (Exception ex)
        {
            throw new ServiceException(ex);
        }
    }

    /**
     * Walk the given element definition for its child elements and add each
     * child element to the data binder.
     *
     * @param element the element to process sub elements from
     * @param resultSetName the name of the result set to add
     */
    protected void addConfigResultSetToBinder(SSElementDefinition element, String resultSetName)
    {
        // Add all of our sub elements
        Vector elements = element.getSubElements();
        // Each direct child becomes one row; children that have their own sub-elements recurse
        // into separate result sets.
        for (int i = 0; elements != null && i < elements.size(); i++)
        {
            SSElementDefinition subElement = (SSElementDefinition)elements.elementAt(i);
            addDefinitionInfoToBinder(subElement, resultSetName);
        }
    }

    /**
     * Add the given definition info to the data binder.
     *
     * @param definition the element definition to process
     * @param resultSetName the name of the result set to add
     */
    protected void addDefinitionInfoToBinder(SSElementDefinition definition, String resultSetName)
    {
        // Get the element config result set, create it now if necessary.
        DataResultSet elementConfigRS = (DataResultSet)m_binder.getResultSet(resultSetName);
        // Created on first use with five columns; the code below writes by position: 0 type, 1
        // title, 2 name, 3 list flag, 4 sub-element result set name.
        if (elementConfigRS == null)
        {
            String[] defaultFields = new String[] {"ss_element_type", "ss_element_title", "ss_element_name", "ss_element_is_list", "ss_sub_elements"};
            elementConfigRS = new DataResultSet(defaultFields);
            m_binder.addResultSet(resultSetName, elementConfigRS);
        }

        // Create new row for the element config info that we are adding.
        Vector row = elementConfigRS.createEmptyRow();

        // Set the element name if possible
        String elementName = definition.getName();
        if (elementName != null)
        {
            row.setElementAt(elementName, 2);
        }

        // Set the type if we have one.
        String type = definition.getPropertyValue("type");
        if (type != null)
        {
            row.setElementAt(type, 0);
        }

        // Set the title for the definition
        String title = definition.getPropertyValue("label");
        // Title falls back from label to name to id, as in setElementInfo.
        if (title == null || title.length() == 0)
        {
            title = elementName;
            if (title == null || title.length() == 0)
            {
                title = definition.getPropertyValue("id"); // Ultimate backup
            }
        }
        if (title != null)
        {
            row.setElementAt(title, 1);
        }

        // Set the is list property.
        if (definition.getSubElements() != null)
        {
            // Any element with a sub-element vector counts as a list, even when the vector is
            // empty.
            row.setElementAt("1", 3);

            // Create the remote result set id and recurse into the sub elements.
            String remoteId = elementName + new Random().nextLong();
            row.setElementAt(remoteId, 4);
            addConfigResultSetToBinder(definition, remoteId);
        }
        else
        {
            row.setElementAt("0", 3);
        }

        elementConfigRS.addRow(row);
    }

    /**
     * Extract the placeholder definition switch content info information 
     * from the cached region definition and stuff into the binder as a result set
     *
     * @throws ServiceException
     */
    public void ssGetPlaceholderSwitchContentConfig()
        throws ServiceException
    {
        try
        {
            String cacheKey = null;
            if (m_currentAction.getNumParams() >= 1)
            {
                cacheKey = m_currentAction.getParamAt(0);
            }

            if (cacheKey != null)
            {
                SSPlaceholderDefinition placeholderDef = (SSPlaceholderDefinition)m_service.getCachedObject(cacheKey);
                if (placeholderDef != null)
                {
                    // Add the mapped regions and corresponding region templates (not actually config values!), 
                    // sorted by region name.
                    List mappedRegions = placeholderDef.getMappedRegionDefinitions();
                    // One row per mapped region, holding the region name and its region template
                    // names joined with ':'.
                    String[] defaultFields = new String[] {"name", "regionTemplates"};
                    DataResultSet rsRegionDefinitions = new DataResultSet(defaultFields);
                    for (int i=0; i < mappedRegions.size(); i++)
                    {
                        Vector row = rsRegionDefinitions.createEmptyRow();
                        String regionName = (String)mappedRegions.get(i);
                        row.setElementAt(regionName, 0);
                        Vector regionTemplates = placeholderDef.getRegionTemplateMappings(regionName);
                        // Region templates for a region become a single text value, so the result
                        // set keeps one row per region.
                        String regionTemplatesString = SSCommon.formatCharSeparatedValues(regionTemplates, ':', true, true);
                        row.setElementAt(regionTemplatesString, 1);
                        rsRegionDefinitions.addRow(row);
                    }
                    SSCommon.sortResultSet(rsRegionDefinitions, new String[]{"name"}, true);
                    m_binder.addResultSet("regionDefinitions", rsRegionDefinitions);
                    
                    // Add the sub templates, sorted by template name.
                    List subTemplates = placeholderDef.getSubTemplates();
                    defaultFields = new String[] {"name"};
                    DataResultSet rsSubTemplates = new DataResultSet(defaultFields);
                    for (int i=0; i < subTemplates.size(); i++)
                    {
                        Vector row = rsSubTemplates.createEmptyRow();
                        Object subTemplate = subTemplates.get(i);
                        // Sub-template entries are stored as they are in the list, one per row in
                        // a single name column.
                        row.setElementAt(subTemplate, 0);
                        rsSubTemplates.addRow(row);
                    }
                    SSCommon.sortResultSet(rsSubTemplates, new String[]{"name"}, true);
                    m_binder.addResultSet("subTemplates", rsSubTemplates);                    
                }
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }
    }
    
    /**
     * Map the params expected by the Placeholder markup.
     * @throws ServiceException
     */
    public void ssMapPlaceholderMarkupParams()
        throws ServiceException
    {
        // Required base params.
        SSCommon.getRequiredLocal(m_binder, "siteId");
        // siteId and nodeId are only checked for presence here; their values are not mapped to
        // other names.
        SSCommon.getRequiredLocal(m_binder, "nodeId");
        String placeholderName = SSCommon.getRequiredLocal(m_binder, "placeholderName");
        m_binder.putLocal("SS_REGIONID", placeholderName);
        
        // Optional datafile.
        String valueStr = m_binder.getLocal("ssDocName");
        // A missing ssDocName maps to an empty SS_DATAFILE, so the markup always receives a value.
        valueStr = (valueStr != null)? valueStr : "";
        m_binder.putLocal("SS_DATAFILE", valueStr);
                
        // Optional placeholder definition(s).
        valueStr = m_binder.getLocal("placeholderDefinition");
        // Placeholder definition values are copied only when present, so a missing one leaves any
        // existing SS_ value in place.
        if (valueStr != null)
        {
            m_binder.putLocal("SS_PLACEHOLDER_DEFINITION", valueStr);
        }        
        valueStr = m_binder.getLocal("placeholderDefinitionXml");
        if (valueStr != null)
        {
            m_binder.putLocal("SS_PLACEHOLDER_DEFINITION_XML", valueStr);
        }
                
        // Optional region definition; fall back to metadata field.
        valueStr = m_binder.getLocal("regionDefinition");
        if (valueStr == null)
        {        
            // Without a regionDefinition local, the region definition is read from the data file's
            // metadata; if that also fails the value is empty.
            valueStr = SSWCMScriptExtensions.getRegionDefinitionFromDocMetadata(m_service, m_binder.getLocal("ssDocName"), true);            
        }
        valueStr = (valueStr != null)? valueStr : "";
        m_binder.putLocal("SS_REGION_DEFINITION", valueStr);
                
        // Optional actions; fall back to cached placeholder definition.
        valueStr = m_binder.getLocal("placeholderActions");
        if (valueStr == null)
        {
            try 
            {
                // Action parameter 0 is the cache key of the placeholder definition that supplies
                // default actions when none are given.
                String paramStr = m_currentAction.getParamAt(0);
                SSPlaceholderDefinition placeholderDef = (SSPlaceholderDefinition)m_service.getCachedObject(paramStr);
                if (placeholderDef != null)
                {
                    valueStr = placeholderDef.getActions();
                }
            }
            catch (Exception ex) 
            {
                SystemUtils.dumpException(null, ex);
            }
        }
        // Post-processing always runs, even when no actions were found, and an empty string is
        // stored when the result is null.
        valueStr = SSWCMScriptExtensions.postProcessPlaceholderActions(m_binder, valueStr, null);
        valueStr = (valueStr != null)? valueStr : "";
        m_binder.putLocal("SS_ACTIONS", valueStr);
    }
    
    /**
     * Get the property values with position and acquire information for component includes.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssGetDynamicInclude()
        throws ServiceException, DataException
    {
        // Needs four action parameters: result set name, position, order and include name; fewer
        // is an error.
        if (m_currentAction.getNumParams() >= 4)
        {
            String responseName = m_currentAction.getParamAt(0);
            String position = m_currentAction .getParamAt(1);
            String order = m_currentAction .getParamAt(2);
            String includeName = m_currentAction .getParamAt(3);
            String key = position + order;
            // The include is evaluated now, and its output text is what gets stored in the row.
            String content = SSCommon.getResourceInclude(includeName, m_service);
            String[] fields = new String[] {"position", "order", "value"};

            // The result set is reused across calls under the same name, so each call appends one
            // row.
            DataResultSet data = (DataResultSet)m_binder.getResultSet(responseName);
            if (data == null)
            {
                data = new DataResultSet(fields);
                m_binder.addResultSet(responseName, data);
            }

            // Get the field information for position, order and value and add the new row.
            FieldInfo[] infos = ResultSetUtils.createInfoList(data, fields, true);
            Vector row = data.createEmptyRow();
            row.setElementAt(position, infos[0].m_index);
            row.setElementAt(order, infos[1].m_index);
            row.setElementAt(content, infos[2].m_index);
            data.addRow(row);
        }
        else
        {
            String generalError = LocaleUtils.encodeMessage("csSSWrongActionParamCount", null);
            throw new ServiceException(generalError);
        }
    }

    /**
     * Set the 'ssIsSiteExternal' variable to indicate whether the current site
     * is 'external' or not and gets the link wizard config from the IT properties.
     */
    public void ssGetSiteLinkWizardConfig()
        throws ServiceException, DataException
    {
        // Get the site id.
        String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");

        // See if the current site is configured as external.
        String isExternalStr = getSiteProperty(siteId, "external", false);
        // An unset or non-true external property gives "0".
        boolean isExternal = StringUtils.convertToBool(isExternalStr, false);
        m_binder.putLocal("ssIsSiteExternal", (isExternal) ? "1" : "0");

        // Now the link formats are the last thing we need to fetch.
        m_binder.removeLocal("linkFormats");
        // linkFormats is removed before the include runs, so any value present afterwards comes
        // from this evaluation and not from an earlier one.
        SSCommon.getResourceInclude("ss_get_link_wizard_config", m_service);

        // See if anybody else wants in on the fun.
        PluginFilters.filter("SSGetSiteLinkWizardConfig", m_service.getWorkspace(), m_binder, m_service);
    }

    /**
     * Get the node url mappings from the site hiearchy for the specified node
     * and places into the binder local and result set values.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssGetNodeUrlMappings()
        throws ServiceException, DataException
    {
        // Exit quietly if the ids are optional and not both given.
        String siteId = m_binder.getLocal("siteId");
        String nodeId = m_binder.getLocal("nodeId");
        // A true action parameter 0 makes both ids optional: if either is missing or empty the
        // action returns with no output; without that parameter missing ids go on to the lookup.
        if (m_currentAction.getNumParams() >= 1)
        {
            boolean idsOptional = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
            if (idsOptional && (siteId == null || siteId.length() == 0 || nodeId == null || nodeId.length() == 0))
            {
                return;
            }
        }

        // Load the site hierarchy info for specified node.
        SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(false);
        // The site info reserved above is always released in the finally block, even when node
        // lookup or the security check throws.
        try
        {
            // Verify we have the needed authorization.
            Node node = getNode(siteInfo, nodeId);
            verifyNodeSecurity(node, 1);

            // First get all the simple properties that are defined in the node, defaulting to a value from the site if need be.
            Properties attrValues = getNodeAttributesAsProperties(node);

            // Get an update on all the primary and secondary urls mappings.
            String[] urlAttributes = new String[] {"primaryUrl", "primaryTemplateUrl", "primaryPlaceholderDefinitionUrl",
                "secondaryUrl", "secondaryTemplateUrl", "secondaryPlaceholderDefinitionUrl"};
            String[] fields = new String[] {"name"};
            DataResultSet taxonomy = new DataResultSet(fields);
            // NodeUrls always lists all six attribute names, including ones the node does not
            // define.
            m_binder.addResultSet("NodeUrls", taxonomy);
            for (int c = 0; c < urlAttributes.length; c++)
            {
                // Get the corresponding url mapping attribute name and value
                String urlAttrName = urlAttributes[c];

                // Add the url attribute row.
                Vector row = taxonomy.createEmptyRow();
                row.setElementAt(urlAttrName, 0);
                taxonomy.addRow(row);

                // Parse the individual url attribute value as required.
                String urlAttrValue = (String)attrValues.get(urlAttrName);
                // A per-attribute result set named after the attribute is added only when the node
                // has that attribute and its parsed value converts to a result set.
                if (urlAttrValue != null)
                {
                    // Parse and get the primary whv url.
                    Properties props = new Properties();
                    SSCommon.parseNodeUrl(urlAttrValue, props);

                    // Convert the properties into a simple result set and stuff into binder.
                    DataResultSet urlRS = SSCommon.convertPropertiesToResultSet(props);
                    if (urlRS != null)
                    {
                        m_binder.addResultSet(urlAttrName, urlRS);
                    }
                }
            }
        }
        finally
        {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * Evaluate a placeholder in response to the placeholderName template tag.
     *
     * @throws ServiceException
     */
    public void wcmPlaceholder()
        throws ServiceException, DataException
    {
        // Turn on link evaluation for the service if requested.
        if (DataUtils.getLocalBoolean(m_binder, "SSDoLinkEvaluation", false))
        {
            // Link evaluation is switched on through a service cached object, so it applies for
            // the rest of this service call.
            m_service.setCachedObject("SSDoLinkEvaluation", SSCommon.TRUE_VALUE);
        }

        // Get the placeholder content.
        Properties origBinder = (Properties)m_binder.getLocalData().clone();
        // These three values set during placeholder evaluation are kept, while all other locals
        // are rolled back after evaluation.
        String[] placeholderVariables = new String[] {"SS_DATAFILE", "SS_ACTIONS", "SS_REGIONID"};
        String[] savedValues = new String[placeholderVariables.length];
        String placeholderOutput = null;
        try
        {
            // Tell the automation client this is or was not a contributor enabled page.
            m_binder.putLocal("SSHideContributorUI", "1");

            // Compute the placeholder content.
            placeholderOutput = SSWCMScriptExtensions.getPlaceholderContent(m_service, m_binder, m_service, "PlaceholderName", m_binder.getLocalData());

            // Save the placeholder variables computed while evaluating the placeholder.
            for (int i=0; i < placeholderVariables.length; i++)
            {
                // Captured inside the try block so they are read before the locals are reset in
                // the finally block.
                savedValues[i] = m_binder.getLocal(placeholderVariables[i]);
            }
        }
        finally
        {
            // Locals go back to the snapshot, then only the non-null saved values are put back; a
            // value that evaluation did not set keeps whatever the snapshot held.
            m_binder.setLocalData(origBinder);
            // Restore placeholder variables.
            for (int i=0; i < placeholderVariables.length; i++)
            {
                if (savedValues[i] != null)
                {
                    m_binder.putLocal(placeholderVariables[i], savedValues[i]);
                }
            }
        }

        // Store the placeholder content.
        if (placeholderOutput != null)
        {
            // Stored under the name from SSPlaceholderContentVariable, "placeholderContent" by
            // default, and only when evaluation produced output.
            m_binder.putLocal(m_placeholderResponseVariable, placeholderOutput);
        }
    }

    /**
     * Compute the action of a placeholder if needed.
     *
     * @throws ServiceException
     */
    public void wcmPlaceholderComputeActions()
        throws ServiceException, DataException
    {
        // Only compute if we are viewing in contributor mode.
        boolean isContrib = DataUtils.getLocalBoolean(m_binder, "SSContributor", false);
        // Outside contributor mode nothing is computed and SSHideContributorUI is left as it is.
        if (isContrib == true)
        {
            // Since they are both set on the binder just reset this one
            m_binder.removeLocal("SSHideContributorUI");
            SSCommon.getResourceInclude("ss_compute_region_defs", m_service);
        }
    }

    /**
     * Evaluate the DefinitionContentIds for the specified definition, e.g. compute
     * the list of files which participate in the definition.
     *
     * @throws ServiceException
     */
    public void wcmComputeDefinitionContentIds()
        throws ServiceException, DataException
    {
        try
        {
            // Required content id for the item that we are processing.
            String contentId = SSCommon.getRequiredLocal(m_binder, CONTENT_ID);

            // Determine the type of the definition we are processing.
            boolean getLatest = true; // We want the original definition file for all doc info computations.
            // The definition type comes from the website object type metadata of the latest
            // revision.
            String contentType = SSCommon.getDocInfoValue(m_service, contentId, SSCommon.getWebsiteObjectTypeName(), getLatest);

            // Optionally process the definition e.g. loading formatted definition.
            boolean bEvaluate = false;
            // Action parameter 0 sets the evaluate flag used by every definition load below.
            if (m_currentAction.getNumParams() >= 1)
            {
                bEvaluate = StringUtils.convertToBool(m_currentAction.getParamAt(0), false);
            }
            List contentIds = new Vector();

            // Place contentId first in list, important for preload file ordering and costs us nothing.

            // See what kind we have, there are different processing steps for each type.
            if (contentType != null && contentType.equalsIgnoreCase("Placeholder Definition"))
            {
                // Handle a placeholder definition, e.g. process the placeholder associations and hand it back to the top for all related.
                SSPlaceholderDefinitionSerializer defSerializer = new SSPlaceholderDefinitionSerializer(m_service);
                defSerializer.m_bEvaluateDefinition = bEvaluate;
                SSPlaceholderDefinition placeholderDef = defSerializer.loadDefinition(contentId, getLatest);
                // The item itself is added before its dependencies, so it comes first in the list.
                contentIds.add(contentId); // avoid cyclical refs.
                collectPlaceholderDefinitionContentIds(placeholderDef, contentIds, bEvaluate, getLatest);
            }
            else if (contentType != null && contentType.equalsIgnoreCase("Region Definition"))
            {
                // Handle a region definition, eitherr the flattened or inheriting variety. Then walk through
                // the element definitions and handle any element definition associations.
                SSDefinitionSerializer defSerializer = new SSDefinitionSerializer(m_service);
                defSerializer.m_bEvaluateDefinition = bEvaluate;
                defSerializer.m_bResolveExternalElements = true;
                SSRegionDefinition regionDef = defSerializer.loadRegionDefinition(contentId, getLatest);
                contentIds.add(contentId); // avoid cyclical refs.
                // Region definitions also pull in, by database query, the region templates that
                // name them.
                collectDefinitionContentIds(regionDef, contentIds, 0); // Start at recursion level 0.

                // Bring along the region templates associated with the region definition.
                collectAssociatedRegionTemplates(contentId, contentIds);
            }
            else if (contentType != null && contentType.equalsIgnoreCase("Element Definition"))
            {
                // Handle an element definition, e.g. process the element definition associates (recursively).
                SSDefinitionSerializer defSerializer = new SSDefinitionSerializer(m_service);
                defSerializer.m_bEvaluateDefinition = bEvaluate;
                defSerializer.m_bResolveExternalElements = true;

                SSElementDefinition elementDef = defSerializer.loadElementDefinition(contentId, getLatest);
                contentIds.add(contentId); // avoid cyclical refs.
                collectDefinitionContentIds(elementDef, contentIds, 0); // Start at recursion level 0.
            }
            else
            {
                // Not a known definition type.
                String errMessage = LocaleUtils.encodeMessage("csSSUnknownDefinitionType", null, contentId, contentType);
                // Any other type, including a missing one, is an error naming the content id and
                // the type found.
                throw new ServiceException(errMessage);
            }

            // Remove duplicates and store the final file list into the binder.
            String sortedArray = StringUtils.createString(SSCommon.removeDuplicteStrings(contentIds, true), ',', '^');
            // Duplicates are removed and the list is joined with commas and '^' as the escape
            // character.
            m_binder.putLocal("ssContentIds", sortedArray);
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
            // ServiceExceptions are rethrown as they are so their messages stay intact; other
            // exceptions are wrapped.
            if (ex instanceof ServiceException)
            {
                throw (ServiceException)ex;
            }
            else
            {
                throw new ServiceException(ex);
            }
        }

        // See if anybody else wants to do more
        PluginFilters.filter("SSComputeDefinitionContentIds", m_service.getWorkspace(), m_binder, m_service);
    }

    /**
     * Insert and all child element definition contentIds into the given Vector.
     *
     * @param placeholderDef the placeholder definition to extract content ids from
     * @param contentIds the collection of content ids to add to
     * @throws ServiceException
     */
    protected void collectPlaceholderDefinitionContentIds(SSPlaceholderDefinition placeholderDef, List<String> contentIds, boolean bEvaluate, boolean getLatest)
        throws ServiceException
    {
        // Add all template search paths that we refer to provide a complete picture of where components that we participate in may exist.
        List searchPaths = placeholderDef.getSubTemplates();
        // Sub-templates are added first, then each mapped region with its templates and its own
        // definition's content ids.
        if (searchPaths != null && searchPaths.size() != 0)
        {
            contentIds.addAll(searchPaths);
        }

        // Add all regions and the corresponding region templates. Process all region definitions
        // using definition contentIds collector.
        List regionNames = placeholderDef.getMappedRegionDefinitions();
        if (regionNames != null && regionNames.size() != 0)
        {
            // Collect each region used by the placeholder.
            Iterator it = regionNames.iterator();
            while (it != null && it.hasNext())
            {
                String regionName = (String)it.next();
                contentIds.add(regionName);

                // Add all related region templates for the mapped region.
                Vector regionTemplates = placeholderDef.getRegionTemplateMappings(regionName);
                if (regionTemplates != null && regionTemplates.size() != 0)
                {
                    contentIds.addAll(regionTemplates);
                }

                // Load the region definition and collect all of its content ids.
                SSDefinitionSerializer defSerializer = new SSDefinitionSerializer(m_service);
                defSerializer.m_bEvaluateDefinition = bEvaluate;
                defSerializer.m_bResolveExternalElements = true;
                // Each mapped region's definition is loaded with the same evaluate and latest
                // flags and walked from level 0; associated region templates from the database
                // query are not added on this path.
                SSRegionDefinition regionDef = defSerializer.loadRegionDefinition(regionName, getLatest);
                collectDefinitionContentIds(regionDef, contentIds, 0); // Pass 0 for default start recurse level.
            }
        }
    }

    /**
     * Insert and all child element definition contentIds into the given Vector.
     *
     * @param definition the element definition to extract content ids from
     * @param contentIds the collection of content ids to add to
     * @param recurseLevel the recursion counter to break infinite loops
     * @throws ServiceException
     */
    protected void collectDefinitionContentIds(SSElementDefinition definition, List<String> contentIds, int recurseLevel)
        throws ServiceException
    {
        // Throw exception when threshold is exceeded.
        if (recurseLevel > 100)
        {
            // Levels 0 through 100 are processed; the first call at level 101 throws, which stops
            // runaway nesting.
            String errMessage = LocaleUtils.encodeMessage("csSSMaxDefinitionRecursionExceeded", null);
            throw new ServiceException(errMessage);
        }

        // Add the content id of the definition
        String contentId = definition.getDocName();
        // Definitions without a doc name add nothing but their children are still walked.
        if (contentId != null && contentId.length() != 0)
        {
            contentIds.add(contentId);
        }

        // Process all child element (if any), loading and collecting all of its child elements.
        Vector children = definition.getSubElements();
        for (int i = 0; children != null && i < children.size(); i++)
        {
            SSElementDefinition child = (SSElementDefinition)children.elementAt(i);
            collectDefinitionContentIds(child, contentIds, recurseLevel + 1);
        }

        // Add all configued referenced content ids.
        Vector refContentIds = definition.getReferencedContentIds();
        for (int i = 0; refContentIds != null && i < refContentIds.size(); i++)
        {
            String rid = (String)refContentIds.elementAt(i);
            if (rid != null)
            {
                rid = rid.trim();
                if (rid.length() != 0)
                {
                    // A reference starting with "groups/", in any case, is turned into a content
                    // id from its weblayout path.
                    if (rid.toLowerCase().indexOf("groups/") == 0)
                    {
                        rid = SSIncludeXml.docNameFromWeblayoutPath(rid);
                    }
                    // Any value still holding a '/' is dropped, so "site_css" is kept, a converted
                    // "groups/..." path is kept if conversion gives a plain name, and a URL is
                    // left out.
                    if (rid != null && rid.length() != 0 && rid.indexOf('/') == -1)
                    {
                        contentIds.add(rid);
                    }
                }
            }
        }
    }

    /**
     * Insert the content ids of the latest region templates of the given region definition into the given list.
     *
     * @param docName the Site Studio definition name
     * @param contentIds the collection of content ids to add to
     * @throws ServiceException
     */
    protected void collectAssociatedRegionTemplates(String docName, List<String> contentIds)
        throws ServiceException
    {
        // Return immediatley if they don't want to preload the dependant templates.
        boolean doThis = SharedObjects.getEnvValueAsBoolean("SSIncludeRegionTemplatesInDefinitionBundles", true);
        // Enabled unless SSIncludeRegionTemplatesInDefinitionBundles is set false.
        if (doThis)
        {
            // Build SQL query and construct result set of the latest templates for the specified region.
            String CRLF = "\n";
            String query = "";
            // Selects content ids of latest revisions (dRevRank 0) whose region definition field
            // equals docName and whose website object type is Region Template, excluding deleted
            // and expired items.
            query += "SELECT dDocName" + CRLF;
            query += "FROM Revisions, DocMeta" + CRLF;
            query += "WHERE Revisions.dID = DocMeta.dID" + CRLF;
            query += "AND " + SSCommon.getRegionDefinitionName() + " = '" + StringUtils.createQuotableString(docName) + "'" + CRLF;
            query += "AND " + SSCommon.getWebsiteObjectTypeName() + " = '" + StringUtils.createQuotableString("Region Template") + "'" + CRLF;
            query += "AND dRevRank = 0" + CRLF; // Must be latest

            // Make sure we don't include deleted or expired files.
            query += "AND Revisions.dStatus<>'DELETED'" + CRLF;
            query += "AND Revisions.dStatus<>'EXPIRED'" + CRLF;

            // Do the DB query
            try
            {
                // An empty result adds nothing.
                ResultSet rsTemplates = m_service.getWorkspace().createResultSetSQL(query);
                if (rsTemplates != null && !rsTemplates.isEmpty())
                {
                    // The dDocName column index is looked up once before the row loop.
                    int idx = ResultSetUtils.getIndexMustExist(rsTemplates, "dDocName");
                    for (rsTemplates.first(); rsTemplates.isRowPresent(); rsTemplates.next())
                    {
                        String templateDocName = rsTemplates.getStringValue(idx);
                        if (templateDocName != null && templateDocName.length() != 0)
                        {
                            contentIds.add(templateDocName);
                        }
                    }
                }
            }
            catch (DataException ex)
            {
                // Database errors are only dumped, and any ids already collected stay in the list.
                SystemUtils.dumpException(null, ex);
            }
        }
    }

    /**
     * Get the region preview template that should be used the given region definition
     * within the specified placeholder definition, if a mapping exists.
     *
     * @throws ServiceException a service request exception has occurred
     */
    public void ssComputePreviewRegionTemplate()
        throws ServiceException
    {
        try
        {
            // See if they specified a region template in request, and if so leave it alone.
            String regionTemplate = m_binder.getLocal("regionTemplate");
            // A region template sent with the request is kept; the mapping lookup only fills in a
            // missing one.
            if (regionTemplate == null || regionTemplate.length() == 0)
            {
                // Get the cached placeholder definition from service cache, config param is first action expression.
                String cacheKey = m_currentAction.getParamAt(0);
                // Action parameter 0 is the placeholder definition's cache key; a missing cached
                // definition leaves regionTemplate unset.
                SSPlaceholderDefinition placeholderDef = (SSPlaceholderDefinition)m_service.getCachedObject(cacheKey);
                if (placeholderDef != null)
                {
                    // Get the current region definition from the binder locals.
                    String regionDef = m_binder.getLocal("regionDefinition");
                    if (regionDef != null && regionDef.length() != 0)
                    {
                        // Now we can lookup the region template mapping.
                        regionTemplate = placeholderDef.getRegionTemplateMapping(regionDef);
                        // Set only when the placeholder definition has a non-empty mapping for the
                        // region definition.
                        if (regionTemplate != null && regionTemplate.length() != 0)
                        {
                            m_binder.putLocal("regionTemplate", regionTemplate);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex);
        }

    }

    // - Legacy Extraction Support

    /**
     * Support data object for accessing element definition values.
     */
    public class LegacyElement
    {
        /** The element name to be added to the data binder.*/
        String m_strName;

        /** The element type to be added to the data binder. */
        String m_strType;
    };
}
