/*
 * Service methods for a site hierarchy that read request values from m_binder and write results
 * back into it. Each method that touches a site reserves its SiteInfo, checks permissions on a
 * node, reads or edits DOM elements under the project root or the hierarchy root, and releases the
 * reservation in a finally block. Methods that change the tree end with setProjectOutOfDate, which
 * saves the project file or marks the save as delayed, and drops the cached navigation. A separate
 * per-site .hda config file holds the JS navigation out-of-date flag. One static lock guards all
 * reads and writes of that file.
 */
package jalvivex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
    /**
     * Column layout of the EnvironmentProperties result set; validateEnvironmentPropsResultSet
     * also requires each of these columns in incoming data.
     */
    static final String[] ENVIRONMENT_PROPS_FIELD_NAMES = { "name" };
    /**
     * Static, so one lock is shared by every handler instance and every site;
     * reserveSiteConfigDirectory and releaseSiteConfigDirectory must always be called as a pair.
     */
    static Lock m_siteConfigDirectorySync;
    /**
     * Column layout of the SiteAssetCategories result set, filled from the child elements of the
     * assetCategories element.
     */
    static final String[] SS_SITE_ASSET_CATEGORIES_FIELD_NAMES;

    /**
      * Removes every node attribute in the site that is neither reserved nor
      * a defined custom node property.
      */
    public void cleanNodePropertiesInSite() throws ServiceException
    {
        // The true flag is the one every modifying method here passes, and the finally block must
        // pass the same value to releaseSiteInfo.
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(
            m_binder,"siteId"), true);
        try
        {
            //check permissions on project root first
            verifyNodeSecurity(getProjectRootNode(siteInfo), 2);
            //now walk through entire site hierarchy
            Node hierarchyRoot = getHierarchyRootNode(siteInfo);
            // Both roots must pass a level-2 check before anything is removed; a failure throws
            // before the walk starts.
            verifyNodeSecurity(hierarchyRoot, 2);
            // Only key presence matters, so every value is the same placeholder object.
            final Hashtable htCustomNodePropertyDefs = new Hashtable();
            final Object placeholder = new Object();
            FieldInfo fieldInfo = new FieldInfo();

            ResultSet sscusproprs = getCustomNodePropertyDefs(siteInfo,
                false);
            // If there are no definitions or no "name" column, the set stays empty and every
            // non-reserved attribute in the walked nodes is removed.
            if (sscusproprs != null && !sscusproprs.isEmpty() &&
                sscusproprs.first())
            {
                if (sscusproprs.getFieldInfo("name", fieldInfo))
                {
                    sscusproprs.first();
                    while (sscusproprs.isRowPresent())
                    {
                        htCustomNodePropertyDefs.put(
                            sscusproprs.getStringValue(fieldInfo.m_index),
                            placeholder);
                        sscusproprs.next();
                    }
                }
            }
            // Runs once per node reached by the walker and always returns 0; the level and finish
            // hooks do nothing here.
            HierarchyWalkerCallback cb = new HierarchyWalkerCallback()
            {
                @Override
                public int callback(Node currentNode, String resource,
                    int depth, int numChildren) throws ServiceException
                {
                    //skip the node if user does not have access
                    if (userHasNodeAccess(currentNode, 2))
                    {
                        // Nodes the user cannot reach at level 2 are skipped silently, so the
                        // cleanup does not fail on them. Example: a node with attributes "color"
                        // and "owner", where only "owner" is a defined custom property, loses
                        // "color" and keeps "owner".
                        Enumeration enumo =
                            getNodeAttributesAsProperties(currentNode).keys();
                        while (enumo != null && enumo.hasMoreElements())
                        {
                            String name = (String) enumo.nextElement();
                            if (! SSCustomProperties.
                                isReservedProperty(name) &&
                                    ! htCustomNodePropertyDefs.
                                containsKey(name))
                            {
                                // A null value drops the attribute from the node.
                                setNodeProperty(siteInfo, currentNode, name,
                                    null);
                            }
                        }
                    }
                    return 0;
                }
                @Override
                public int finishLevel(int depth) throws ServiceException
                {
                    return 0;
                }
                @Override
                public void finish()
                {
                }
            };
            StandardHierarchyWalker walker = new StandardHierarchyWalker(cb, true);
            // The walk starts at the hierarchy root, so the project root node is only
            // permission-checked and its attributes are left alone.
            walker.walk(hierarchyRoot);
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    /**
     * Falls back to the raw parameter when no link can be computed. Example: if
     * computeWeblayoutLink returns "" for "a.htm", ssWeblayoutUrl becomes "a.htm".
     */
    public void getWeblayoutUrl() throws ServiceException
    {
        String fileName = SSCommon.getRequiredLocal(m_binder,
            "ssWeblayoutParam");
        String url = SSDataFileUtils.computeWeblayoutLink(m_service, fileName);
        if (url == null || url.length() == 0)
        {
            url = fileName;
        }
        m_binder.putLocal("ssWeblayoutUrl", url);
    }

    /**
     * The service entry point always applies the security check.
     */
    public void getSiteAssetCategories() throws ServiceException
    {
        DataResultSet drset = getSiteAssetCategories(SSCommon.getRequiredLocal(
            m_binder, "siteId"), true);
        m_binder.addResultSet("SiteAssetCategories", drset);
    }

    /**
     * Takes a read reservation (false). Callers that have already checked access can pass
     * checkSecurity as false. The required level comes from SSSiteAssetCategoriesPermissions and
     * defaults to 2. It is checked on the hierarchy root, although the categories are read from
     * the project root.
     */
    public DataResultSet getSiteAssetCategories(String siteId,
        boolean checkSecurity) throws ServiceException
    {
        DataResultSet drset = new DataResultSet(
            SS_SITE_ASSET_CATEGORIES_FIELD_NAMES);
        SiteInfo siteInfo = reserveSiteInfo(siteId, false);
        try
        {
            Node hierarchyRoot = getHierarchyRootNode(siteInfo);
            if (checkSecurity)
            {
                int permitType = SharedObjects.getEnvironmentInt(
                    "SSSiteAssetCategoriesPermissions", 2);
                verifyNodeSecurity(hierarchyRoot, permitType);
            }
            Node siteAssetCategoriesNode = getFirstChildElementWithName(
                getProjectRootNode(siteInfo), "assetCategories");
            // If the element is missing, the caller gets an empty result set with the columns
            // defined, not null.
            if (siteAssetCategoriesNode != null)
            {
                populateResultSetFromChildElements(drset,
                    siteAssetCategoriesNode);
            }
            return drset;
        }
        finally
        {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
      * The "name" field has the name of one asset category. The "type" field
      * has the type of one asset category.
      */
    public void setSiteAssetCategories() throws ServiceException, DataException
    {
        // The input result set is required; a missing one is reported in the else branch.
        ResultSet rset = m_binder.getResultSet("SiteAssetCategories");
        if (rset != null)
        {
            //validate the field names
            ResultSetUtils.getIndexMustExist(rset, "name");
            ResultSetUtils.getIndexMustExist(rset, "type");
            // if no exception was thrown check to make sure the other fieldNames are valid too
            for (int i = 0; i < rset.getNumFields(); i++) {
                String fieldName = rset.getFieldName(i);
                if(!SSCommon.isLegalCustomPropertyName(fieldName))
                {
                    String msg = LocaleUtils.encodeMessage("csSSInvalidAssetFieldName", null, fieldName);
                    m_service.createServiceException(null, msg);
                }
            }

            // This is the one-argument overload, so this method reads no siteId itself.
            SiteInfo siteInfo = reserveSiteInfo(true);
            try
            {
                verifyNodeSecurity(getHierarchyRootNode(siteInfo), 2);
                // Uses assetCategories as the container element name and assetCategory as the
                // per-row element name.
                populateElementFromResultSet(
                    getProjectRootNode(siteInfo), rset, "assetCategories",
                        "assetCategory");
                // Must follow the change so the project is either saved or flagged as delayed, and
                // the cached navigation is dropped.
                setProjectOutOfDate(siteInfo);
            }
            finally
            {
                releaseSiteInfo(siteInfo, true);
            }
        }
        else
        {
            String msg = LocaleUtils.encodeMessage("csSSRequiredResultSetMissing", null, "SiteAssetCategories");
            m_service.createServiceException(null, msg);
        }
    }

    /**
      * The "name" field has the name of one environment property.
      */
    public void getEnvironmentProperties() throws ServiceException
    {
        // If there is no environmentProperties element, the result set added to the binder is
        // empty, not absent.
        DataResultSet drset = new DataResultSet(ENVIRONMENT_PROPS_FIELD_NAMES);
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(m_binder,
            "siteId"), false);
        try
        {
            Node projectRoot = getProjectRootNode(siteInfo);
            // The level is configurable through SSEnvironmentPropertiesPermissions, defaults to 2,
            // and is checked on the project root.
            int permitType = SharedObjects.getEnvironmentInt(
                "SSEnvironmentPropertiesPermissions", 2);
            verifyNodeSecurity(projectRoot, permitType);
            Node environmentPropertiesNode = getFirstChildElementWithName(
                projectRoot, "environmentProperties");
            if (environmentPropertiesNode != null)
            {
                populateResultSetFromChildElements(drset,
                    environmentPropertiesNode);
            }
            m_binder.addResultSet("EnvironmentProperties", drset);
        }
        finally
        {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
      * The "name" field has the name of one environment property.
      */
    public void setEnvironmentProperties() throws ServiceException,
        DataException
    {
        ResultSet rset = m_binder.getResultSet("EnvironmentProperties");
        // Validation runs before the reservation, so bad input never holds the site or changes the
        // tree.
        validateEnvironmentPropsResultSet(rset);//throws exceptions on error
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(m_binder,
            "siteId"), true);
        try
        {
            Node projectRoot = getProjectRootNode(siteInfo);
            verifyNodeSecurity(projectRoot, 2);
            populateElementFromResultSet(projectRoot, rset,
                "environmentProperties", "environmentProperty");
            setProjectOutOfDate(siteInfo);
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    /**
      * "name" is mandatory
      */
    public void validateEnvironmentPropsResultSet(ResultSet rset) throws
        ServiceException, DataException
    {
        //validate the result set
        if (rset != null)
        {
            // Every required column must exist; today the list holds only "name".
            for (int i = 0; i < ENVIRONMENT_PROPS_FIELD_NAMES.length; i++)
            {
                ResultSetUtils.getIndexMustExist(rset,
                    ENVIRONMENT_PROPS_FIELD_NAMES[i]);
            }
            //validate the "name"
            int n = ResultSetUtils.getIndexMustExist(rset, "name");
            // The scan starts at the first row and throws on the first bad row, so a single
            // invalid name rejects the whole set.
            rset.first();
            while (rset.isRowPresent())
            {
                String name = rset.getStringValue(n);
                // An empty name has its own message; any other name must pass
                // isLegalEnvironmentProperty.
                if (name.length() == 0)
                {
                    String msg = LocaleUtils.encodeMessage(
                        "csSSEnvPropNameEmpty", null);
                    throw new ServiceException(msg);
                }
                else if (! SSCustomProperties.isLegalEnvironmentProperty(name))
                {
                    String msg = LocaleUtils.encodeMessage(
                        "csSSEnvPropNameIllegal", null, name);
                    throw new ServiceException(msg);
                }
                rset.next();
            }
        }
        else
        {
            // A null result set is also an error, so callers cannot skip validation by leaving it
            // out.
            String msg = LocaleUtils.encodeMessage("csSSMissingResultSet",
                null);
            throw new ServiceException(msg);
        }
    }

    /**
     * Stores a per-region value inside each URL-type property of one node that is named in the
     * request.
     */
    public void switchRegionAssociation() throws ServiceException
    {
        String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
        String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
        String region = SSCommon.getRequiredLocal(m_binder, "region");
        // recordSwitch defaults to true and clearAssociations to false when absent or unparsable.
        boolean resetReadyToReplicate = StringUtils.convertToBool(
            m_binder.getLocal("recordSwitch"), true);
        boolean clearExistingEntries = StringUtils.convertToBool(
            m_binder.getLocal("clearAssociations"), false);
        // property name, and whether the value may be an external template reference
        String[][] pcfNameEx = {
            {"primaryUrl", "0"},
            {"secondaryUrl", "0"},
            {"primaryPlaceholderDefinitionUrl", "0"},
            {"secondaryPlaceholderDefinitionUrl", "0"},
            {"primaryTemplateUrl", "1"},
            {"secondaryTemplateUrl", "1"}
        };
        //Validate String params
        for (int h = 0; h < pcfNameEx.length; h++)
        {
            // A non-empty value that fails checkUrlFileSegment is rejected unless the site is
            // external. On an external site, template properties must also be valid external
            // template references. Because && binds tighter than ||, the test reads !external ||
            // (template && !validRef). Example: a bad primaryUrl on an external site passes, but a
            // bad primaryTemplateUrl there passes only if isValidExternalTemplateReference accepts
            // it.
            String pcfName = pcfNameEx[h][0];
            boolean excludeTemplate = StringUtils.convertToBool(pcfNameEx[h][1],
                false);
            String pcfValue = m_binder.getLocal(pcfName);
            if (pcfValue != null && pcfValue.length() > 0 &&
                Validation.checkUrlFileSegment(pcfValue) != 0)
            {
                if (!isSiteExternal(siteId) || excludeTemplate &&
                    !SSCommon.isValidExternalTemplateReference(pcfValue))
                {
                    String msg = LocaleUtils.encodeMessage("csSSInvalidParam",
                        null, "value");
                    throw new ServiceException(msg);
                }
            }
        }
        // All parameters are checked before the reservation, so a rejected request changes
        // nothing.
        SiteInfo siteInfo = reserveSiteInfo(siteId, true);
        try
        {
            Node theNode = getNode(siteInfo, nodeId);
            verifyNodeSecurity(theNode, 2);
            boolean modified = false;
            for (int i = 0; i < pcfNameEx.length; i++)
            {
                String pcfName = pcfNameEx[i][0];
                String pcfValue = m_binder.getLocal(pcfName);
                // A null value means the parameter was not sent and the property is left
                // untouched. An empty string is still stored for the region, since the validation
                // above skips empty values.
                if (pcfValue != null)
                {
                    String nodeUrl = getNodePropertyAllowMissing(theNode,
                        pcfName);
                    Properties props = new Properties();
                    // The stored value is split into a base part and region-keyed entries; put
                    // replaces any earlier value for this region.
                    String baseUrl = SSCommon.parseNodeUrl(nodeUrl, props);
                    String oldValue = (String) props.put(region, pcfValue);
                    // The third argument is true only for primaryUrl and secondaryUrl.
                    nodeUrl = SSCommon.assembleNodeUrl(baseUrl, props,
                        pcfName.equals("primaryUrl") || pcfName.equals("secondaryUrl"));
                    setNodeProperty(siteInfo, theNode, pcfName, nodeUrl);
                    // When recording, the switch is logged. If the site root has
                    // siteAllowReadyToReplicate set to true, the node's readyToReplicate is also
                    // reset to "false".
                    if (resetReadyToReplicate)
                    {
                        siteInfo.m_regionAssociationInfo.addEntry(nodeId,
                            pcfName, region, pcfValue);
                        Node siteRootDomNode = getProjectRootNode(siteInfo);
                        String siteAllowReadyToReplicate =
                            getNodePropertyAllowMissing(siteRootDomNode,
                                "siteAllowReadyToReplicate");
                        boolean selectiveReadyToReplicate =
                            StringUtils.convertToBool(siteAllowReadyToReplicate,
                            false);
                        if (selectiveReadyToReplicate)
                        {
                            setNodeProperty(siteInfo, theNode,
                                "readyToReplicate", "false");
                        }
                    }
                    // clearEntries runs after addEntry, so when both flags are set it also acts on
                    // the entry just added.
                    if (clearExistingEntries)
                    {
                        siteInfo.m_regionAssociationInfo.clearEntries(nodeId,
                            pcfName);
                    }
                    modified = true;
                }
            }
            // The project is only marked out of date when at least one property parameter was
            // present.
            if (modified)
            {
                setProjectOutOfDate(siteInfo);
            }
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    /**
     * Without nodeId, the check is on the project root and every association for the site is
     * cleared. With nodeId, "property" becomes required, the check is on that node, and only that
     * node's entries for the property are cleared.
     */
    public void clearRegionAssociations() throws ServiceException
    {
        String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
        String nodeId = m_binder.getLocal("nodeId");

        SiteInfo siteInfo = reserveSiteInfo(siteId, true);
        try
        {
            String pcfName = null;
            Node theNode = getProjectRootNode(siteInfo);
            if (nodeId != null)
            {
                pcfName = SSCommon.getRequiredLocal(m_binder, "property");
                theNode = getNode(siteInfo, nodeId);
            }
            verifyNodeSecurity(theNode, 2);
            if (nodeId != null)
                siteInfo.m_regionAssociationInfo.clearEntries(nodeId, pcfName);
            else
                siteInfo.m_regionAssociationInfo.clearAll();
        }
        finally
        {
            releaseSiteInfo(siteInfo, true);
        }
    }

    public void getRegionAssociationsForSite() throws ServiceException
    {
        SiteInfo siteInfo = reserveSiteInfo(SSCommon.getRequiredLocal(m_binder,
            "siteId"), false);
        try
        {
            // Reading associations needs only level 1 on the project root.
            verifyNodeSecurity(getProjectRootNode(siteInfo), 1);

            ResultSet RAPrimary = siteInfo.m_regionAssociationInfo.
                getRegionAssociationsAsResultSet("primaryUrl");
            ResultSet RASecondary = siteInfo.m_regionAssociationInfo.
                getRegionAssociationsAsResultSet("secondaryUrl");

            // Each result set is added only when non-null. The names map as follows: primaryUrl to
            // Primary, secondaryUrl to Secondary, and the placeholder and template properties to
            // their own names.
            if (RAPrimary != null)
                m_binder.addResultSet("Primary", RAPrimary);

            if (RASecondary != null)
            m_binder.addResultSet("Secondary", RASecondary);

            RAPrimary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("primaryPlaceholderDefinitionUrl");
            RASecondary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("secondaryPlaceholderDefinitionUrl");

            if (RAPrimary != null)
                m_binder.addResultSet("PrimaryPlaceholderDefinitionAssociations", RAPrimary);

            if (RASecondary != null)
                m_binder.addResultSet("SecondaryPlaceholderDefinitionAssociations", RASecondary);

            RAPrimary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("primaryTemplateUrl");
            RASecondary = siteInfo.m_regionAssociationInfo.
                    getRegionAssociationsAsResultSet("secondaryTemplateUrl");

            if (RAPrimary != null)
                m_binder.addResultSet("PrimaryTemplateAssociations", RAPrimary);

            if (RASecondary != null)
                m_binder.addResultSet("SecondaryTemplateAssociations", RASecondary);
        }
        finally
        {
            releaseSiteInfo(siteInfo, false);
        }
    }

    /**
     * The default is "1". A config file without the flag also gives "1", because convertToBool
     * defaults to true. The reply is set after the lock is released.
     */
    public void isJSOutOfDate() throws ServiceException
    {
        String siteId = m_binder.getLocal("siteId");
        validateSiteId(siteId);
        String isJsOutOfDate = "1";
        reserveSiteConfigDirectory();
        try
        {
            DataBinder sSConfigDirBinder = loadSiteConfigBinder(siteId);
            if (sSConfigDirBinder != null)
            {
                isJsOutOfDate = StringUtils.convertToBool(sSConfigDirBinder.
                    getLocal("jsNavIsOutOfDate"), true) ? "1" : "0";
            }
        }
        finally
        {
            releaseSiteConfigDirectory();
        }
        m_binder.putLocal("jsNavIsOutOfDate", isJsOutOfDate);
    }

    /**
     * Writes only when the stored flag differs. A missing flag counts as true, so setting true on
     * a fresh file writes nothing. Lock or save exceptions are printed and not passed to the
     * caller.
     */
    void setJSOutOfDateFlag(String siteId, boolean isJSOutOfDate)
    {
        try
        {
            reserveSiteConfigDirectory();
            try
            {
                DataBinder sSConfigDirBinder = loadSiteConfigBinder(siteId);
                if (sSConfigDirBinder != null && StringUtils.convertToBool(
                    sSConfigDirBinder.getLocal("jsNavIsOutOfDate"), true) !=
                        isJSOutOfDate)
                {
                    //write away
                    sSConfigDirBinder.putLocal("jsNavIsOutOfDate",
                        isJSOutOfDate ? "1" : "0");
                    saveSiteConfigBinder(siteId, sSConfigDirBinder);
                }
            }
            finally
            {
                releaseSiteConfigDirectory();
            }
        }
        catch (ServiceException e)
        {
            String msg = e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Any lock failure is wrapped as a ServiceException. A successful call holds the global lock
     * until releaseSiteConfigDirectory, which callers place in finally.
     */
    public static void reserveSiteConfigDirectory() throws ServiceException
    {
        try
        {
            m_siteConfigDirectorySync.lock();
        }
        catch (Exception e)
        {
            // just a little wrapper
            throw new ServiceException(e);
        }
    }

    public static void releaseSiteConfigDirectory()
    {
        m_siteConfigDirectorySync.unlock();
    }

    /**
     * The file read is the given name plus ".hda" in the site config directory; for example,
     * "site1" reads site1.hda. On any read failure the stack trace is printed and the new binder
     * is still returned, so callers see default values.
     */
    static DataBinder loadSiteConfigBinder(String configFile)
    {
        DataBinder binder = new DataBinder();
        try
        {
            configFile += ".hda";
            String configFileDir = getSiteConfigDir();
            String fullFileName = configFileDir + configFile;
            ResourceUtils.serializeDataBinder(configFileDir,
                configFile, binder, false, false);
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            e.printStackTrace();
        }
        return binder;
    }

    /**
     * A null binder deletes the file. Otherwise the directory is created if needed and the binder
     * is written.
     */
    protected static void saveSiteConfigBinder(String configFileName,
        DataBinder data) throws ServiceException
    {
        configFileName += ".hda";
        String siteConfigDir = getSiteConfigDir();
        FileUtils.checkOrCreateDirectory(siteConfigDir, 2);
        String fullFileName = siteConfigDir + configFileName;
        if (data == null)
            FileUtils.deleteFile(fullFileName);
        else
        {
            ResourceUtils.serializeDataBinder(siteConfigDir, configFileName, data,
                true, true);
        }
    }

    /**
      * Writes the project file now, or marks the write as delayed, and drops
      * the cached site navigation.
      */
    protected void setProjectOutOfDate(SiteInfo siteInfo)
        throws ServiceException
    {
        // When a caller has set JalviVexDelayProjectWrite, the save is deferred through a delay
        // token and the condition var records that. Otherwise the token is cleared and the temp
        // project file is saved at once.
        if (m_service.isConditionVarTrue("JalviVexDelayProjectWrite"))
        {
            m_service.setConditionVar("JalviVexProjectWriteWasDelayed", true);
            if (SystemUtils.m_verbose)
            {
                SystemUtils.trace("jalvivex-projects",
                    "Delaying project write.");
            }
            setDelayWriteToken(siteInfo);
        }
        else
        {
            m_service.setConditionVar("JalviVexProjectWriteWasDelayed", false);
            clearDelayWriteToken(siteInfo);
            saveTempProjectFile(siteInfo);
        }
        // Always dropped, whether the save was delayed or not, so the next navigation request
        // rebuilds from the changed tree.
        siteInfo.m_drsetSiteNav = null;
        siteInfo.m_drsetSiteNavContribOnly = null;
    }

    /**
     * Implemented by callers of the hierarchy walker: callback runs for each node, finishLevel
     * runs after a level, and finish runs at the end. The implementation above returns 0 from both
     * int methods.
     */
    public interface HierarchyWalkerCallback
    {
        public int callback(Node childNode, String resource, int level,
            int linkPosition) throws ServiceException;

        public int finishLevel(int level) throws ServiceException;

        public void finish();
    }
}
