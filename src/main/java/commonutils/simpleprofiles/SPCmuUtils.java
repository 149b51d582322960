/*
 * Builds and runs the migration of simple profiles and their rules. initSections must run first:
 * it registers a parent section and one child section per metadata set in the shared section
 * tables, and stores the section-to-set map that every later lookup depends on. Export copies each
 * profile and rule binder into the task data under keys derived from the section and item name.
 * Import reads those binders back, replaces any existing profile, and recreates the profile and
 * whichever of its rules were exported. Personalized per-user profiles follow the same path, but
 * use user-scoped storage and keys prefixed with pne_ and the user name.
 */
package commonutils.simpleprofiles;

import cmu.CmuTaskActionData;

import zendatra.common.AppObjectRepository;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DocProfileManager;
import zendatra.server.ProfileStorage;
import zendatra.server.Service;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.ComponentListManager;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.Users;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides support for exporting and importing actions for 
 * full profiles and for profile rules.
 *
 */
public class SPCmuUtils 
{
	/**
	 * Creates the metadata values for the parent and child content migration
	 * utility sections. The parent represents
	 * all sections while each child represents a single simple profile
	 * metadata set. If the ConfigMigrationUtility component is not enabled,
	 * then no sections are created.
	 */
	public static void initSections() throws DataException
	{
		// make sure the component is enabled.
		ComponentListEditor cle = ComponentListManager.getEditor();
		DataResultSet componentSet = cle.getEnabledComponentList();
		int nameIndex = ResultSetUtils.getIndexMustExist(componentSet, "name");
		String componentName = "ConfigMigrationUtility";
		// When the component is not in the enabled list, the method returns before creating the
		// map, so getMetadataSetName has nothing to read afterwards.
		if(componentSet.findRow(nameIndex, componentName) == null)
			return;
		// create the parent section entry and add it to the shared tables
		DataResultSet sectionSet = SharedObjects.getTable(
				"AllCmuSections");
		DataResultSet actionSet = SharedObjects.getTable(
				"CmuSectionActionTable");
		Properties sectionMetadataSetMap = new Properties();
		// The map is published before the loop fills it, so the same Properties object ends up
		// holding every section ID to metadata set pair.
		AppObjectRepository.putObject("SPCmuSectionMetadataSetMap",
				sectionMetadataSetMap);
		Properties sectionProps = new Properties();
		PropParameters sectionParams = new PropParameters(sectionProps);
		// prepare profiles section entries.
		sectionProps.put("CmuSectionID", "simpleprofiles");
		sectionProps.put("CmuSectionPrimaryKey", "dpName");
		sectionProps.put("CmuSectionName", "wwSPCmuSectionName");
		sectionProps.put("CmuSectionDescription", "wwSPCmuSectionDescription");
		// The parent entry names no section class, leaving it as a grouping node for the per-set
		// child sections that point to it through CmuSectionParent.
		sectionProps.put("CmuSectionClass", "");
		sectionProps.put("CmuSectionCheckDeps", "0");
		sectionProps.put("CmuSectionFieldList", "dpName,dpDescription,dpTriggerValue");
		sectionProps.put("CmuSectionCustomInclude", "");
		sectionProps.put("CmuSectionParent", "contentserver");
		Vector sectionRow = sectionSet.createRow(sectionParams);
		sectionSet.addRow(sectionRow);
		// retrieve metadata set info
		DataResultSet metaSet = SharedObjects.getTable(
				"SPMetadataSets");
		for(metaSet.first(); metaSet.isRowPresent(); metaSet.next())
		{
			String metadataSetName = ResultSetUtils.getValue(metaSet, 
					"spmName");
			String metadataSetLabel = ResultSetUtils.getValue(metaSet,
					"spmLabel");
			// Section IDs are lowercased, for example set "MySet" becomes "simpleprofiles_myset",
			// while the map still returns the set name with its original case.
			String sectionID = "simpleprofiles_" + metadataSetName.toLowerCase();
			// This string is the service parameter list that SPCmuSection.retrieveSectionItems
			// splits on '&' and '='.
			String serviceParams = "GET_SIMPLE_PROFILES&dMetadataSet=" +
				metadataSetName;
			sectionMetadataSetMap.put(sectionID, metadataSetName);
			// prepare simple profile metadata set section entry.
			sectionProps = new Properties();
			sectionParams = new PropParameters(sectionProps);
			sectionProps.put("CmuSectionID", sectionID);
			sectionProps.put("CmuSectionPrimaryKey", "dpName");
			sectionProps.put("CmuSectionName", metadataSetLabel);
			sectionProps.put("CmuSectionDescription", metadataSetLabel);
			sectionProps.put("CmuSectionClass", 
					"commonutils.simpleprofiles.SPCmuSection");
			sectionProps.put("CmuSectionCheckDeps", "0");
			sectionProps.put("CmuSectionFieldList", "dpName,dpDescription" +
					",dpTriggerField,dpTriggerValue");
			sectionProps.put("CmuSectionCustomInclude", "");
			sectionProps.put("CmuSectionParent", "simpleprofiles");
			sectionRow = sectionSet.createRow(sectionParams);
			sectionSet.addRow(sectionRow);
			// prepare section action entry
			Properties actionProps = new Properties();
			PropParameters actionParams = new PropParameters(actionProps);
			actionProps.put("CmuSectionID", sectionID);
			actionProps.put("infoAction", "service");
			actionProps.put("infoActionName", serviceParams);
			actionProps.put("infoActionTable", "SimpleProfiles");
			actionProps.put("exportAction", "");
			actionProps.put("exportActionName", "");
			actionProps.put("exportActionTable", "");
			actionProps.put("importDupAction", "");
			actionProps.put("importDupService", "");
			actionProps.put("importAddService", "");
			actionProps.put("dependencyScript", "");
			Vector actionRow = actionSet.createRow(actionParams);
			actionSet.addRow(actionRow);
		}
		// update shared tables.
		SharedObjects.putTable("AllCmuSections", sectionSet);
		SharedObjects.putTable("CmuSectionActionTable", actionSet);
	}
	
