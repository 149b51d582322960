/*
 * Plugs Simple Profiles behaviour into the content server's filter hooks. doFilter reads the hook
 * name cached as "filterParameter" and sends each hook to its own handler. At startup, the config
 * hook builds shared tables in order: metadata sets, then profile storages derived from them, then
 * wizard definitions and pages. After services load, default triggers are set and bundled profiles
 * and rules are installed. At request time, handlers copy profile and rule evaluation results from
 * the execution context into the service binder, and merge missing document profiles into the
 * user's checkin and search lists.
 */
package commonutils.simpleprofiles;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocProfileManager;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.UserProfileUtils;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.DocProfileData;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.util.IdcMessage;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds no instance state, so every handler works only on the workspace, binder and context it is
 * given and on tables read from and written back to SharedObjects.
 */
public class SPFilters implements FilterImplementor
{
    /**
     * Every path returns CONTINUE, including the error paths, so this filter never stops the chain
     * for a hook, and a parameter value it does not recognise does nothing.
     */
    @Override
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
         throws DataException, ServiceException
    {
        // With the feature off, every hook is ignored, startup initialisation included.
        if (!SPUtils.isFeatureEnabled())
            return CONTINUE;

        // Without a context there is no way to learn which hook fired, so the problem is logged
        // under the component's report section and the chain goes on.
        if (cxt == null)
        {
            IdcMessage msg = new IdcMessage("csFilterNoContext");
            Report.error("commonutilities.simpleprofiles", null, msg);
            return CONTINUE;
        }

        Object paramObj = cxt.getCachedObject("filterParameter");
        // The hook name must be cached as a String, and any other object is logged the same way as
        // a missing one.
        if (paramObj == null || !(paramObj instanceof String))
        {
            IdcMessage msg = new IdcMessage("csFilterNoParam");
            Report.error("commonutilities.simpleprofiles", null, msg);
            return CONTINUE;
        }
        String param = (String)paramObj;

        // initMetadataSets must run before initProfileStorages, because the storages are built
        // from the SPMetadataSets rows that the first call adds.
        if (param.equals("extraAfterConfigInit"))
        {
            // Init core SP objects.
            initMetadataSets();
            initProfileStorages();
            initWizard();
            SPFormatUtils.init();
            SPCmuUtils.initSections();
        }
        else if (param.equals("extraAfterServicesLoadInit"))
        {
              // Skipped during the initial post-install configuration.
              boolean isInitialPostInstallConfig = SharedObjects.getEnvValueAsBoolean("DoInitialPostInstallConfiguration", false);
              // Both trigger setup and profile installation are skipped when no workspace is
              // passed or when the initial post-install configuration flag is true.
              if (!isInitialPostInstallConfig && ws != null)
              {
                // Init triggers.
                initTriggerFields(cxt);
                loadInstallFilters(cxt);
              }
        }
        else if (param.equals("finishProfileEvaluation"))
        {
            // Runs after a profile has been evaluated and expects the profile result cached as
            // "ProfileData".
            evaluateProfile(cxt);
        }
        else if (param.equals("evaluateRule"))
        {
            // Runs for each rule during evaluation and may replace the cached "RuleBinder" with a
            // merged group rule.
            evaluateRule(cxt);
        }
        else if (param.equals("postEvaluateRule"))
        {
            // Runs after a rule is evaluated and publishes its field settings into the service
            // binder.
            postEvaluateRule(cxt);
        }
        else if (param.equals("cmuAfterSectionAction"))
        {
            SPCmuUtils.processUserProfiles(ws, cxt);
        }
        else if (param.equals("postUsersDocProfiles"))
        {
            // Adds listed document profiles that the user's checkin and search profile sets lack.
            mergeMissingProfilesToUserDocProfiles(binder, cxt);
        }

        return CONTINUE;
    }

