package commonutils.simpleprofiles;

import commonutils.cache.CUTimedSharedObjects;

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
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DocProfileManager;
import zendatra.server.ProfileStorage;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.DocProfileData;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SPServiceHandler extends ServiceHandler
{

	public static final String m_SPLoadedTimeStampKeySuffix = "_FileLastUpdatedToShared";
	public static final String m_SPLoadedTimeStampKeyFileName = "dpprofiles.hda";
	
	/**
	 * Throws exception if Simple Profiles feature is not enabled.
	 */
	public void spCheckFeatureEnabled()
		throws ServiceException
	{
		if(!SPUtils.isFeatureEnabled())
		{
			SPUtils.throwException("csSPFeatureNotEnabled", m_service);
		}
	}

	/**
	 * Performs the security check specific to Simple Profiles functions. A service is treated as an
	 * administrator service unless it is not flagged as one and works on user profiles (dIsUserProfiles).
	 * For administrator services, the current user must be a sub-administrator.
	 * For non-administrator services, the current user cannot be anonymous.
	 */
	public void spCheckSecurity()
		throws DataException, ServiceException
	{
		boolean isAdminService = m_service.isConditionVarTrue("SPIsAdminService");
		if(!isAdminService)
		{
			boolean isUserProfiles = DataBinderUtils.getBoolean(m_binder, "dIsUserProfiles", false);
			if(!isUserProfiles)
			{
				isAdminService = true;
			}
		}
		if(isAdminService)
		{
			m_service.checkSubAdmin();
		}
		else
		{
			m_service.setPromptForLoginIfAnonymous();
		}
	}
	
	/**
	 * Checks if the metadata set is missing, or exists as an option.
	 * Sets the metadata set label into m_binder's spmLabel field. 
	 */
	public void spCheckMetadataSet()
		throws DataException, ServiceException
	{
		String metadataSetName = m_binder.getLocal("dMetadataSet");
		if(SPUtils.isValueMissing(metadataSetName))
		{
			SPUtils.throwException("csSPMetadataSetNotSpecified", m_service);
		}
		
		DataResultSet drset = SharedObjects.getTable("SPMetadataSets");
		int nameIndex = ResultSetUtils.getIndexMustExist(drset, "spmName");
		Vector row = drset.findRow(nameIndex, metadataSetName);		
		if(row == null)
		{
			SPUtils.throwException("csSPMetadataSetNotExists", m_service, metadataSetName);
		}
		Properties props = drset.getCurrentRowProps();
		DataBinder.mergeHashTables(m_binder.m_localData, props);
		
		// The spmLabel can be internationalized, so we need to go ahead and compute it here.
		String label = props.getProperty("spmLabel");
		label = LocaleResources.getString(label, m_service);
		m_binder.putLocal("spmLabel", label);
	}
	
	/**
	 * Gets the profiles configuration settings for the metadata set.
	 */
	public void spGetProfilesConfiguration()
		throws DataException, ServiceException
	{
		String metadataSetName = m_binder.getLocal("dMetadataSet");
		Properties props = DocProfileManager.getConfiguration(metadataSetName, m_service);
		DataBinder.mergeHashTables(m_binder.m_localData, props);
	}
	
	/**
	 * Updates the profiles configuration settings for the metadata set.
	 */
	public void spUpdateProfilesConfiguration()
		throws DataException, ServiceException
	{	
		String triggerField = m_binder.getLocal("dpTriggerField");
		if(triggerField == null)
		{
			return;
		}
		String metadataSetName = m_binder.getLocal("dMetadataSet");
		if(triggerField.length() > 0)
		{
			String metaDefinitions = m_binder.getLocal("spmMetaDefinitions");
			DataResultSet drset = SPUtils.getFieldDefinitions(metaDefinitions, false, null);
			int nameIndex = ResultSetUtils.getIndexMustExist(drset, "dName");
			Vector row = drset.findRow(nameIndex, triggerField);		
			if(row == null)
			{
				SPUtils.throwException("csSPTriggerFieldNotExists", m_service, triggerField, metadataSetName);
			}
		}
		DocProfileManager.updateTrigger(metadataSetName, triggerField, m_service);
	}
	
	/**
	 * Gets the trigger field.
	 */
	public void spGetTriggerField()
		throws DataException, ServiceException
	{
		String metadataSetName = m_binder.getLocal("dMetadataSet");
		String triggerField = DocProfileManager.getTriggerField(metadataSetName, m_service);
		if(triggerField != null)
		{
			m_binder.putLocal("dpTriggerField", triggerField);
		}
	}
	
	/**
	 * Gets the list of profiles for the metadata set.
	 */
	public void spGetProfiles()
		throws DataException, ServiceException
	{
		String storageName = SPUtils.getStorageName(m_binder);
		checkProfilesFileSyncStatus(storageName);
		
		ProfileStorage storage = DocProfileManager.getProfileStorage(storageName);
		DataResultSet drset = storage.getListingSet(m_service);

		// We need to create a copy to avoid caching and updating issues
		DataResultSet clonedSet = new DataResultSet();
		clonedSet.copy(drset);
		drset = clonedSet;
		
		// Merge in the global fields
		Vector fieldList = new Vector();
		String[] extraFields = {"dpIsGlobal", "dpGlobalPriority"};
		int numExtraFields = extraFields.length;
		for(int i = 0; i < numExtraFields; i++)
		{
			String field = extraFields[i];
			FieldInfo fi = new FieldInfo();
			fi.m_name = field;
			fieldList.addElement(fi);
		}
		drset.mergeFieldsWithFlags(fieldList, 0);
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, extraFields, false);
		
		// Update the extra fields from the profile info
		for(drset.first(); drset.isRowPresent(); drset.next())
		{
			String profileName = ResultSetUtils.getValue(drset, "dpName");
			DocProfileData profileData = DocProfileManager.getProfile(storageName, profileName, m_service);
			for(int i = 0; i < numExtraFields; i++)
			{
				String field = extraFields[i];
				String value = profileData.getValue(field);
				if(value != null)
				{
					drset.setCurrentValue(fi[i].m_index, value);
				}
			}
		}		
		m_binder.addResultSet("SimpleProfiles", drset);
	}
	
	/**
	 * Gets the simple profile. The service gets the profile
	 * by the profile parameter name which the service code method has a parameter for
	 * (no parameter means it uses the default dpName parameter name). After getting the profile, 
	 * its non-profile fields are removed from the binder, which allows the merge to current binder capability to work.
	 */
	public void spGetProfileInfo() 
		throws DataException, ServiceException
	{
		String storageName = SPUtils.getStorageName(m_binder);
		checkProfilesFileSyncStatus(storageName);
		
		String profileNameKey = "dpName";
		int numParams = m_currentAction.getNumParams();
		if(numParams > 0)
		{
			profileNameKey = m_currentAction.getParamAt(0);
		}	
		String profileName = m_binder.getLocal(profileNameKey);
		if(SPUtils.isValueMissing(profileName))
		{
			SPUtils.throwException("csSPProfileNotSpecified", m_service);
		}
		
		DocProfileData profileData = DocProfileManager.getProfile(storageName, profileName, m_service);
		if(profileData == null)
		{
			SPUtils.throwException("csSPProfileNotExists", m_service, profileName);
		}
		else
		{
			DataBinder profileBinder = profileData.getData();
			SPProfileUtils.removeNonProfileFields(profileBinder);
			boolean isMerge = m_service.isConditionVarTrue("SPIsMergeData");
			if(isMerge)
			{
				m_binder.merge(profileBinder);
			}
			else
			{
				// We need a clone because we're going to be updating the binder
				// and we don't want to modify the cached one
				profileBinder = SPUtils.cloneBinder(profileBinder);
				m_service.setCachedObject("SPProfileData", profileBinder);
			}
		}
	}
	
	/**
	 * Create or update a simple profile. The data is retrieved from the main binder as well as the cached DataBinder object
	 * in the service, and converted to internal format.
	 */
	public void spUpdateProfile()
		throws DataException, ServiceException
	{
		boolean isCreate = m_service.isConditionVarTrue("SPIsCreateProfile");
		
		// Internally, we store the profile in the data binder format. The cached profile binder has
		// been populated in spUpdateProfileMetadata with the collected data.
		// Prepare it to be stored into the profile storage.		
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		String storageName = SPUtils.getStorageName(m_binder);
		String profileName = profileBinder.getLocal("dpName");
		if(isCreate)
		{
			// Do not allow spaces
			int spaceIndex = profileName.indexOf(" ");
			if(spaceIndex >= 0)
			{								
				IdcMessage message = new IdcMessage("csSPProfileNameCannotHaveSpaces", new Object[0]);
				m_service.createServiceException(message);
			}
		}
		String metadataSetName = m_binder.getLocal("dMetadataSet");
		profileBinder.putLocal("dMetadataSet", metadataSetName);
		SPProfileUtils.addProfileFlag(profileBinder);
		SPProfileUtils.getOrAddRules(profileBinder);
		SPProfileUtils.checkLinkScripts(profileBinder, storageName, m_service);
		SPProfileUtils.removeNonProfileFields(profileBinder);
		DocProfileManager.createOrUpdateProfile(storageName, profileName, profileBinder, isCreate, m_service);
		
		// If we're creating / updating a top-level profile, all links have to reflect
		// the new profile. Additionally, the profile checkboxes have to be updated with the new profile as an option.
		// At this point, the easy thing to do is just flush all caches and start over again caching
		m_binder.putLocal("numTopics", "1");
		m_binder.putLocal("topicString1", "updateKeyByName:pne_portal:touchCacheKey:touchCacheKey");
		m_binder.putLocal("touchCacheKey", "1");
		
		ProfileStorage storage = DocProfileManager.getProfileStorage(storageName);
		CUTimedSharedObjects.setLastUpdatedTime(
			storageName.toLowerCase() + m_SPLoadedTimeStampKeySuffix, 
			"file", 
			storage.getDir() + m_SPLoadedTimeStampKeyFileName);
	}
	
	/**
	 * Updates the cached DataBinder object with the metadata information collected from the wizard. 
	 * The parameter set can be either "create" mode or "update" mode.
	 * depending on the SPIsCreateProfile conditional variable.
	 */
	public void spUpdateProfileMetadata()
		throws DataException, ServiceException
	{
		boolean isCreate = m_service.isConditionVarTrue("SPIsCreateProfile");
		
		DataBinder profileBinder = null;
		if(isCreate)
		{
			profileBinder = new DataBinder();
			m_service.setCachedObject("SPProfileData", profileBinder);
		}
		else
		{
			profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		}
		
		// Validate the profile name
		String profileName = m_binder.getLocal("dpName");	
		if(profileName == null)
		{
			SPUtils.throwException("csSPProfileRequiredFieldNotSpecified", m_service, "dpName");
		}
		profileName = profileName.trim();
		m_binder.putLocal("dpName", profileName);
		
		// If it's a user profile, then the profile name should always trigger, so the trigger
		// value has to reflect this.
		boolean isUserProfiles = DataBinderUtils.getBoolean(m_binder, "dIsUserProfiles", false);
		if(isUserProfiles)
		{
			// The trigger value is <userName>:<profileName>
			UserData userData = m_service.getUserData();
			if(userData != null && userData.m_name != null)
			{
				String triggerValue = userData.m_name + ":" + profileName;
				m_binder.putLocal("dpTriggerValue", triggerValue);
			}
		}
				
		// Copy the metadata fields that are defined for profiles
		DataResultSet fieldSet = SharedObjects.getTable("SPProfileMetaDefinition");
		for(fieldSet.first(); fieldSet.isRowPresent(); fieldSet.next())
		{
			// Do not trim the value, in case spaces are legitimate values. Except the profile name, which was trimmed above.
			String field = ResultSetUtils.getValue(fieldSet, "dName");
			String value = m_binder.getLocal(field);
			if(SPUtils.isValueMissing(value))
			{
				// Use the default value only if the field is missing
				String defaultValue = ResultSetUtils.getValue(fieldSet, "dDefaultValue");
				value = defaultValue;
			}
			
			if(SPUtils.isValueMissing(value))
			{
				String isRequiredStr = ResultSetUtils.getValue(fieldSet, "dIsRequired");				
				boolean isRequired = StringUtils.convertToBool(isRequiredStr, false);
				if(isRequired)
				{
					SPUtils.throwException("csSPProfileRequiredFieldNotSpecified", m_service, field);
				}
			}			
			profileBinder.putLocal(field, value);
		}
		
		// If the profile description is not specified, default it to the profile name.
		String profileDesc = profileBinder.getLocal("dpDescription");
		if(SPUtils.isValueMissing(profileDesc))
		{
			profileBinder.putLocal("dpDescription", profileName);
		}
			
		// Copy in the wizard pages
		DataResultSet pageSet = SharedObjects.getTable("SPWizardPages");
		for(pageSet.first(); pageSet.isRowPresent(); pageSet.next())
		{
			String pageName = ResultSetUtils.getValue(pageSet, "wpName");
			String pageKey = "dpWizardPage:" + pageName;
			String value = m_binder.getLocal(pageKey);
			
			// Wizard pages that were not submitted are removed from the profile
			if(value != null)
			{
				profileBinder.putLocal(pageKey, value);		
			}
			else
			{
				profileBinder.removeLocal(pageKey);
			}
		}
		
		// Update all the rules of the profile with the global values
		String storageName = SPUtils.getStorageName(m_binder);	
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
		for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
		{
			String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
			DataBinder ruleBinder = SPRuleUtils.getRuleInfo(storageName, ruleName, true, true, m_service);
			SPProfileUtils.setGlobalValues(profileBinder, ruleBinder);
			DocProfileManager.createOrUpdateRule(storageName, ruleName, ruleBinder, false, m_service);
		}
	}
	
	/**
	 * Makes a copy of the profile data and its associated rules. The entire profile binder has 
	 * already been structured at this point, this method just sets the new profile name
	 * and adjusts the rule names. With the isMove parameter, the copy is written to the
	 * DocumentProfiles storage instead of the current one.
	 */
	public void spCopyProfile()
		throws DataException, ServiceException
	{
		// Is this a move or copy?
		boolean isMove = false;
		int numParams = m_currentAction.getNumParams();
		if(numParams > 0)
		{
			String param = m_currentAction.getParamAt(0);
			if(param.equals("isMove"))
			{
				isMove = true;
			}
		}
		
		String copyStorageName = null;
		if(isMove)
		{
			copyStorageName = "DocumentProfiles";
		}
		else
		{
			copyStorageName = SPUtils.getStorageName(m_binder);
		}
		
		// Do not allow copies if the target name already exists
		String copyProfileName = m_binder.getLocal("dpName");
		DocProfileData copyProfileData = DocProfileManager.getProfile(copyStorageName, copyProfileName, m_service);
		if(copyProfileData != null)
		{
			SPUtils.throwException("csSPProfileExists", m_service, copyProfileName);
		}
		
		// The profile data is cached from the initial profile edit wizard, so the
		// new values have to override it
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
				
		// Copy the metadata fields from the form into the binder
		DataResultSet fieldSet = SharedObjects.getTable("SPProfileMetaDefinition");
		for(fieldSet.first(); fieldSet.isRowPresent(); fieldSet.next())
		{
			String field = ResultSetUtils.getValue(fieldSet, "dName");
			String value = m_binder.getLocal(field);
			if(!SPUtils.isValueMissing(value))
			{
				profileBinder.putLocal(field, value);	
			}
		}
		
		// Copy each rule under a name derived from the target profile name
		String storageName = SPUtils.getStorageName(m_binder);		
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
		int nameIndex = ResultSetUtils.getIndexMustExist(ruleSet, "dpRuleName");
		for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
		{
			String ruleName = ruleSet.getStringValue(nameIndex);
			DataBinder ruleBinder = SPRuleUtils.getRuleInfo(storageName, ruleName, true, true, m_service);
			String copyRuleName = null;
			boolean isGroupRule = SPRuleUtils.isGroupRule(ruleName);
			if(isGroupRule)
			{
				String groupName = ruleBinder.getLocal("dpRuleGroupName");
				copyRuleName = SPRuleUtils.getGroupRuleName(copyProfileName, groupName);
			}
			else
			{
				copyRuleName = SPRuleUtils.getNonGroupRuleName(copyProfileName);
			}
			String copyRuleDesc = SPRuleUtils.getRuleDescription(copyProfileName);
			ruleBinder.putLocal("dpRuleName", copyRuleName);
			ruleBinder.putLocal("dpRuleDescription", copyRuleDesc);
			DocProfileManager.createOrUpdateRule(copyStorageName, copyRuleName, ruleBinder, true, m_service);
			ruleSet.setCurrentValue(nameIndex, copyRuleName);
		}
				
		// If it's a user profile, then the profile name should always trigger, so the trigger
		// value has to reflect this.
		boolean isUserProfiles = DataBinderUtils.getBoolean(profileBinder, "dIsUserProfiles", false);
		if(isUserProfiles)
		{
			// The trigger value is <userName>:<profileName>
			UserData userData = m_service.getUserData();
			if(userData != null && userData.m_name != null)
			{
				String triggerValue = userData.m_name + ":" + copyProfileName;
				profileBinder.putLocal("dpTriggerValue", triggerValue);
			}
		}
		DocProfileManager.createOrUpdateProfile(copyStorageName, copyProfileName, profileBinder, true, m_service);
		ProfileStorage storage = DocProfileManager.getProfileStorage(copyStorageName);
		CUTimedSharedObjects.setLastUpdatedTime(
			copyStorageName.toLowerCase() + m_SPLoadedTimeStampKeySuffix, 
			"file", 
			storage.getDir() + m_SPLoadedTimeStampKeyFileName);
	}
	
	/**
	 * Deletes the simple profile and its associated rule objects.
	 * The profile was already loaded during the selection phase.
	 */
	public void spDeleteProfile()
		throws DataException, ServiceException
	{
		String storageName = SPUtils.getStorageName(m_binder);
		String profileNameKey = "dpName";
		int numParams = m_currentAction.getNumParams();
		if(numParams > 0)
		{
			profileNameKey = m_currentAction.getParamAt(0);
		}	
		String profileName = m_binder.getLocal(profileNameKey);
		
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
		DocProfileManager.deleteProfile(storageName, profileName, m_service);
		for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
		{
			String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
			DocProfileManager.deleteRule(storageName, ruleName, m_service);
		}
		
		// If we deleted a top-level profile, all links have to revert back to the deleted profile
		// and checkboxes have to lose the deleted profile option
		// At this point, the easy thing to do is just flush all caches and start over again with the caching
		m_binder.putLocal("numTopics", "1");
		m_binder.putLocal("topicString1", "updateKeyByName:pne_portal:touchCacheKey:touchCacheKey");
		m_binder.putLocal("touchCacheKey", "1");
		
		ProfileStorage storage = DocProfileManager.getProfileStorage(storageName);
		CUTimedSharedObjects.setLastUpdatedTime(
			storageName.toLowerCase() + m_SPLoadedTimeStampKeySuffix, 
			"file", 
			storage.getDir() + m_SPLoadedTimeStampKeyFileName);
	}
	
	/**
	 * Get the limit access information for the wizard page.
	 */
	public void spGetProfileLimitAccess() 
		throws DataException, ServiceException
	{
		UserData userData = m_service.getUserData();
		int readPriv = 1;
		int writePriv = 2;
		
		// Get the security groups
		String[] groupFields = {"dSecurityGroup"};
		DataResultSet checkinGroupSet = new DataResultSet(groupFields);
		m_binder.addResultSet("SPCheckinGroups", checkinGroupSet);
		DataResultSet searchGroupSet = new DataResultSet(groupFields);
		m_binder.addResultSet("SPSearchGroups", searchGroupSet);
		
		Vector groupList = SharedObjects.getOptList("securityGroups");
		int numGroups = groupList.size();
		for(int i = 0; i < numGroups; i++)
		{
			String curGroup = (String)groupList.elementAt(i);
			Vector row = new Vector();
			row.addElement(curGroup);
			int curGroupPriv = SecurityUtils.determineGroupPrivilege(userData, curGroup);
			if((curGroupPriv & writePriv) == writePriv)
			{
				checkinGroupSet.addRow(row);
			}
			if((curGroupPriv & readPriv) == readPriv)
			{
				searchGroupSet.addRow(row);
			}
		}
		
		// Get the security accounts
		String[] accountFields = {"dDocAccount"};
		DataResultSet checkinAccountSet = new DataResultSet(accountFields);
		m_binder.addResultSet("SPCheckinAccounts", checkinAccountSet);
		DataResultSet searchAccountSet = new DataResultSet(accountFields);
		m_binder.addResultSet("SPSearchAccounts", searchAccountSet);
		
		Vector accountList = SharedObjects.getOptList("docAccounts");
		int numAccounts = accountList.size();
		for(int i = 0; i < numAccounts; i++)
		{
			String curAccount = (String)accountList.elementAt(i);
			Vector row = new Vector();
			row.addElement(curAccount);
			if(SecurityUtils.isAccountAccessible(userData, curAccount, writePriv))
			{
				checkinAccountSet.addRow(row);
			}
			if(SecurityUtils.isAccountAccessible(userData, curAccount, readPriv))
			{
				searchAccountSet.addRow(row);
			}
		}
		
		// Get the roles
		String[] roleFields = {"dRole"};
		DataResultSet roleSet = new DataResultSet(roleFields);
		boolean isUserAdmin = SecurityUtils.isUserOfRole(userData, "admin");
		Vector roleList = SharedObjects.getOptList("roles");
		int numRoles = roleList.size();
		for(int i = 0; i < numRoles; i++)
		{
			String curRole = (String)roleList.elementAt(i);
			if(isUserAdmin || SecurityUtils.isUserOfRole(userData, curRole))
			{			
				Vector row = new Vector();
				row.addElement(curRole);
				roleSet.addRow(row);
			}
		}
		m_binder.addResultSet("SPRoles", roleSet);
	}
	
	/**
	 * Update the limit access information for the wizard page.
	 */
	public void spUpdateProfileLimitAccess()
		throws DataException, ServiceException
	{
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		SPProfileUtils.updateLimitAccessValues(m_binder, profileBinder, false);
	}
	
	/**
	 * Updates the search order fields and directions in the cached profile data object.
	 */
	public void spUpdateProfileSearchOrder()
		throws DataException, ServiceException
	{
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		
		profileBinder.removeResultSet("DpSearchFields");
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("DpSearchFields");
		if(drset == null)
		{
			return;
		}
		
		String[] sortColumns = SPProfileUtils.m_searchOrderFieldColumns;
		ResultSetUtils.createInfoList(drset, sortColumns, true);
		
		// Add the result set to the profile binder
		profileBinder.addResultSet("DpSearchFields", drset);
	}
	
	/**
	 * Get the non-group rule information for the wizard page.
	 */
	public void spGetNonGroupRuleInfo() 
		throws DataException, ServiceException
	{
		String storageName = SPUtils.getStorageName(m_binder);
		String profileName = m_binder.getLocal("dpName");
		String ruleName = SPRuleUtils.getNonGroupRuleName(profileName);
		DataBinder ruleBinder = SPRuleUtils.getRuleInfo(storageName, ruleName, false, true, m_service);
				
		// If it's a new rule, then don't send down a null rule object
		if(ruleBinder == null)
		{
			ruleBinder = new DataBinder();
		}
		m_service.setCachedObject("SPRuleData", ruleBinder);
	}
	
	/**
	 * Updates the non-group rule.
	 */
	public void spUpdateNonGroupRule()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		String profileName = m_binder.getLocal("dpName");
		String ruleName = SPRuleUtils.getNonGroupRuleName(profileName);
		
		// Assign the name and description. The description is generated from the profile name.
		ruleBinder.putLocal("dpRuleName", ruleName);
		String ruleDesc = SPRuleUtils.getRuleDescription(profileName);
		ruleBinder.putLocal("dpRuleDescription", ruleDesc);
		SPRuleUtils.getOrAddFields(ruleBinder);
		
		// Create the rule if it's new. An update is handled automatically by
		// overwriting the whole rule object.
		String storageName = SPUtils.getStorageName(m_binder);
		DocProfileData ruleData = DocProfileManager.getRule(storageName, ruleName, m_service);
		boolean isCreate = ruleData == null;
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		SPProfileUtils.addProfileFlag(ruleBinder);
		SPProfileUtils.setGlobalValues(profileBinder, ruleBinder);
		DocProfileManager.createOrUpdateRule(storageName, ruleName, ruleBinder, isCreate, m_service);
		SPProfileUtils.addRule(profileBinder, ruleName);
	}
	
	/**
	 * Executes a Java service action. This dynamic command can be used to run checks and other
	 * Java actions which cannot be run through outside scripting.
	 */
	public void spRunRuleAction()
		throws DataException, ServiceException
	{
		String ruleAction = m_binder.getLocal("spRuleAction");
		if(ruleAction != null)
		{
			m_service.doCode(ruleAction);
		}
	}
	
	/**
	 * Get the rule's field configurations
	 */
	public void spGetProfileFieldConfigurations()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		DataResultSet excludedSet = SPRuleUtils.getExcludedFields(ruleBinder);
		m_binder.addResultSet("ExcludedFields", excludedSet);
		DataResultSet hiddenSet = SPRuleUtils.getHiddenFields(ruleBinder);
		m_binder.addResultSet("HiddenFields", hiddenSet);
		DataResultSet infoOnlySet = SPRuleUtils.getInfoOnlyFields(ruleBinder);
		m_binder.addResultSet("InfoOnlyFields", infoOnlySet);
		
		DataResultSet requiredSet = SPRuleUtils.getRequiredFields(ruleBinder);
		m_binder.addResultSet("RequiredFields", requiredSet);
		
	}

	/**
	 * Update the rule field configurations
	 */
	public void spUpdateProfileFieldConfigurations()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		// First delete all the configuration in the rule binder
		SPRuleUtils.clearConfigurationFields(ruleBinder);
		ResultSet excludedSet = m_binder.getResultSet("ExcludedFields");
		if(excludedSet != null)
		{
			FieldInfo[] fi = ResultSetUtils.createInfoList(excludedSet, SPRuleUtils.m_configurationFieldColumns, true);
			for(excludedSet.first(); excludedSet.isRowPresent(); excludedSet.next())
			{
				String field = excludedSet.getStringValue(fi[0].m_index);
				SPRuleUtils.addExcludedField(ruleBinder, field);
			}
		}
		ResultSet hiddenSet = m_binder.getResultSet("HiddenFields");
		if(hiddenSet != null)
		{
			FieldInfo[] fi = ResultSetUtils.createInfoList(hiddenSet, SPRuleUtils.m_configurationFieldColumns, true);
			for(hiddenSet.first(); hiddenSet.isRowPresent(); hiddenSet.next())
			{
				String field = hiddenSet.getStringValue(fi[0].m_index);
				SPRuleUtils.addHiddenField(ruleBinder, field);
			}
		}
		ResultSet infoOnlySet = m_binder.getResultSet("InfoOnlyFields");
		if(infoOnlySet != null)
		{
			FieldInfo[] fi = ResultSetUtils.createInfoList(infoOnlySet, SPRuleUtils.m_configurationFieldColumns, true);
			for(infoOnlySet.first(); infoOnlySet.isRowPresent(); infoOnlySet.next())
			{
				String field = infoOnlySet.getStringValue(fi[0].m_index);
				SPRuleUtils.addInfoOnlyField(ruleBinder, field);
			}
		}		
		ResultSet requiredSet = m_binder.getResultSet("RequiredFields");
		if(requiredSet != null)
		{
			FieldInfo[] fi = ResultSetUtils.createInfoList(requiredSet, SPRuleUtils.m_requiredFieldColumns, true);
			for(requiredSet.first(); requiredSet.isRowPresent(); requiredSet.next())
			{
				String field = requiredSet.getStringValue(fi[0].m_index);
				String requiredMsg = requiredSet.getStringValue(fi[1].m_index);
				if(SPUtils.isValueMissing(requiredMsg))
				{
					SPUtils.throwException("csSPRequiredMessageNotSpecified", m_service, field);
				}
				SPRuleUtils.addRequiredField(ruleBinder, field, requiredMsg);
			}
		}
		
	}
	/**
	 * Get the field format data for the wizard page
	 */
	public void spGetProfileFieldFormats() 
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		DataResultSet drset = SPRuleUtils.getFieldFormats(ruleBinder);
		m_binder.addResultSet("FormatFields", drset);
	}
	
	/**
	 * Update the field format data for the wizard page
	 */
	public void spUpdateProfileFieldFormats()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		// Clear the existing formats
		SPRuleUtils.clearFieldFormats(ruleBinder);
		
		// Get the formatting information
		ResultSet rset = m_binder.getResultSet("FormatFields");		
		if(rset == null)
		{
			return;
		}
		
		// Add the updates
		for(rset.first(); rset.isRowPresent(); rset.next())
		{
			String field = ResultSetUtils.getValue(rset, "dField");
			if(SPUtils.isValueMissing(field))
			{
				// Skip rows without a field
				continue;
			}
			String format = ResultSetUtils.getValue(rset, "dFormat");
			String isShowOnCheckinStr = ResultSetUtils.getValue(rset, "dIsShowOnCheckin");
			boolean isShowOnCheckin = StringUtils.convertToBool(isShowOnCheckinStr, false);			
			if(SPUtils.isValueMissing(format))
			{
				SPUtils.throwException("csSPFormatMissing", m_service, field);
			}
			SPRuleUtils.addFieldFormat(ruleBinder, field, format, isShowOnCheckin);
		}
	}

	/**
	 * Get the field default data for the wizard page
	 */
	public void spGetProfileFieldDefaults() 
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		DataResultSet drset = SPRuleUtils.getFieldDefaults(ruleBinder);
		m_binder.addResultSet("DefaultFields", drset);
	}
	
	/**
	 * Update the field defaults data for the wizard page
	 */
	public void spUpdateProfileFieldDefaults()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		// Clear the existing defaults
		SPRuleUtils.clearFieldDefaults(ruleBinder);
		
		// Get the default information
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("DefaultFields");		
		if(drset == null)
		{
			return;
		}
		
		// Process the default values
		String[] defaultColumns = SPRuleUtils.m_defaultFieldColumns;
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, defaultColumns, true);
		for(drset.first(); drset.isRowPresent(); drset.next())
		{
			String field = drset.getStringValue(fi[0].m_index);
			String defaultValue = drset.getStringValue(fi[1].m_index);
			
			// Unescape the embedded line feeds
			defaultValue = StringUtils.removeEscapeChars(defaultValue, '\n', '^');			
			String isCustomStr = drset.getStringValue(fi[2].m_index);	
			boolean isCustom = StringUtils.convertToBool(isCustomStr, false);			
			if(SPUtils.isValueMissing(defaultValue))
			{
				SPUtils.throwException("csSPDefaultValueMissing", m_service, field);
			}
			SPRuleUtils.addFieldDefault(ruleBinder, field, defaultValue, isCustom);
		}
	}

	/**
	 * Get the field derived data for the wizard page
	 */
	public void spGetProfileFieldDerived()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		DataResultSet drset = SPRuleUtils.getFieldDerived(ruleBinder);
		m_binder.addResultSet("DerivedFields", drset);
		
		// We also need the list of hidden fields to show in the dropdown
		DataResultSet hiddenSet = SPRuleUtils.getHiddenFields(ruleBinder);
		m_binder.addResultSet("HiddenFields", hiddenSet);
	}	
	
	/**
	 * Update the field derived data for the wizard page
	 */
	public void spUpdateProfileFieldDerived()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		// Clear the existing derived values
		SPRuleUtils.clearFieldDerived(ruleBinder);
		
		// Get the derived information
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("DerivedFields");		
		if(drset == null)
		{
			return;
		}
		
		// Process the derived values
		String[] derivedColumns = SPRuleUtils.m_derivedFieldColumns;
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, derivedColumns, true);
		for(drset.first(); drset.isRowPresent(); drset.next())
		{
			String field = drset.getStringValue(fi[0].m_index);
			String derivedValue = drset.getStringValue(fi[1].m_index);
			
			// Unescape the embedded line feeds
			derivedValue = StringUtils.removeEscapeChars(derivedValue, '\n', '^');			
			String isCustomStr = drset.getStringValue(fi[2].m_index);	
			boolean isCustom = StringUtils.convertToBool(isCustomStr, false);			
			if(SPUtils.isValueMissing(derivedValue))
			{
				SPUtils.throwException("csSPDerivedValueMissing", m_service, field);
			}
			SPRuleUtils.addFieldDerived(ruleBinder, field, derivedValue, isCustom);
		}
	}

	/**
	 * Get the field labels
	 */
	public void spGetProfileFieldLabels() 
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		DataResultSet drset = SPRuleUtils.getFieldLabels(ruleBinder);
		m_binder.addResultSet("LabelFields", drset);
	}
	
	/**
	 * Updates the field labels
	 */
	public void spUpdateProfileFieldLabels()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		// Clear the existing labels
		SPRuleUtils.clearFieldLabels(ruleBinder);
		
		// Get the label information
		ResultSet labelSet = m_binder.getResultSet("LabelFields");		
		if(labelSet == null)
		{
			return;
		}
		
		// Process the labels
		String[] labelColumns = SPRuleUtils.m_labelFieldColumns;
		FieldInfo[] fi = ResultSetUtils.createInfoList(labelSet, labelColumns, true);
		for(labelSet.first(); labelSet.isRowPresent(); labelSet.next())
		{
			String field = labelSet.getStringValue(fi[0].m_index);
			String label = labelSet.getStringValue(fi[1].m_index);
			if(SPUtils.isValueMissing(label))
			{
				SPUtils.throwException("csSPRuleFieldLabelNotSpecified", m_service, field);
			}
			SPRuleUtils.addFieldLabel(ruleBinder, field, label);
		}
	}
	
	/**
	 * Get the field descriptions
	 */
	public void spGetProfileFieldDescriptions() 
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		DataResultSet drset = SPRuleUtils.getFieldDescriptions(ruleBinder);
		m_binder.addResultSet("DescriptionFields", drset);
	}
	
	/**
	 * Updates the field descriptions
	 */
	public void spUpdateProfileFieldDescriptions()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		// Clear the existing descriptions
		SPRuleUtils.clearFieldDescriptions(ruleBinder);
		
		// Get the description information
		ResultSet descriptionSet = m_binder.getResultSet("DescriptionFields");		
		if(descriptionSet == null)
		{
			return;
		}
		
		// Add the descriptions
		String[] descriptionColumns = SPRuleUtils.m_descriptionFieldColumns;
		FieldInfo[] fi = ResultSetUtils.createInfoList(descriptionSet, descriptionColumns, true);
		for(descriptionSet.first(); descriptionSet.isRowPresent(); descriptionSet.next())
		{
			String fieldName = descriptionSet.getStringValue(fi[0].m_index);
			String description = descriptionSet.getStringValue(fi[1].m_index);
			if(SPUtils.isValueMissing(description))
			{
				SPUtils.throwException("csSPRuleFieldDescriptionNotSpecified", m_service, fieldName);
			}
			String longDescription = descriptionSet.getStringValue(fi[2].m_index);	
			
			// Unescape the embedded line feeds
			longDescription = StringUtils.removeEscapeChars(longDescription, '\n', '^');
			SPRuleUtils.addFieldDescription(ruleBinder, fieldName, description, longDescription);
		}
	}
	
	/**
	 * Get the field restricted option
	 */
	public void spGetProfileFieldRestrictedOptions() 
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		DataResultSet drset = SPRuleUtils.getFieldRestrictedOptions(ruleBinder);
		m_binder.addResultSet("RestrictedFields", drset);
	}
	
	/**
	 * Updates the field restricted options
	 */
	public void spUpdateProfileFieldRestrictedOptions()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		
		// Clear the existing restricted options
		SPRuleUtils.clearFieldRestrictedOptions(ruleBinder);
		
		// Get the restricted options information
		ResultSet restrictedSet = m_binder.getResultSet("RestrictedFields");		
		if(restrictedSet == null)
		{
			return;
		}
		
		// Add the restricted options
		String[] restrictedColumns = SPRuleUtils.m_restrictedFieldColumns;
		FieldInfo[] fi = ResultSetUtils.createInfoList(restrictedSet, restrictedColumns, true);
		for(restrictedSet.first(); restrictedSet.isRowPresent(); restrictedSet.next())
		{
			String fieldName = restrictedSet.getStringValue(fi[0].m_index);
			String options = restrictedSet.getStringValue(fi[1].m_index);
			SPRuleUtils.addFieldRestrictedOptions(ruleBinder, fieldName, options);
		}
	}
	
	/**
	 * Get the profile groups, used for the alternate wizard page
	 */
	public void spGetProfileGroups()
		throws DataException, ServiceException
	{
		String storageName = SPUtils.getStorageName(m_binder);
		
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(m_binder);
		String[] groupColumns = SPRuleUtils.getGroupColumns();
		int numColumns = groupColumns.length;
		DataResultSet groupSet = new DataResultSet(groupColumns);
		
		for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
		{
			String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
			if(!SPRuleUtils.isGroupRule(ruleName))
			{
				continue;
			}
			DataBinder ruleBinder = SPRuleUtils.getRuleInfo(storageName, ruleName, false, false, m_service);
					
			// Skip rules that could not be loaded
			if(ruleBinder == null)
			{
				continue;
			}
			
			Vector row = new Vector();
			for(int i = 0; i < numColumns; i++)
			{
				String fieldName = groupColumns[i];
				// The group fields are extracted from the nested result set below
				// as a comma separated list of field names
				if(fieldName.equals("dpRuleGroupFields"))
				{
					continue;
				}
				String fieldValue = ruleBinder.getLocal(fieldName);
				if(fieldValue == null)
				{
					fieldValue = "";
				}
				row.addElement(fieldValue);
			}
			
			// Get the group fields
			String groupFields = "";
			DataResultSet fieldSet = SPRuleUtils.getOrAddFields(ruleBinder);
			for(fieldSet.first(); fieldSet.isRowPresent(); fieldSet.next())
			{
				String fieldName = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
				groupFields = SPUtils.addValueToString(groupFields, fieldName, ",");
			}
			row.addElement(groupFields);
			groupSet.addRow(row);
		}
		m_binder.addResultSet("ProfileGroups", groupSet);
	}
	
	/**
	 * Update the profile groups for the alternate wizard page
	 */
	public void spUpdateProfileGroups()
		throws DataException, ServiceException
	{
		String storageName = SPUtils.getStorageName(m_binder);	
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		String profileName = profileBinder.getLocal("dpName");
		
		// First obtain all the group rules, from the profile binder. We need to be
		// able to remove them if they are no longer used.
		// At the same time, we'll also need to save the non-group profile row so that
		// we can add it back before adding all the group rules.
		Properties oldRuleMap = new Properties();
		Vector nonGroupRuleValues = null;
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
		for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
		{
			String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
			if(SPRuleUtils.isGroupRule(ruleName))
			{
				oldRuleMap.put(ruleName, "1");
			}
			else
			{
				// Get the non-group rule values to add back in when we're done
				nonGroupRuleValues = ruleSet.getCurrentRowValues();
			}
		}
		ruleSet.removeAll();
		if(nonGroupRuleValues != null)
		{
			ruleSet.addRow(nonGroupRuleValues);
		}
		
		// Write out the group rules. Each group needs a name and a header.
		
		DataResultSet groupSet = (DataResultSet)m_binder.getResultSet("ProfileGroups");	
		if(groupSet != null)
		{
			String[] groupColumns = SPRuleUtils.getGroupColumns();
			ResultSetUtils.createInfoList(groupSet, groupColumns, true);
			for(groupSet.first(); groupSet.isRowPresent(); groupSet.next())
			{
				String groupName = ResultSetUtils.getValue(groupSet, "dpRuleGroupName");
				if(SPUtils.isValueMissing(groupName))
				{
					SPUtils.throwException("csSPRuleGroupNameNotSpecified", m_service);
				}
				
				// We need the group header, which is required
				String groupHeader = ResultSetUtils.getValue(groupSet, "dpRuleGroupHeader");
				if(SPUtils.isValueMissing(groupHeader))
				{
					SPUtils.throwException("csSPRuleGroupHeaderNotSpecified", m_service, groupName);
				}				
				
				// If the group name already exists, we'll do an update, else a create
				String ruleName = SPRuleUtils.getGroupRuleName(profileName, groupName);
				boolean isCreate = true;
				if(oldRuleMap.remove(ruleName) != null)
				{
					isCreate = false;
				}
				
				// Create the rule. Overwrite the entire rule binder since this is the simplest way
				// to update. If we choose to treat updating the rule binder as a partial update, for example
				// for fields which are there but not represented in this page (like the configuration fields), 
				// this will have to change.
				DataBinder ruleBinder = new DataBinder();
				Properties groupProps = groupSet.getCurrentRowProps();
				SPRuleUtils.updateProfileGroup(profileName, groupName, groupProps, ruleBinder);
				SPProfileUtils.addProfileFlag(ruleBinder);
			
				// The group rule uses the same global values as the non-group rule, so we can just set them
				// directly off the profile binder.
				SPProfileUtils.setGlobalValues(profileBinder, ruleBinder);
				DocProfileManager.createOrUpdateRule(storageName, ruleName, ruleBinder, isCreate, m_service);
			
				// Add the new row to the associated rule list
				Properties ruleProps = new Properties();
				
				// Force the addition of this group rule to the top of the rule list. Otherwise,
				// if an existing group rule is specified first and a new group rule second,
				// the active result set will be the new group rule profile but all the field settings
				// and conditions will be for the first group rule (the old one).
				ruleProps.put("dpRuleName", ruleName);
				ruleProps.put("dpRulePriority", "top");
				SPUtils.addResultSetRow(ruleSet, ruleProps);
			}
		}
		
		// Anything left in the map is a group rule which was removed. So now delete its associated rule.
		for(Enumeration en = oldRuleMap.keys(); en.hasMoreElements();)
		{
			String ruleName = (String)en.nextElement();
			DocProfileManager.deleteRule(storageName, ruleName, m_service);
		}
	}
	
	/**
	 * Get the activation conditions for a profile.
	 */
	public void spGetProfileActivationConditions()
		throws DataException, ServiceException
	{
		DataBinder ruleBinder = (DataBinder)m_service.getCachedObject("SPRuleData");
		boolean isConditions = DataBinderUtils.getBoolean(ruleBinder, "dpRuleHasActivationCondition", false);
		if(!isConditions)
		{
			return;
		}
		
		// Get the activation conditions
		ResultSet conditionSet = ruleBinder.getResultSet("ActivationRuleClauses");
		if(conditionSet != null && conditionSet.first())
		{
			String conditionPrefix = "dpCondition";
			String[] conditionColumns = {"dpEvent", "dpAction", "dpFlag"};
			int numColumns = conditionColumns.length;
			for(int i = 0; i < numColumns; i++)
			{
				String conditionListStr = ResultSetUtils.getValue(conditionSet, conditionColumns[i]);
				Vector conditionList = StringUtils.parseArrayEx(conditionListStr, ',', '^', true);
				int numConditions = conditionList.size();
				for(int j = 0; j < numConditions; j++)
				{
					String condition = (String)conditionList.elementAt(j);
					m_binder.putLocal(conditionPrefix + condition, "1");
				}
			}
		}
		
		// If there is custom script, this has to be put in to the conditions
		boolean isCustomScript = DataBinderUtils.getBoolean(ruleBinder, "dprActivationIsCustom", false);
		if(isCustomScript)
		{
			String customScript = ruleBinder.getLocal("dprActivationExtraCustomScript");
			if(customScript != null)
			{
				m_binder.putLocal("dpConditionExtraCustomScript", customScript);
			}
		}
		
		boolean isHasConditions = DataBinderUtils.getBoolean(ruleBinder, "dpRuleHasActivationCondition", false);
		if(isHasConditions)
		{
			m_binder.putLocal("dpRuleHasActivationCondition", "1");
		}
	}
	
	/**
	 * Updates the activation conditions for a profile. We can collect up the given
	 * conditions and just add them to all the rules for the profile.
	 */
	public void spUpdateProfileActivationConditions()
		throws DataException, ServiceException
	{
		
		// Collect the conditions for all the rules
		DataBinder conditionBinder = SPRuleUtils.updateActivationConditions(m_binder);
		
		String storageName = SPUtils.getStorageName(m_binder);	
		DataBinder profileBinder = (DataBinder)m_service.getCachedObject("SPProfileData");
		
		// Make sure we at least have the non-group rule by itself to start with
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
		int nameIndex = ResultSetUtils.getIndexMustExist(ruleSet, "dpRuleName");
		String profileName = profileBinder.getLocal("dpName");
		String nonGroupRuleName = SPRuleUtils.getNonGroupRuleName(profileName);
		if(ruleSet.findRow(nameIndex, nonGroupRuleName) == null)
		{
			spUpdateNonGroupRule();
		}
		
		// Replace the conditions in all existing rules
		for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
		{
			String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
			DataBinder ruleBinder = SPRuleUtils.getRuleInfo(storageName, ruleName, true, true, m_service);
			SPRuleUtils.clearActivationConditions(ruleBinder);
			
			// Merge the assigned conditions to the rule
			ruleBinder.merge(conditionBinder);
			DocProfileManager.createOrUpdateRule(storageName, ruleName, ruleBinder, false, m_service);
		}
		
		// Stuff the condition binder into the cached service object, this can be used by the extra
		// custom script to populate or influence the profile where conditions are concerned
		m_service.setCachedObject("SPConditionBinder", conditionBinder);
	}
	
	//////////////////////////////////////////////////////////////
	//
	//	The following methods implement some generic operations
	//
	//////////////////////////////////////////////////////////////
	
	/**
	 * Converts a string to a result set. This is a generic method
	 * which accepts a list of local data strings representing the string results,
	 * and corresponding result set names. This converts them to result sets
	 * and adds them to the local binder.
	 */
	public void spConvertStringToResultSet()
		throws DataException
	{
		int numParams = m_currentAction.getNumParams();
		if((numParams % 2) != 0)
		{
			// The conversion strings and result set names should always
			// be 1-1
			return;
		}
		
		for(int i = 0; i < numParams; i++)
		{
			// First is the string data, second name is the result set name
			String strName = m_currentAction.getParamAt(i);
			String rsetName = m_currentAction.getParamAt(++i);
			if(SPUtils.isValueMissing(strName) || SPUtils.isValueMissing(rsetName))
			{
				continue;
			}
			if(m_binder.getResultSet(rsetName) != null)
			{
				// Don't override existing result sets
				continue;
			}
			
			String rsetStr = m_binder.getLocal(strName);
			if(SPUtils.isValueMissing(rsetStr))
			{
				continue;
			}
			
			// Convert the string into an array representing the rows of the result set.
			// The first element is the number of fields. The next properties are the
			// field names. The rest of the list is the actual result set data.
			Vector list = StringUtils.parseArrayEx(rsetStr, '\n', '\n', true);
			if(list.size() == 0)
			{
				continue;
			}
			
			// Extract the number of fields and field names
			String numFieldsStr = (String)list.remove(0);
			int numFields = NumberUtils.parseInteger(numFieldsStr, 0);
			if(numFields <= 0)
			{
				continue;
			}
			String[] fields = new String[numFields];
			for(int j = 0; j < numFields; j++)
			{
				fields[j] = (String)list.remove(0);
			}
			
			// After the fields, all the rest of the elements are the data
			DataResultSet drset = new DataResultSet(fields);
			int size = list.size();
			int numRows = size / numFields;
			for(int j = 0; j < numRows; j++)
			{
				Vector row = drset.createEmptyRow();
				for(int k = 0; k < numFields; k++)
				{
					String value = (String)list.remove(0);
					row.setElementAt(value, k);
				}
				drset.addRow(row);
			}
			
			// Add the result set to the local binder
			m_binder.addResultSet(rsetName, drset);
		}
	}
	
	/**
	 * Sets the redirect parameters to the profile info page.
	 */
	public void spRedirectToProfileInfo()
	{
		String profileItemParams = SPProfileUtils.getItemParams();
		String redirectParams = "IdcService=GET_SIMPLE_PROFILE_INFO" + profileItemParams;
		m_binder.putLocal("RedirectParams", redirectParams);
	}

	/**
	 * Sets the redirect parameters to the Simple Profiles wizard.
	 */
	public void spRedirectToWizard()
	{
		String profileItemParams = SPProfileUtils.getItemParams();
		String redirectParams = "IdcService=START_WIZARD&wdWizard=SimpleProfiles" + profileItemParams;
		m_binder.putLocal("RedirectParams", redirectParams);
	}
	
	/**
	 * Sets the redirect parameters to the staging form, which then starts the wizard.
	 */
	public void spRedirectToStaging()
	{
		String profileItemParams = SPProfileUtils.getItemParams();
		String wizardParams = "&wdWizard=SimpleProfiles" + profileItemParams;
		String redirectParams = "IdcService=SIMPLE_PROFILES_STAGING_FORM&spRedirectService=START_WIZARD" + wizardParams;
		m_binder.putLocal("RedirectParams", redirectParams);
	}
	
	
	/**
	 * Overrides this base service for the Simple Profiles wizard and collects the selected 
	 * profile data into the binder before calling the base method.
	 */
	public void cuGetWizardInfo()
		throws DataException, ServiceException
	{
		String wizardName = m_binder.getLocal("wdWizard");
		if(wizardName.equals("SimpleProfiles"))
		{
			Vector params = new Vector();
			m_service.setConditionVar("SPIsMergeData", true);
			m_service.doCodeWithActionParameters("spGetProfileInfo", params);
		}	
		
		// Call the base method
		m_service.doCodeEx("cuGetWizardInfo", this);
	}
	
	/**
	 * Gets the mappable email fields for the EML or MSG mapping type.
	 */
	public void getEvdaTecMappableFields()
		throws DataException, ServiceException
	{
		String mappingType = m_binder.get("mappingType");
		DataResultSet drset = new DataResultSet();
		if (mappingType.equals("eml")) {
			drset = SharedObjects.getTable("EvdaTecMappableFieldsEML");
		}
		else {
			drset = SharedObjects.getTable("EvdaTecMappableFieldsMSG");
		}
		m_binder.addResultSet("EvdaTecMappableFields", drset);
	}
	
	/**
	 * Combines the custom stream conversion map and the custom properties map
	 * into one result set of names and their metadata fields.
	 */
	public void getEvdaTecConversionMap()
		throws DataException, ServiceException
	{	
		DataResultSet drset = new DataResultSet (new String [] {"Name", "MetadataField"});
		DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecConversionMapCustom");
		for(drsetTemp.first(); drsetTemp.isRowPresent(); drsetTemp.next())
		{
			Vector v = new Vector();
			v.addElement(ResultSetUtils.getValue(drsetTemp, "StreamName"));
			v.addElement(ResultSetUtils.getValue(drsetTemp, "MetadataField"));
			drset.addRow(v);
		}

		// Pull in the properties map info
		drsetTemp = SharedObjects.getTable("EvdaTecPropertiesMapCustom");
		for(drsetTemp.first(); drsetTemp.isRowPresent(); drsetTemp.next())
		{
			Vector v = new Vector();
			v.addElement(ResultSetUtils.getValue(drsetTemp, "PropertyName"));
			v.addElement(ResultSetUtils.getValue(drsetTemp, "MetadataField"));
			drset.addRow(v);
		}
		
		m_binder.addResultSet("MappedEvdaTec", drset);
	}

	public void getEvdaTecEMLConversionMap()
		throws DataException, ServiceException
	{	
		DataResultSet drset = new DataResultSet (new String [] {"Name", "MetadataField"});
		DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecEMLConversionMapCustom");
		for(drsetTemp.first(); drsetTemp.isRowPresent(); drsetTemp.next())
		{
			Vector v = new Vector();
			v.addElement(ResultSetUtils.getValue(drsetTemp, "HeaderName"));
			v.addElement(ResultSetUtils.getValue(drsetTemp, "MetadataField"));
			drset.addRow(v);
		}
		
		m_binder.addResultSet("MappedEvdaTec", drset);
	}
	
	/**
	 * Reads the name/metadata field pairs from the local data named by the
	 * first parameter. The custom stream and properties mappings are updated
	 * or extended with them, merged with the system mappings, written to shared
	 * objects and serialized to the component's resource file.
	 */
	public void saveEvdaTecMappingsMSG()
		throws DataException, ServiceException
	{
		// The mappable fields used to look up each changed name
		DataResultSet drset = SharedObjects.getTable("EvdaTecMappableFieldsMSG");

		// Local result sets to hold the changes. These will be merged into and then placed back into 
		// the original result sets, which will then be serialized to the resource file.
		DataResultSet drsetStream = new DataResultSet();
		DataResultSet drsetProperties = new DataResultSet();

		// Copy the field info of the stream map and properties map into the streams and properties DataResultSets
		// created just above.
		DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecConversionMapCustom");
		drsetStream.copyFieldInfo(drsetTemp);
		drsetTemp = SharedObjects.getTable("EvdaTecPropertiesMapCustom");
		drsetProperties.copyFieldInfo(drsetTemp);

		// Set up variables to hold the values from the name and metadataField columns when walking
		// the drset
		String strName = m_currentAction.getParamAt(0);
		String mappedFields = m_binder.get(strName);
		Vector list = StringUtils.parseArrayEx(mappedFields, '\n', '\n', true);
		String name = "";
		String metadataField = "";

		// Used to hold found row
		Vector row;
		
		int size = list.size();
		int numRows = size / 2;

		for (int j = 0; j < numRows; j++) {
			// The changes that need to be made
			name = (String)list.remove(0);
			metadataField = (String)list.remove(0);
			
			// Search for name value to alert to changes
			int indexOfValue = ResultSetUtils.getIndexMustExist(drset, "Name");
			row = drset.findRow(indexOfValue, name);
			
			if (row != null) { // found name, so save changes
				// These values are needed to add a new row to Streams or Properties DataResultSet
				// if necessary
				String type = ResultSetUtils.getValue(drset, "Type");
				String desc = ResultSetUtils.getValue(drset, "Description");
				String propertyType = ResultSetUtils.getValue(drset, "PropertyType");
				
				if (type.equals("stream")) {
					// Find in the appropriate DataResultSet local map
					int index = ResultSetUtils.getIndexMustExist(drsetStream, "StreamName");
					row = drsetStream.findRow(index, name);
					if (row != null) { // previously mapped field
						index = ResultSetUtils.getIndexMustExist(drsetStream, "MetadataField");
						drsetStream.setCurrentValue(index, metadataField);
					}
					else { // not previously mapped
						// Create a new row to add to Streams DataResultSet
						Vector newRow = drsetStream.createEmptyRow();
						newRow.setElementAt(name, 0);
						newRow.setElementAt(desc, 1);
						newRow.setElementAt(metadataField, 2);
						newRow.setElementAt(propertyType, 3);
						newRow.setElementAt("-1", 4);
						newRow.setElementAt("0", 5);

						drsetStream.addRow(newRow);
					}
				}
				else if (type.equals("property"))	{
					// Find in the appropriate DataResultSet local map
					int index = ResultSetUtils.getIndexMustExist(drsetProperties, "PropertyName");
					row = drsetProperties.findRow(index, name);
					if (row != null) { // previously mapped field
						index = ResultSetUtils.getIndexMustExist(drsetProperties, "MetadataField");
						drsetProperties.setCurrentValue(index, metadataField);
					}
					else { // not previously mapped
						Vector newRow = drsetProperties.createEmptyRow();
						newRow.setElementAt(name, 0);
						newRow.setElementAt(desc, 1);
						newRow.setElementAt(metadataField, 2);
						newRow.setElementAt(propertyType, 3);
						newRow.setElementAt("0", 4);

						drsetProperties.addRow(newRow);
					}
				}
			}
		}

		// Append the custom stream maps to the original system result sets
		drsetTemp = SharedObjects.getTable("EvdaTecConversionMap");
		for (drsetTemp.first(); drsetTemp.isRowPresent();) {
			boolean isSystem = StringUtils.convertToBool(ResultSetUtils.getValue(drsetTemp, "IsSystem"), false);
			if (!isSystem) {
				drsetTemp.deleteCurrentRow();
			}
			else {
				drsetTemp.next();
			}
		}
		drsetTemp.merge("StreamName", drsetStream, false);
		SharedObjects.putTable("EvdaTecConversionMap", drsetTemp);
		SharedObjects.putTable("EvdaTecConversionMapCustom", drsetStream);
		
		// Append the custom property maps to the original system result set
		DataResultSet drsetTemp2 = SharedObjects.getTable("EvdaTecPropertiesMap");
		for (drsetTemp2.first(); drsetTemp2.isRowPresent();) {
			boolean isSystem = StringUtils.convertToBool(ResultSetUtils.getValue(drsetTemp2, "IsSystem"), false);
			if (!isSystem) {
				drsetTemp2.deleteCurrentRow();
			}
			else {
				drsetTemp2.next();
			}
		}

		drsetTemp2.merge("PropertyName", drsetProperties, false);
		SharedObjects.putTable("EvdaTecPropertiesMap", drsetTemp2);
		SharedObjects.putTable("EvdaTecPropertiesMapCustom", drsetProperties);

		// Serialize the changes to the component's resource file
		String compHdaFilePath = CompInstallUtils.computeAbsoluteComponentLocation("EvdaTec");
		String compDir = FileUtils.getDirectory(compHdaFilePath) + "/resources";
		DataBinder binder = new DataBinder();
		ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, false, true);
			// Put the result set(s) into the binder
		binder.addResultSet("EvdaTecConversionMapCustom", drsetStream);
		binder.addResultSet("EvdaTecPropertiesMapCustom", drsetProperties);

		// Write out the file
		ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, true, true);
	}

	/**
	 * Reads the name/metadata field pairs from the local data named by the
	 * first parameter. The custom header mappings are updated or extended
	 * with them, merged with the system mappings, written to shared objects and
	 * serialized to the component's resource file.
	 */
	public void saveEvdaTecMappingsEML()
		throws DataException, ServiceException
	{
		// The mappable fields used to look up each changed name
		DataResultSet drset = SharedObjects.getTable("EvdaTecMappableFieldsEML");

		// Local result set to hold the changes. This will be merged into and then placed back into 
		// the original result set, which will then be serialized to the resource file.
		DataResultSet drsetStream = new DataResultSet();

		// Copy the field info of the header map into the DataResultSet created just above.
		DataResultSet drsetTemp = SharedObjects.getTable("EvdaTecEMLConversionMapCustom");
		drsetStream.copyFieldInfo(drsetTemp);

		// Set up variables to hold the values from the name and metadataField columns when walking
		// the drset
		String strName = m_currentAction.getParamAt(0);
		String mappedFields = m_binder.get(strName);
		Vector list = StringUtils.parseArrayEx(mappedFields, '\n', '\n', true);
		String name = "";
		String metadataField = "";
		// Used to hold found row
		Vector row;
		
		int size = list.size();
		// This is the number of rows to parse through. The count is divided by 2 because each row has 
		// columns for the field name and the metadata field that it is mapped to.
		int numRows = size / 2;

		for (int j = 0; j < numRows; j++) {
			// Get name and the name of the associated metadata field
			name = (String)list.remove(0);
			metadataField = (String)list.remove(0);
			
			// Search for name value to alert to changes
			int indexOfValue = ResultSetUtils.getIndexMustExist(drset, "Name");
			row = drset.findRow(indexOfValue, name);
			
			if (row != null) { // found name, so save changes
				// This value is needed to add a new row if necessary
				String propertyType = ResultSetUtils.getValue(drset, "PropertyType");
				
				// Find in the appropriate DataResultSet local map
				int index = ResultSetUtils.getIndexMustExist(drsetStream, "HeaderName");
				row = drsetStream.findRow(index, name);
				if (row != null) { // previously mapped field
					// Update the metadataField to which this header is mapped
					index = ResultSetUtils.getIndexMustExist(drsetStream, "MetadataField");
					drsetStream.setCurrentValue(index, metadataField);
				}
				else { // not previously mapped
					// Create a new row to add to the DataResultSet
					Vector newRow = drsetStream.createEmptyRow();
					newRow.setElementAt(name, 0);
					newRow.setElementAt(metadataField, 1);
					newRow.setElementAt(propertyType, 2);
					newRow.setElementAt("-1", 3);
					newRow.setElementAt("0", 4);

					drsetStream.addRow(newRow);
				}
			}
		}

		// Append the custom header maps to the original system result set
		drsetTemp = SharedObjects.getTable("EvdaTecEMLConversionMap");
		for (drsetTemp.first(); drsetTemp.isRowPresent();) {
			boolean isSystem = StringUtils.convertToBool(ResultSetUtils.getValue(drsetTemp, "IsSystem"), false);
			if (!isSystem) {
				// Ensures that only system mappings will be in the map being serialized
				drsetTemp.deleteCurrentRow();
			}
			else {
				drsetTemp.next();
			}
		}
		drsetTemp.merge("HeaderName", drsetStream, false);
		SharedObjects.putTable("EvdaTecEMLConversionMap", drsetTemp);
		SharedObjects.putTable("EvdaTecEMLConversionMapCustom", drsetStream);

		// Serialize the changes to the component's resource file
		String compHdaFilePath = CompInstallUtils.computeAbsoluteComponentLocation("EvdaTec");
		String compDir = FileUtils.getDirectory(compHdaFilePath) + "/resources";
		DataBinder binder = new DataBinder();
		ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, false, true);
			// Put the result set(s)to be serialized with the binder
		binder.addResultSet("EvdaTecEMLConversionMapCustom", drsetStream);

		// Write out the file
		ResourceUtils.serializeDataBinder(compDir, "evdatec_resources.hda", binder, true, true);
	}

	/**
	 * Reloads the profile storage if its profiles file was changed after it was last
	 * loaded into shared objects (for example by another cluster node), and records
	 * the new load time.
	 */
	public void checkProfilesFileSyncStatus(String storageName)
		throws DataException, ServiceException
	{
		ProfileStorage storage = DocProfileManager.getProfileStorage(storageName);
		
		if(CUTimedSharedObjects.checkChangedAfterLastUpdate(
			storageName.toLowerCase() + m_SPLoadedTimeStampKeySuffix, 
			"file", 
			storage.getDir() + m_SPLoadedTimeStampKeyFileName))
		{
			Report.trace("simpleprofiles", "Simple Profiles file out of sync, reloading.", null);
			storage.load();
			CUTimedSharedObjects.setLastUpdatedTime(
				storageName.toLowerCase() + m_SPLoadedTimeStampKeySuffix, 
				"file", 
				storage.getDir() + m_SPLoadedTimeStampKeyFileName);
		}
	}
	
	/**
	 * idcVersionInfo
	 * 
	 * static method to define $Rev: 122625 $
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 122625 $";
	}

}