	/**
	 * Exports a single simple profile. This method will check for the
	 * presence of a rules table. If exists, then it will export each. The
	 * profile is stored using the key &lt;section>_&lt;profile> and each
	 * rule using the key &lt;section>_&lt;rule>.
	 */
	public static void exportProfile(String sectionID, String profileName,
			CmuTaskActionData taskData, ExecutionContext cxt) 
		throws DataException, ServiceException
	{
		String metadataSetName = getMetadataSetName(sectionID);
		String storageName = SPUtils.getStorageName(metadataSetName, false);
		// A profile that cannot be found is skipped silently: nothing is exported, not even the
		// trigger field.
		DocProfileData profileData = DocProfileManager.getProfile(storageName,
				profileName, cxt);
		if(profileData == null)
			return;
		DataBinder profileBinder = profileData.getData();
		String profileKey = getProfileOrRuleKey(sectionID, profileName);
		taskData.addResultBinder(profileKey, profileBinder);
		String triggerField = DocProfileManager.getTriggerField(metadataSetName, 
				cxt);
		// The trigger field is stored per section, and also as one shared result string that
		// doPostAction reads when no per-section value is present.
		taskData.addResultString("dpTriggerField", triggerField);
		taskData.addResultString("dpTriggerField_" + sectionID, triggerField);
		// Only rules listed in the profile's rule table are exported, each under the same
		// sectionID_name key form as the profile itself.
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
		if(ruleSet != null)
		{
			for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
			{
				String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
				DocProfileData ruleData = DocProfileManager.getRule(storageName,
						ruleName, cxt);
				if(ruleData != null)
				{
					DataBinder ruleBinder = ruleData.getData();
					String ruleKey = getProfileOrRuleKey(sectionID, ruleName);
					taskData.addResultBinder(ruleKey, ruleBinder);
				}
			}
		}
	}
	
	/**
	 * Processes user profiles (for personalization)
	 */
	public static void processUserProfiles(Workspace ws, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// These three objects must be cached in the context by the caller; if any is missing, the
		// method logs a message and does nothing.
		CmuTaskActionData taskData = (CmuTaskActionData) cxt.getCachedObject(
				"cmuActionData");
		String sectionID = (String) cxt.getCachedObject("cmuActionSectionID");
		DataBinder sectionBinder = (DataBinder) cxt.getCachedObject(
				"cmuActionSectionResultBinder");
		if((taskData == null) || (sectionID == null) || (sectionBinder == null))
		{
			// something appears to be wrong. Just continue like nothing else matters.
			System.out.println("SimpleProfiles:  taskData is missing.");
			return;
		}
		// Only the personalization section "pne" is handled; every other section returns here
		// without doing anything.
		if(!sectionID.equals("pne"))
			return;
		if(taskData.m_isImport)
			importUserProfiles(taskData, sectionBinder, ws, cxt);
		else
			exportUserProfiles(taskData, sectionBinder);
	}
	