    /** 
     * Filter adds enabled document profiles to the DocumentProfilesForUserCheckin 
     * and DocumentProfilesForUserSearch binder's ResultSets.
     * 
     *  @param binder DataBinder
     *  @param cxt ExecutionContext
     *  @throws DataException, ServiceException 
     */
    public void mergeMissingProfilesToUserDocProfiles(DataBinder binder, ExecutionContext cxt) throws ServiceException, DataException
    {
        // The counters resume from the binder's values and fall back to 0 when a value is missing
        // or not a number; with "3" already there and two profiles added, "5" is written back.
        int checkinCount = NumberUtils.parseInteger(binder.getLocal("enabledCheckinCount"), 0);
        int searchCount = NumberUtils.parseInteger(binder.getLocal("enabledSearchCount"), 0);
        DataResultSet pneSetCheckin = (DataResultSet)binder.getResultSet("DocumentProfilesForUserCheckin");
        DataResultSet pneSetSearch = (DataResultSet)binder.getResultSet("DocumentProfilesForUserSearch");
        PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(cxt);
        TopicInfo topicInfo = UserProfileUtils.getTopicInfo(cxt, "pne_portal");
        // The user's saved profile-link preferences come from the "pne_portal" topic; with no
        // topic or data, this stays null and no user override applies.
        DataResultSet pneDocumentProfiles = (topicInfo != null && topicInfo.m_data != null) ? (DataResultSet)topicInfo.m_data.getResultSet("PneDocumentProfiles"): null;
        
        try
        {
            DataResultSet dpSet; 
            dpSet = DocProfileManager.getListingSet("Document", cxt);
            int index = ResultSetUtils.getIndexMustExist(dpSet, "dpName");
            int pCIndex = (pneSetCheckin != null) ? ResultSetUtils.getIndexMustExist(pneSetCheckin, "dpName") : -1;
            // getIndexMustExist throws when a column is missing, and the DataException is caught
            // below, so the counters are then not written.
            int pSIndex = (pneSetSearch != null) ? ResultSetUtils.getIndexMustExist(pneSetSearch, "dpName") : -1;
            
            // One binder is reused for every profile; each row's properties become its local data
            // before the dp flags are put on top of them.
            DataBinder params = new DataBinder();
            int count=0;
            for (dpSet.first(); dpSet.isRowPresent(); dpSet.next(), count++)
            {
                Properties props = dpSet.getCurrentRowProps();
                params.setLocalData(props);
                String pName = dpSet.getStringValue(index);
                // dpOrder is the profile's position in the listing, 0 for the first row, 1 for the
                // second, and so on.
                params.putLocal("dpOrder", "" + count);
                // The flags start at "1", and checkProfileLinks receives params, so the reads of
                // dpIsCheckin and dpIsSearch below see whatever values it leaves there.
                params.putLocal("dpIsCheckin", "1");
                params.putLocal("dpIsSearch", "1");
                params.putLocal("dpCheckinEnabled", "1");
                params.putLocal("dpSearchEnabled", "1");

                String storageName = ResultSetUtils.getValue(dpSet, "dpStorageName");
                DocProfileManager.checkProfileLinks(storageName, pName, params, cxt, pageMerger, true);      
                
                //check if the user has disabled the profile link
                boolean isCheckin = true;
                boolean isSearch = true;
                
                // The user setting can only turn a link off, and only the exact value "false" does
                // so; a missing row or any other value keeps the link.
                if (pneDocumentProfiles!= null)
                {
                    String checkinProfileLinkEnabled = ResultSetUtils.findValue(pneDocumentProfiles, "dpName", pName, "dpIsCheckin");
                    if (checkinProfileLinkEnabled != null && checkinProfileLinkEnabled.equals("false"))
                    {
                        isCheckin = false;                
                    }
                    String searchProfileLinkEnabled = ResultSetUtils.findValue(pneDocumentProfiles, "dpName", pName, "dpIsSearch");
                    if (searchProfileLinkEnabled != null && searchProfileLinkEnabled.equals("false"))
                    {
                        isSearch = false;
                    }
                }
                

                //get enabled data from binder
                boolean isCheckinEnabled = StringUtils.convertToBool(params.getActiveAllowMissing("dpIsCheckin"), false);
                boolean isSearchEnabled = StringUtils.convertToBool(params.getActiveAllowMissing("dpIsSearch"), false);
                
                // A row is added only when the set exists, the profile is enabled, the user has
                // not disabled it and no row with the same dpName is present, which prevents
                // duplicates. insertRowAt 0 puts each new row on top, so profiles A then B end up
                // ordered B, A, then the earlier rows.
                if (pneSetCheckin != null && isCheckinEnabled && pneSetCheckin.findRow(pCIndex, pName)==null && isCheckin)
                {
                    Vector row = pneSetCheckin.createRow(params);
                    pneSetCheckin.insertRowAt(row, 0);
                    checkinCount++;
                }

                if (pneSetSearch != null && isSearchEnabled && pneSetSearch.findRow(pSIndex, pName)==null && isSearch)
                {
                    Vector row = pneSetSearch.createRow(params);
                    pneSetSearch.insertRowAt(row, 0);
                    searchCount++;
                }
            }
            // Both counts are written back as strings even when nothing was added.
            binder.putLocal("enabledCheckinCount", ""+checkinCount);
            binder.putLocal("enabledSearchCount", "" + searchCount);
        }
        catch (DataException e)
        {
            // A failure is only traced and the method returns normally, so rows inserted before
            // the failure stay and the counters keep their old binder values.
            Report.trace(null, "The DocumentProfiles table merging error.", e);
        }
        catch (ServiceException e)
        {
            Report.trace(null, "The DocumentProfiles table merging error.", e);
        }
    }