	protected static void exportUserProfiles(CmuTaskActionData taskData,
			DataBinder sectionBinder) throws DataException, ServiceException
	{
		DataResultSet sectionItemSet = (DataResultSet) 
			sectionBinder.getResultSet("SectionItems");
		if(sectionItemSet == null)
			return;
		for(sectionItemSet.first(); sectionItemSet.isRowPresent(); sectionItemSet.next())
		{
			String sectionID = ResultSetUtils.getValue(sectionItemSet, "name");
			// Only item names of the form pne_<user>_pne_portal... are matched:
			// "pne_user1_pne_portal" gives user "user1", from the text between the four-character
			// prefix and "_pne_portal".
			if(sectionID.startsWith("pne_"))
			{
				int index = sectionID.indexOf("_pne_portal");
				if(index != -1)
				{
					String userName = sectionID.substring(4, index);
					exportUserProfiles(userName, taskData, sectionBinder);
				}
			}
		}
	}
	
	protected static void exportUserProfiles(String userName, 
		CmuTaskActionData taskData, DataBinder sectionBinder)
		throws DataException, ServiceException
	{
		// A fresh context carries the user's UserData so that the user-scoped storage returns that
		// user's profiles, not those of the calling context.
		ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
		Users users = (Users) (Object) SharedObjects.getTable("Users");
		UserData userData = users.getLocalUserData(userName);
		if(userData == null)
			return;
		cxt.setCachedObject("UserData", userData);
		DataResultSet metaSet = SharedObjects.getTable(
				"SPMetadataSets");
		for(metaSet.first(); metaSet.isRowPresent(); metaSet.next())
		{
			String metadataSetName = ResultSetUtils.getValue(metaSet, 
					"spmName");
			// The true argument selects the user-scoped storage for the set, which is the form
			// that is read back by importUserProfiles.
			String storageName = SPUtils.getStorageName(metadataSetName, true);
			ProfileStorage profileStorage = DocProfileManager.getProfileStorage(
					storageName);
			DataResultSet profileSet = profileStorage.getListingSet(
					cxt);
			for(profileSet.first(); profileSet.isRowPresent(); profileSet.next())
			{
				String profileName = ResultSetUtils.getValue(profileSet, "dpName");
				DocProfileData profileData = DocProfileManager.getProfile(storageName,
						profileName, cxt);
				if(profileData != null)
				{
					DataBinder profileBinder = profileData.getData();
					// Keys use the same pne_<user>_simpleprofiles_<set>_<name> form that
					// importUserProfiles parses from its section item names.
					String profileKey = getUserProfileKey(userName, metadataSetName,
							profileName);
					taskData.addResultBinder(profileKey, profileBinder);
				}
			}
			// All of the user's rules in this storage are exported, whether or not any exported
			// profile refers to them.
			ProfileStorage ruleStorage = DocProfileManager.getRuleStorage(storageName);
			DataResultSet ruleSet = ruleStorage.getListingSet(cxt);
			for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
			{
				String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
				DocProfileData ruleData = DocProfileManager.getRule(storageName, 
						ruleName, cxt);
				if(ruleData != null)
				{
					DataBinder ruleBinder = ruleData.getData();
					String ruleKey = getUserProfileKey(userName, metadataSetName,
							ruleName);
					taskData.addResultBinder(ruleKey, ruleBinder);
				}
			}
		}
	}
	