    /**
     * Init metadata sets for SP.
     */
    public void initMetadataSets() throws DataException, ServiceException
    {
        // Add rows.
        DataResultSet metaSet = SharedObjects.getTable("SPMetadataSets");
        // Each row added to SPMetadataSets names a set, its label key, a comma-separated list of
        // meta definition tables, the default trigger field and the owning component; which rows
        // are added depends on the install flags.
        boolean isRMInstalled = SharedObjects.getEnvValueAsBoolean("IsNorraNoInstalled", false);
        if (isRMInstalled)
        {
            // Retention Categories.
            Properties catProps = new Properties();
            catProps.put("spmName",
                         "RetentionCategories");
            catProps.put("spmLabel",
                         "wwRetentionCategories");
            catProps.put("spmMetaDefinitions",
                         "CategoriesStandardMetaDefinition,CategoriesMetaDefinition,CategoriesCustomMetaDefinition");
            catProps.put("spmDefaultTriggerField",
                         "dRMProfileTrigger");
            catProps.put("idcComponentName",
                         "SimpleProfiles");
            SPUtils.addResultSetRow(metaSet, catProps);

            // Folders.
            Properties props = new Properties();
            props.put("spmName",
                      "RecordsFolders");
            props.put("spmLabel",
                      "wwRecordsFolders");
            props.put("spmMetaDefinitions",
                      "FoldersStandardMetaDefinition,FoldersMetaDefinition,FoldersCustomMetaDefinition");
            props.put("spmDefaultTriggerField",
                      "dRMProfileTrigger");
            props.put("idcComponentName",
                         "SimpleProfiles");
            SPUtils.addResultSetRow(metaSet, props);
        }

        boolean isURMInstalled = SharedObjects.getEnvValueAsBoolean("IsExternalRetentionManagerInstalled", false);
        if (isURMInstalled)
        {
            // The Physical set is added only when both the external retention and physical content
            // flags are true.
            boolean isPCMInstalled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", false);
            if (isPCMInstalled)
            {
                // Physical Content sources.
                String physicalMetaDefinitions = "ExtItemsMetaDefinition,ExtItemsRMMetaDefinition,PhysicalCustomMetaDefinition,NorraNo_ExtraRecordsMetaDefinition,RelatedContentMetaDefinition";
                Properties props = new Properties();
                props.put("spmName",
                          "Physical");
                props.put("spmLabel",
                          "wwPhysical");              
                props.put("spmMetaDefinitions",
                          physicalMetaDefinitions);
                props.put("spmDefaultTriggerField",
                          "xRMProfileTrigger");
                props.put("idcComponentName",
                          "SimpleProfiles");
                SPUtils.addResultSetRow(metaSet, props);
            }

            // External Retention Manager sources.
            String dir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/config/";
            DataBinder binder = new DataBinder();
            ResourceUtils.serializeDataBinder(dir, "external.hda", binder, false, false);
            ResultSet sourceSet = binder.getResultSet("ExternalSource");
            // When the file has no ExternalSource result set, no external rows are added.
            if (sourceSet != null)
            {
                for (sourceSet.first(); sourceSet.isRowPresent(); sourceSet.next())
                {
                    String sourceName = ResultSetUtils.getValue(sourceSet, "sourceName");
                    String sourceLabel = ResultSetUtils.getValue(sourceSet, "sourceDisplayName");
                    // A source without a display name uses its source name as the label.
                    if (SPUtils.isValueMissing(sourceLabel))
                    {
                        sourceLabel = sourceName;
                    }
                    // Physical is never taken from this file; it gets a row only through the
                    // physical-content branch above.
                    if (sourceName.equals("Physical"))
                    {
                        continue;
                    }

                    // The custom definition table is named after the source; a source "Email"
                    // gives
                    // "ExtItemsMetaDefinition,ExtItemsRMMetaDefinition,EmailCustomMetaDefinition,NorraNo_ExtraRecordsMetaDefinition".
                    String metaDefinitions = "ExtItemsMetaDefinition,ExtItemsRMMetaDefinition," + sourceName + "CustomMetaDefinition," +
                        "NorraNo_ExtraRecordsMetaDefinition";

                    Properties props = new Properties();
                    props.put("spmName",
                              sourceName);
                    props.put("spmLabel",
                              sourceLabel);
                    props.put("spmMetaDefinitions",
                              metaDefinitions);
                    props.put("spmDefaultTriggerField",
                              "xRMProfileTrigger");
                    props.put("idcComponentName",
                              "SimpleProfiles");
                    SPUtils.addResultSetRow(metaSet, props);
                }
            }
        }

        // The table is put back so that initProfileStorages and initTriggerFields, which run
        // later, read the added rows.
        SharedObjects.putTable("SPMetadataSets",
                               metaSet);
    }