	/**
	 * Imports a full profile together with those of its rules that were
	 * exported.
	 */
	public static void importProfile(String sectionID, String profileName,
			CmuTaskActionData taskData, Workspace ws, ExecutionContext cxt) 
		throws DataException, ServiceException
	{
		String profileKey = getProfileOrRuleKey(sectionID, profileName);
		DataBinder profileBinder = taskData.getResultBinder(profileKey);
		// Profiles whose binder is absent from the task data were not exported, so they are
		// skipped without error.
		if(profileBinder == null)
			return;
		String metadataSetName = getMetadataSetName(sectionID);
		String storageName = SPUtils.getStorageName(metadataSetName, false);
		DocProfileData profileData = DocProfileManager.getProfile(storageName,
				profileName, cxt);
		if(profileData != null)
			taskData.executeService("DELETE_SIMPLE_PROFILE", profileBinder, ws);
		DocProfileManager.createOrUpdateProfile(storageName, profileName, 
				profileBinder, true, cxt);
		DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
		for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
		{
			String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
			String ruleKey = getProfileOrRuleKey(sectionID, ruleName);
			DataBinder ruleBinder = taskData.getResultBinder(ruleKey);
			// A rule is imported only when its binder was exported; any rule in the profile's list
			// without one is left unchanged.
			if(ruleBinder != null)
				DocProfileManager.createOrUpdateRule(storageName, ruleName, ruleBinder, 
					true, cxt);
		}
	}
	
	/**
	 * Imports user profiles
	 */
	protected static void importUserProfiles(CmuTaskActionData taskData,
			DataBinder sectionBinder, Workspace ws, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		DataResultSet sectionSet = (DataResultSet) sectionBinder.getResultSet(
			"SectionItems");
		if(sectionSet == null)
			return;
		// Imports run only when the context is a Service; in any other context nothing is
		// imported.
		if(!(cxt instanceof Service))
			return;
		Service service = (Service) cxt;
		service.getBinder();
		for(sectionSet.first(); sectionSet.isRowPresent(); sectionSet.next())
		{
			String pneSectionID = ResultSetUtils.getValue(sectionSet, "name");
			// For "pne_user1_simpleprofiles_set1_prof1", index is 9, the prefix "pne_user1" gives
			// user "user1", the postfix "set1_prof1" gives section "simpleprofiles_set1", and the
			// profile is "prof1".
			int index = pneSectionID.indexOf("_simpleprofiles_");
			if(index != -1)
			{
				int keyLength = "_simpleprofiles_".length();
				String pneSectionIDPrefix = pneSectionID.substring(0, index);
				String userName = pneSectionIDPrefix.substring(4);
				String pneSectionIDPostfix = pneSectionID.substring(index + keyLength);
				index = findSetSeparator(pneSectionIDPostfix);
				String profileSectionID = "simpleprofiles_" + 
					pneSectionIDPostfix.substring(0, index);
				String metadataSetName = getMetadataSetName(profileSectionID);
				String profileName = pneSectionIDPostfix.substring(index + 1);
				// Items whose names end in FieldGroup or FieldNonGroup are skipped and are not
				// imported as profiles.
				if(profileName.endsWith("FieldGroup") || profileName.endsWith(
						"FieldNonGroup"))
					continue;
				DataBinder profileBinder = taskData.getResultBinder(pneSectionID);
				if(profileBinder == null)
					continue;
				Users users = (Users) (Object) SharedObjects.getTable("Users");
				UserData userData = users.getLocalUserData(userName);
				if(userData == null)
					continue;
				// The user's data and a separate binder are cached in a new context, so the
				// deletes act on this user's storage and record their temporary files in
				// deleteBinder.
				ExecutionContextAdaptor cxt2 = new ExecutionContextAdaptor();
				cxt2.setCachedObject("UserData", userData);
				DataBinder deleteBinder = new DataBinder();
				cxt2.setCachedObject("DataBinder", deleteBinder);
				String storageName = SPUtils.getStorageName(metadataSetName, true);
				
				DocProfileData profileData = DocProfileManager.getProfile(storageName, 
						profileName, cxt2);
				if(profileData != null)
				{
					DocProfileManager.deleteProfile(storageName, profileName, cxt2);
					// The rules deleted here are the ones named in the imported profile's rule
					// list, not the ones the existing profile had.
					DataResultSet ruleSet = SPProfileUtils.getOrAddRules(
							profileBinder);
					for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
					{
						String ruleName = ResultSetUtils.getValue(ruleSet, 
								"dpRuleName");
						DocProfileManager.deleteRule(storageName, ruleName, cxt2); 
					}
					// Files collected in deleteBinder during the deletes are removed from disk
					// before the profile is recreated.
					Vector deleteList = deleteBinder.getTempFiles();
					int numToDelete = deleteList.size();
					for(int i = 0; i < numToDelete; ++i)
					{
						String deleteFilePath = (String) deleteList.elementAt(i);
						FileUtils.deleteFile(deleteFilePath);
					}
				}
				DocProfileManager.createOrUpdateProfile(storageName, profileName,
						profileBinder, true, cxt2);
				DataResultSet ruleSet = SPProfileUtils.getOrAddRules(profileBinder);
				for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
				{
					String ruleName = ResultSetUtils.getValue(ruleSet, "dpRuleName");
					// Rule binders are looked up by user-scoped keys, matching the keys written by
					// exportUserProfiles for the same user and set.
					String ruleKey = getUserProfileKey(userName, metadataSetName,
							ruleName);
					DataBinder ruleBinder = taskData.getResultBinder(ruleKey);
					if(ruleBinder != null)
						DocProfileManager.createOrUpdateRule(storageName, ruleName, 
							ruleBinder, true, cxt2);
				}
			}
		}
	}
	