    /**
     * Init storages for SP.
     */
    public void initProfileStorages() throws DataException, ServiceException
    {
        // Each metadata set gets two storages: a user storage served by SPUserStorage and never
        // primary, and a core storage served by SPStorage and marked primary.
        DataResultSet storageSet = 
                SharedObjects.getTable("ProfileStorages");
        DataResultSet metaSet = 
                SharedObjects.getTable("SPMetadataSets");

        for (metaSet.first(); metaSet.isRowPresent(); metaSet.next())
        {
            String metadataSetName = ResultSetUtils.getValue(metaSet, "spmName");
            String storageName = SPUtils.getStorageName(metadataSetName, false);
            String userStorageName = SPUtils.getStorageName(metadataSetName, true);
            
            // User.
            Properties props = new Properties();
            props.put("psName",
                      userStorageName);
            props.put("psMetadataSet",
                      metadataSetName);
            props.put("psStorageClass",
                      "commonutils.simpleprofiles.SPUserStorage");
            props.put("psIsPrimary",
                      "");
            props.put("idcComponentName",
                      "SimpleProfiles");
            SPUtils.addResultSetRow(storageSet, props);

            // Core.
            props = new Properties();
            props.put("psName",
                      storageName);
            props.put("psMetadataSet",
                      metadataSetName);
            props.put("psStorageClass",
                      "commonutils.simpleprofiles.SPStorage");
            props.put("psIsPrimary",
                      "1");
            props.put("idcComponentName",
                      "SimpleProfiles");
            // The Document set's core storage is the only core storage left non-primary.
            if (metadataSetName.equals("Document"))
            {
                props.put("psIsPrimary",
                          "");
            }
            SPUtils.addResultSetRow(storageSet, props);
        }

        // Move DocumentProfiles to last row.
        int nameIndex = ResultSetUtils.getIndexMustExist(storageSet,
                                                         "psName");
        // findRow moves the current row to the match, so getCurrentRowValues and deleteCurrentRow
        // act on the DocumentProfiles row, and addRow puts it back as the last row.
        if (storageSet.findRow(nameIndex, "DocumentProfiles") != null)
        {
            Vector coreRow = storageSet.getCurrentRowValues();
            storageSet.deleteCurrentRow();
            storageSet.addRow(coreRow);
        }
        
        SharedObjects.putTable("ProfileStorages",
                               storageSet);
    }

    /**
     * Init wizard definitions and pages for SP.
     */
    public void initWizard() throws DataException
    {
        // Exit service.
        String profileItemParams = SPProfileUtils.getItemParams();

        // The SimpleProfiles wizard's exit service and every SP wizard page's service parameters
        // get the profile item parameters appended to their current value.
        DataResultSet wizardSet = 
                SharedObjects.getTable("WizardDefinitions");
        int nameIndex = ResultSetUtils.getIndexMustExist(wizardSet,
                                                         "wdName");
        int exitIndex = ResultSetUtils.getIndexMustExist(wizardSet,
                                                         "wdExitService");
        // When no SimpleProfiles wizard row exists, the table is put back unchanged.
        if (wizardSet.findRow(nameIndex, "SimpleProfiles") != null)
        {
            String exitService = wizardSet.getStringValue(exitIndex);
            exitService += profileItemParams;
            wizardSet.setCurrentValue(exitIndex, exitService);
        }
        SharedObjects.putTable("WizardDefinitions",
                               wizardSet);

        // Pages.
        DataResultSet pageSet = 
                SharedObjects.getTable("SPWizardPages");
        nameIndex = ResultSetUtils.getIndexMustExist(pageSet, "wpName");
        int serviceIndex = ResultSetUtils.getIndexMustExist(pageSet, "wpServiceParams");
        int conditionIndex = ResultSetUtils.getIndexMustExist(pageSet, "wpCondition");

        // Every page's condition is replaced, not added to, with an Idoc script expression built
        // from its name.
        for (pageSet.first(); pageSet.isRowPresent(); pageSet.next())
        {
            // Service.
            String serviceParams = pageSet.getStringValue(serviceIndex);
            serviceParams += profileItemParams;
            pageSet.setCurrentValue(serviceIndex, serviceParams);

            // Condition.
            String pageName = pageSet.getStringValue(nameIndex);
            String userProfilesFlag = "";
            // The LimitAccess page is also hidden while dIsUserProfiles is true.
            if (pageName.equals("LimitAccess"))
            {
                userProfilesFlag = " and (not dIsUserProfiles)";
            }

            String conditionVar = "dpWizardPage:" + pageName;
            // Page "Fields" gets "<$dpWizardPage:Fields and isTrue(dpWizardPage:Fields)$>", and
            // LimitAccess gets the same form with " and (not dIsUserProfiles)" before the closing
            // "$>".
            String condition = "<$" + conditionVar + " and isTrue(" + conditionVar + ")" + userProfilesFlag + "$>";
            pageSet.setCurrentValue(conditionIndex, condition);
        }

        SharedObjects.putTable("SPWizardPages",
                               pageSet);
    }