	private static int findSetSeparator(String postfix)
	{
		Properties map = (Properties) AppObjectRepository.getObject(
				"SPCmuSectionMetadataSetMap");
		int index = postfix.indexOf("_");
		for(Enumeration e = map.keys(); e.hasMoreElements();)
		{
			String setPart = ((String) e.nextElement()).substring(
					"simpleprofiles_".length());
			if(postfix.startsWith(setPart + "_") && (setPart.length() > index))
				index = setPart.length();
		}
		return index;
	}
	
	protected static String getMetadataSetName(String sectionID)
	{
		// Depends on the map created by initSections; a section ID that is not in the map yields
		// null.
		Properties map = (Properties) AppObjectRepository.getObject(
				"SPCmuSectionMetadataSetMap");
		return map.getProperty(sectionID);
	}
	
	public static String getProfileOrRuleKey(String sectionID, String name)
	{
		String safeName = SPUtils.getSafeValue(name);
		// The section ID is left as it is and only the name is passed through getSafeValue, for
		// example "simpleprofiles_myset_" followed by the safe form of the name.
		String key = sectionID + "_" + safeName;
		return key;
	}
	
	protected static String getUserProfileKey(String userName, String metadataSetName,
		String profileName)
	{
		// The user name and set name are lowercased but the profile name is not, and the whole key
		// is then passed through getSafeValue.
		String profileKey = "pne_" + userName.toLowerCase() + 
			"_simpleprofiles_" + metadataSetName.toLowerCase() + "_" + profileName;
		profileKey = SPUtils.getSafeValue(profileKey);
		return profileKey;
	}
	
	public static boolean doPostAction(String type, String section,
            DataResultSet successSet, Workspace ws, CmuTaskActionData taskData,
            ExecutionContext cxt)
	{
		String metadataSetName = getMetadataSetName(section);
		String curTriggerField = DocProfileManager.getTriggerField(
				metadataSetName, cxt);
		String newTriggerField = taskData.getResultString(
				"dpTriggerField_" + section);
		if(newTriggerField == null)
			newTriggerField = taskData.getResultString("dpTriggerField");
		// With no trigger field recorded during export, there is nothing to apply and the method
		// reports success.
		if(newTriggerField == null)
			return true;
		boolean forceTriggerField = false;
		try
		{
			forceTriggerField = taskData.checkActionOption("forceTriggerField");			
		}
		catch(DataException d)
		{
			// If the option cannot be read, the error is logged and forcing stays false, so
			// processing goes on.
			taskData.error(d, "csCmuActionOptionNotFound");
		}
		try
		{
			// An existing trigger field is replaced only when forceTriggerField is set; an empty
			// or missing one is always filled with the imported value.
			if((curTriggerField == null) || (curTriggerField.length() == 0) ||
					forceTriggerField)
			{
				DocProfileManager.updateTrigger(metadataSetName, newTriggerField, 
						cxt);
			}
		}
		catch(Exception e)
		{
			taskData.error(e, "csCmuErrorDuringPostAction");
		}
		// Errors are only logged to the task, so this method returns true in every case.
		return true;		
	}
	
	/**
	 * Returns the version information of this class.
	 */
	public static Object idcVersionInfo(Object arg)
	{
	  return "releaseInfo=dev,releaseRevision=$Rev: 101934 $";
	}	
}