    /**
     * Init triggers for all SP metadata sets.
     */
    public void initTriggerFields(ExecutionContext cxt) throws DataException, ServiceException
    {
        // Covers every row of SPMetadataSets, including rows not added by initMetadataSets.
        DataResultSet drset = SharedObjects.getTable("SPMetadataSets");
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String metadataSetName = ResultSetUtils.getValue(drset, "spmName");
            String triggerField = DocProfileManager.getTriggerField(metadataSetName, cxt);
            // A trigger that is already configured is left alone; only a set with no trigger gets
            // its default.
            if (SPUtils.isValueMissing(triggerField))
            {
                triggerField = ResultSetUtils.getValue(drset, "spmDefaultTriggerField");
                // An empty spmDefaultTriggerField means no trigger is set for that set.
                if (triggerField.length() > 0)
                {
                    DocProfileManager.updateTrigger(metadataSetName, triggerField, cxt);
                }
            }
        }
    }
    

    /**
     * Scans the install directories of components listed in SPInstallProfiles
     * and creates the profiles (profile_* files) and rules that do not exist yet.
     */
    public void loadInstallFilters(ExecutionContext cxt) throws DataException, ServiceException
    {

        // Components supplies the install location of each enabled component, and its name column
        // is used to find rows from SPInstallProfiles.
        DataResultSet compSet = SharedObjects.getTable("Components");
        int nameIndex = ResultSetUtils.getIndexMustExist(compSet, "name");
        int locationIndex = ResultSetUtils.getIndexMustExist(compSet, "location");

        String simpleProfileDir =
            DirectoryLocator.getAppDataDirectory()+"simpleprofiles/";
        // The simpleprofiles data directory is created before any per-set subdirectory beneath it.
        FileUtils.checkOrCreateDirectoryPrepareForLocks(simpleProfileDir, 2, true);

        DataResultSet installSet = SharedObjects.getTable("SPInstallProfiles");
        for (installSet.first(); installSet.isRowPresent(); installSet.next())
        {
            String metadataSetName = ResultSetUtils.getValue(installSet, "spMetadataSet");
            String relativeDir = ResultSetUtils.getValue(installSet, "spDir");
            String componentName = ResultSetUtils.getValue(installSet, "idcComponentName");
            String storageName = SPUtils.getStorageName(metadataSetName, false);

            // Install rows for components absent from Components are skipped; findRow leaves the
            // matching row current, so location is read from it.
            if (compSet.findRow(nameIndex, componentName) != null)
            {
                // Install filters for comp present in system.
                String location = compSet.getStringValue(locationIndex);
                String compDir = FileUtils.getDirectory(location);

                // The install folder is spDir resolved against the component's directory, with '/'
                // separators.
                String installDir = compDir + '/'+relativeDir+'/';
                File installDirFile = new File(installDir);
                if (installDirFile.exists())
                {
                    // Each metadata set has its own lowercase folder; "RetentionCategories" maps
                    // to simpleprofiles/retentioncategories/.
                    String curProfileDir = simpleProfileDir + metadataSetName.toLowerCase() + '/';
                    FileUtils.checkOrCreateDirectoryPrepareForLocks(curProfileDir, 2, true);

                    File[] installFiles = installDirFile.listFiles();

                    int numFiles = installFiles.length;
                    for(int i=0; i< numFiles; i++)
                    {
                        // Every plain file is read as a data binder; subdirectories are ignored.
                        if (!installFiles[i].isDirectory())
                        {
                            String installFileName = installFiles[i].getName();
                            String installFilePath = installDir + installFileName;
                            DataBinder installBinder = ResourceUtils.readDataBinderFromPath(installFilePath);
                            // A file whose name starts with "profile_" holds a profile named by
                            // dpName, and any other file holds a rule named by dpRuleName.
                            boolean isProfile = installFileName.startsWith("profile_");

                            // Create profile or rule if missing.
                            if (isProfile)
                            {
                                String profileName = installBinder.getLocal("dpName");
                                // An existing profile or rule is never overwritten, so edits made
                                // after install survive restarts.
                                if (DocProfileManager.getProfile(storageName, profileName, cxt) == null)
                                {
                                    DocProfileManager.createOrUpdateProfile(storageName, profileName, installBinder, true, cxt);
                                }
                            }
                            else
                            {
                                String ruleName = installBinder.getLocal("dpRuleName");
                                if (DocProfileManager.getRule(storageName, ruleName, cxt) == null)
                                {
                                    DocProfileManager.createOrUpdateRule(storageName, ruleName, installBinder, true, cxt);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The context must be a Service, because the helpers write into the service's binder.
     */
    public void evaluateProfile(ExecutionContext cxt)
    {
        Service service = (Service)cxt;

        DocProfileData profileData = (DocProfileData)cxt.getCachedObject("ProfileData");
        // Nothing is done unless profile evaluation left a "ProfileData" object in the context.
        if (profileData == null)
            return;

        DataBinder profileBinder = profileData.getData();
        // The three steps are independent, and each checks its own flags before changing the
        // service binder.
        clearSearchTriggerValue(profileBinder, service);
        addSearchFields(profileBinder, service);
        addAuxiliaryFields(profileBinder, service);
    }

    /**
     * The trigger field is blanked in the service binder only when the profile sets
     * dpIsClearSearchTriggerValue and the request has dpAction "Search" and dpEvent "OnRequest";
     * if the metadata set has no trigger field, nothing is cleared.
     */
    public void clearSearchTriggerValue(DataBinder profileBinder, Service service)
    {
        boolean isClearTriggerValue =
            DataBinderUtils.getBoolean(profileBinder, "dpIsClearSearchTriggerValue", false);
        if (!isClearTriggerValue)
            return;

        DataBinder serviceBinder = service.getBinder();
        String action = serviceBinder.getLocal("dpAction");
        if ((action == null) || !action.equals("Search"))
            return;
        String event = serviceBinder.getLocal("dpEvent");
        if ((event == null) || !event.equals("OnRequest"))
            return;

        String metadataSetName = profileBinder.getLocal("dMetadataSet");
        String triggerField = DocProfileManager.getTriggerField(metadataSetName, service);
        if (triggerField != null)
            serviceBinder.putLocal(triggerField, "");
    }

    /**
     * For search actions, the profile's DpSearchFields result set is published to the service
     * binder as SPSearchFields; profiles without it change nothing.
     */
    public void addSearchFields(DataBinder profileBinder, Service service)
    {
        DataResultSet drset =
            (DataResultSet)profileBinder.getResultSet("DpSearchFields");
        if (drset == null)
            return;

        DataBinder serviceBinder = service.getBinder();
        String action = serviceBinder.getLocal("dpAction");
        if ((action == null) || !action.equals("Search"))
            return;

        serviceBinder.addResultSet("SPSearchFields", drset);
    }

    /**
     * A non-missing dpAuxiliaryList from the profile is put into the service binder as
     * xExternalDataSet.
     */
    public void addAuxiliaryFields(DataBinder profileBinder, Service service)
    {
        String auxiliaryListStr = profileBinder.getLocal("dpAuxiliaryList");
        if (SPUtils.isValueMissing(auxiliaryListStr))
            return;
        DataBinder serviceBinder = service.getBinder();
        serviceBinder.putLocal("xExternalDataSet", auxiliaryListStr);
    }

    /**
     * Rules are handled in two phases: a non-group simple-profile rule is cached as
     * "SPNonGroupRule:" plus its name, and a later group rule of the same profile is merged with
     * it. The non-group rule must therefore be evaluated first in the same context.
     */
    public void evaluateRule(ExecutionContext cxt) throws DataException
    {
        DocProfileData ruleData = (DocProfileData)cxt.getCachedObject("RuleData");
        if (ruleData == null)
            return;

        DataBinder ruleBinder = ruleData.getData();
        String ruleName = ruleBinder.getLocal("dpRuleName");
        boolean isSimpleProfile = DataBinderUtils.getBoolean(
            ruleBinder, "dpIsSimpleProfile", false);
        if (!isSimpleProfile)
            return;
        boolean isGroupRule = DataBinderUtils.getBoolean(
            ruleBinder, "dpRuleIsGroup", false);

        if (!isGroupRule)
        {
            cxt.setCachedObject("SPNonGroupRule:"+ruleName, ruleBinder);
            return;
        }

        // Merge non-group rule, with same name, as group rule to group rule.
        String groupName = ruleBinder.getLocal("dpRuleGroupName");
        String key = "_"+groupName;
        // The profile name is the rule name before "_" plus the group name. Rule "Invoice_Main" in
        // group "Main" gives index 7 and profile "Invoice"; an index of 0 or -1 means there is no
        // profile prefix.
        int index = ruleName.indexOf(key);
        if (index <= 0)
            return;
        String profileName = ruleName.substring(0, index);
        String nonGroupRuleName = SPRuleUtils.getNonGroupRuleName(profileName);

        DataBinder nonGroupBinder = (DataBinder)cxt.getCachedObject("SPNonGroupRule:"+nonGroupRuleName);
        // Without a cached non-group rule for that profile, the group rule is used as is.
        if (nonGroupBinder == null)
            return;

        // The merged result is published as "RuleBinder"; the binder held by ruleData is not the
        // one changed by the calls below.
        ruleBinder = SPUtils.cloneBinder(ruleBinder);

        // Group rule fields.
        DataResultSet groupFieldSet = SPRuleUtils.getOrAddFields(ruleBinder);
        int nameIndex = ResultSetUtils.getIndexMustExist(groupFieldSet,
                                                         "dpRuleFieldName");

        // Non group rule fields.
        DataResultSet nonGroupFieldSet = SPRuleUtils.getOrAddFields(nonGroupBinder);
        for (nonGroupFieldSet.first(); nonGroupFieldSet.isRowPresent(); nonGroupFieldSet.next())
        {
            String field = ResultSetUtils.getValue(nonGroupFieldSet, "dpRuleFieldName");
            String type = ResultSetUtils.getValue(nonGroupFieldSet, "dpRuleFieldType");
            // Only fields that the group rule already lists take their type from the non-group
            // rule; other non-group fields are not added to the group.
            if (groupFieldSet.findRow(nameIndex, field) != null)
                SPRuleUtils.addOrUpdateField(ruleBinder, field, type);
        }
        // merge can bring in the non-group rule's values, so the group's field set and rule name
        // are set again afterwards.
        ruleBinder.merge(nonGroupBinder);
        ruleBinder.addResultSet("RuleFields", groupFieldSet);
        ruleBinder.putLocal("dpRuleName", ruleName);
        cxt.setCachedObject("RuleBinder", ruleBinder);
    }

    /**
     * The context must be a Service, and nothing is done unless "RuleData" is cached.
     */
    public void postEvaluateRule(ExecutionContext cxt) throws DataException
    {
        DocProfileData ruleData = (DocProfileData)cxt.getCachedObject("RuleData");
        if (ruleData == null)
            return;

        DataBinder ruleBinder = ruleData.getData();
        Service service = (Service)cxt;

        localizeRequiredMessages(cxt, ruleBinder);
        addGroupFlags(service, ruleBinder);
        addFieldDescriptions(service, ruleBinder);
        addFieldFormats(service, ruleBinder);
    }

    public void localizeRequiredMessages(ExecutionContext cxt,
                                         DataBinder ruleBinder)
    {
        // The "FieldMap" entry maps each field name to its own binder, and each required message
        // is stored there under field plus ":requiredMsg".
        Hashtable fieldMap = (Hashtable)cxt.getCachedObject("FieldMap");

        // Localize custom required messages.
        DataResultSet fieldSet = SPRuleUtils.getRequiredFields(ruleBinder);
        for (fieldSet.first(); fieldSet.isRowPresent(); fieldSet.next())
        {
            String field = ResultSetUtils.getValue(fieldSet, "dField");
            String requiredMsg = ResultSetUtils.getValue(fieldSet, "dRequiredMessage");

            // A message starting with "!" is a localization key and is replaced by its text in the
            // context's locale; other messages are used as written.
            if (requiredMsg.startsWith("!"))
                requiredMsg = LocaleResources.localizeMessage(requiredMsg, cxt);

            DataBinder fieldBinder = (DataBinder)fieldMap.get(field);
            fieldBinder.putLocal(field+":requiredMsg", requiredMsg);
        }
    }

    /**
     * Only group rules set a flag, and it goes on the first field of the group as fieldName plus
     * ":groupCanHide". A group with no fields sets nothing.
     */
    public void addGroupFlags(Service service, DataBinder ruleBinder)
    {
        boolean isGroup = DataBinderUtils.getBoolean(
            ruleBinder, "dpRuleIsGroup", false);
        if (!isGroup)
            return;

        String isCanHideStr = ruleBinder.getLocal("dpIsGroupCanHide");
        if (isCanHideStr == null)
            isCanHideStr = "";

        boolean isSimpleProfile = DataBinderUtils.getBoolean(
            ruleBinder, "dpIsSimpleProfile", false);
        // A group rule that is not a simple-profile rule is always hideable ("1"); otherwise
        // dpIsGroupCanHide is used, or an empty string when it is absent.
        if (!isSimpleProfile)
            isCanHideStr = "1";

        DataResultSet fieldSet = SPRuleUtils.getOrAddFields(ruleBinder);
        if (fieldSet.first())
        {
            String fieldName = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
            DataBinder serviceBinder = service.getBinder();
            serviceBinder.putLocal(fieldName+":groupCanHide", isCanHideStr);
        }
    }

    /**
     * Each described field gets ":useDescription" set to "1" plus its short and long description
     * in the service binder, replacing earlier values for that field.
     */
    public void addFieldDescriptions(Service service, DataBinder ruleBinder)
    {
        DataBinder serviceBinder = service.getBinder();

        // Merge descriptions to field definitions.
        DataResultSet drset = SPRuleUtils.getFieldDescriptions(ruleBinder);

        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String field = ResultSetUtils.getValue(drset, "dField");
            String description = ResultSetUtils.getValue(drset, "dDescription");
            String longDescription = ResultSetUtils.getValue(drset, "dLongDescription");

            serviceBinder.putLocal(field+":useDescription", "1");
            serviceBinder.putLocal(field+":description", description);
            serviceBinder.putLocal(field+":longDescription", longDescription);
        }
    }

    /**
     * Formats are skipped on query pages and for a "search" action in any letter case, so they
     * apply only to checkin-style pages.
     */
    public void addFieldFormats(Service service, DataBinder ruleBinder) throws DataException
    {
        DataBinder serviceBinder = service.getBinder();

        // Merge formats to field definitions.
        DataResultSet drset = SPRuleUtils.getFieldFormats(ruleBinder);

        boolean isQueryPage = StringUtils.convertToBool(serviceBinder.getLocal("isQuery"), false);
        String dpAction = serviceBinder.getLocal("dpAction");
        if (isQueryPage || (dpAction != null && dpAction.equalsIgnoreCase("search")))
            return;

        // Add this field formats to full field formats resultset.
        DataResultSet fullFormatSet =
            (DataResultSet)serviceBinder.getResultSet("SimpleProfileFieldFormats");
        if (fullFormatSet == null)
        {
            fullFormatSet = new DataResultSet();
            fullFormatSet.copyFieldInfo(drset);
        }
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
            String field = ResultSetUtils.getValue(drset, "dField");
            String format = ResultSetUtils.getValue(drset, "dFormat");
            String formatRegEx = SPRuleUtils.getPostfixValue(ruleBinder, field, 
                                                             "dprFieldFormatRegEx");
            String isShowOnCheckin = ResultSetUtils.getValue(drset, "dIsShowOnCheckin");

            // Only fields that have a dprFieldFormatRegEx value are published, with their format,
            // pattern and show-on-checkin flag, and are added to the full set.
            if (formatRegEx != null)
            {
                serviceBinder.putLocal(field+":format", format);
                serviceBinder.putLocal(field+":formatRegEx", formatRegEx);
                serviceBinder.putLocal(field+":isShowFormatOnCheckin", isShowOnCheckin);
                Vector row = drset.getCurrentRowValues();
                fullFormatSet.addRow(row);
            }
        }
        // The set is put back each time, so later rules add to the same set.
        serviceBinder.addResultSet("SimpleProfileFieldFormats", fullFormatSet);
    }

    /**
     * Get version info.
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a constant comma-separated key=value release descriptor and ignores its
        // argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 168312 $";
    }
}
