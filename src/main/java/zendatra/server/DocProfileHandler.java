/*
 * Maps document profiles to custom list templates, kept as rows of the ProfileViewMap table in the
 * pne_portal user topic. Service actions read request values from m_binder and build a key of the
 * form storageName:dpName. They look that key up in ProfileViewMap, or check it against the
 * profile listing and CustomListTemplates, and then record add or delete edits through the two
 * TopicEdits helpers. Those helpers only append edits to the UserTopicEdits result set and cache
 * it on m_service; they never touch a ProfileViewMap result set loaded earlier. Lookups assume the
 * row order profileKey, dpName, dpStorageName, customListTemplateId, baseTemplateId.
 */
package zendatra.server;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.shared.ProfileUtils;
import zendatra.shared.TopicInfo;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class DocProfileHandler extends ServiceHandler
{
	/**
	 * Save profile to list template mapping data.
	 */
	@IdcServiceAction
	public void saveProfileViewMapValues()
		throws DataException, ServiceException
	{
		String selectedSearchProfiles = m_binder.getLocal("selectedSearchProfiles");
		// The submitted profile keys become a list, so the loop below can test each listed profile
		// by exact string match against its profileKey column.
		List<String> selectedSearchProfilesList = StringUtils.makeListFromSequenceSimple(selectedSearchProfiles);
		String listTemplateId = m_binder.getLocal("customListTemplateId");
		String baseTemplateId = m_binder.getLocal("baseTemplateId");
		String oldListTemplateId = m_binder.getLocal("oldListTemplateId");
		// The listing carries a profileKey column alongside dpName and dpStorageName, so the
		// selection list can be matched without rebuilding keys here.
		DataResultSet profileSetWithKey = DocProfileManager.getListingSetWithKey("Document", m_service);
		// This may be null when the pne_portal topic is unavailable; only the delete branch below
		// depends on it, and that branch checks for null first.
		DataResultSet profileViewMap = loadProfileViewMap();		

		Report.trace("docprofile", "Saving profile view mappings.", null);
		// The cursor is rewound because the listing may be shared and left positioned elsewhere;
		// without this the loop could start past some rows.
		profileSetWithKey.first();

		// enumerate all profiles with their profileKey, dpName and dpStorageName values.
		// If the profileKey exists in the submitted list of profiles, the mapping is added or updated.
		// Otherwise an existing mapping to the current or old listTemplateId is deleted for that profileKey.

		while (profileSetWithKey.isRowPresent())
		{
			String profileKey = profileSetWithKey.getStringValueByName("profileKey");
			String dpName = profileSetWithKey.getStringValueByName("dpName");
			String dpStorageName = profileSetWithKey.getStringValueByName("dpStorageName");

			// Selected profiles are always written, even if already mapped to the same template,
			// so the newest listTemplateId and baseTemplateId replace whatever row the key had.
			if (selectedSearchProfilesList.contains(profileKey)) // profile was selected by the admin, so add/update the mapping.
			{
				addProfileViewMappingUsingTopicEdits(profileKey, dpName, dpStorageName, listTemplateId, baseTemplateId);
			}
			else
			{
				// if it wasn't selected and is mapped to the current or old listTemplateId then delete the row.
				if (profileViewMap != null && !profileViewMap.isEmpty())
				{
					Vector<String> row = profileViewMap.findRow(0, profileKey); // check if corresponding row present in profileViewMap
					// Column 3 is customListTemplateId. Unselected profiles mapped to some third
					// template are left alone, so one save never undoes another template's
					// choices. If oldListTemplateId is absent, the second equals is simply false.
					if (row != null && (row.get(3).equals(listTemplateId) || row.get(3).equals(oldListTemplateId)))
					{
						deleteProfileViewMappingUsingTopicEdits(profileKey);
					}
				}
			}
			// Advancing sits outside both branches so every listing row is visited exactly once,
			// whichever branch ran.
			profileSetWithKey.next();
		}
	}

	/**
	 * Find the configured listTemplateId and baseTemplateId for the profile and add it to the binder.
	 */
	@IdcServiceAction
	public void loadMappedProfileViewForRequest()
	{
		// The flag defaults to true, so a request must explicitly set UseDefaultProfileView to
		// false to skip loading the mapped view.
		if (DataBinderUtils.getBoolean(m_binder, "UseDefaultProfileView", true)) // by default using default screen
		{
			String dpName = m_binder.getLocal("dpName");
			String dpStorageName = m_binder.getLocal("dpStorageName");

			// Without a profile name no key can be built, so the binder is left unchanged and the
			// request proceeds with its own template values.
			if (dpName == null || dpName.length() == 0)
			{
				return;
			}

			// Only null is replaced here. For example, dpName Invoice with no storage name becomes
			// the key DocumentProfiles:Invoice.
			if (dpStorageName == null)
			{
				dpStorageName = "DocumentProfiles";
			}
			String profileKey = dpStorageName + ":" + dpName;

			DataResultSet profileViewMap = loadProfileViewMap();
			if (profileViewMap != null)
			{
				Vector<String> val = profileViewMap.findRow(0, profileKey);
				if (val != null) // found the profile in profile view map
				{
					// listTemplateId and customTemplateId both receive column 3, so templates
					// reading either name see the same mapped view; column 4 supplies the base
					// template.
					m_binder.putLocal("listTemplateId", val.get(3).toString());
					m_binder.putLocal("customTemplateId", val.get(3).toString());
					m_binder.putLocal("baseTemplateId", val.get(4).toString());

					Report.trace("docprofile", "Setting default view template for profile " + dpName + " to " +val.get(3).toString(), null);
				}
			}
		}
	}

	/**
	 * Loads DocumentProfiles table having profileKey as key in the binder.
	 */
	@IdcServiceAction
	public void loadDocProfileTableWithKey()
		throws ServiceException, DataException
	{
		// The check and the profile set below run only for the list template search-result edit
		// page; any other page leaves the binder untouched.
		if (m_binder.getLocal("Page") != null && m_binder.getLocal("Page").startsWith("LIST_TEMPLATE_EDIT_SEARCH_RESULT"))
		{
			// Both cleanups queue deletions for stale rows before the page is built, so orphaned
			// mappings are dropped on the next topic update rather than shown.
			validateProfileViewMapForProfiles();	// validate profile view map for each profile
			validateProfileViewMapForTemplates(); // validate profile view map for each listTemplateId

			Report.trace("docprofile", "Getting DocumentProfile with 'profileKey'", null);
			DataResultSet profileSetWithKey = DocProfileManager.getListingSetWithKey("Document", m_service);
			m_binder.addResultSet("DocumentProfiles", profileSetWithKey);
			// An empty dpTriggerValue is supplied when none was sent, so page code reading it gets
			// an empty string instead of a missing value.
			if (m_binder.getLocal("dpTriggerValue") == null)
			{
				m_binder.putLocal("dpTriggerValue", "");
			}
		}
	}

	/**
	 * Get the row for corresponding key in the profile view map and return. The method is a read only exposed by IdcService.
	 * 
	 * Required values in m_binder:
	 * 	@param dpName 				: The configured profile name.
	 * 	@param dpStorageName 		: The configured profile storage name.
	 */
	@IdcServiceAction
	public void getProfileViewMapping()
		throws DataException, ServiceException
	{
		String dpName = m_binder.getLocal("dpName");
		String dpStorageName = m_binder.getLocal("dpStorageName");

		if (dpName == null)
		{
			throw new DataException("!csDpProfileNotDefined");
		}

		// Unlike dpName, a missing or empty storage name is not an error; it falls back to the
		// default profile storage.
		if (dpStorageName == null || dpStorageName.length() == 0)
		{
			dpStorageName = "DocumentProfiles";
		}

		Report.trace("docprofile", "Trying to get profile view map details for profile " + dpName + " storageName " + dpStorageName, null);

		String profileKey = dpStorageName + ":" + dpName;
		DataResultSet profileViewMap = loadProfileViewMap();
		if (profileViewMap == null)
		{
			throw new ServiceException("!csDpProfileViewMapDoesNotExist");
		}
		// Searching column 0 matches the full storageName:dpName key, so the same dpName in two
		// storages yields two distinct rows.
		Vector row = profileViewMap.findRow(0, profileKey);

		if (row == null)
		{
			String errMsg = LocaleUtils.encodeMessage("csDpProfileDoesNotExist", null, dpName, dpStorageName);
			throw new ServiceException(errMsg);
		}

		// These names follow the ProfileViewMap column order, so the found row can be copied in
		// unchanged as the single row of ViewForProfile.
		String[] fields = new String[]{"profileKey", "dpName", "dpStorageName", "customListTemplateId", "baseTemplateId"};
		DataResultSet ViewForProfile = new DataResultSet(fields);
		ViewForProfile.addRow(row);
		m_binder.addResultSet("ViewForProfile", ViewForProfile);
	}

	/**
	 * Create a new view for profile if it doesn't exist. Throws error if (dpName, dpStorageName) already exists.
	 * To update, call editProfileViewMapping().
	 * 
	 * Required values in m_binder:
	 * 	@param dpName 				: The configured profile name.
	 * 	@param listTemplateId 		: The configured list template Id.
	 * 	@param dpStorageName 		: The configured profile storage name.
	 */
	@IdcServiceAction
	public void addProfileViewMapping()
		throws DataException, ServiceException
	{
		addOrEditProfileViewMapping(true);
	}

	/**
	 * Edits the profile view for a profile, adding it if not present.
	 * To add new one, call addProfileViewMapping().
	 * 
	 * Required values in m_binder:
	 * 	* dpName : The configured profile name.
	 * 	* listTemplateId : The configured list template Id.
	 * 	* dpStorageName : The configured profile storage name.
	 */
	@IdcServiceAction
	public void editProfileViewMapping()
		throws DataException, ServiceException
	{
		addOrEditProfileViewMapping(false);
	}

	/**
	 * Save/Update the profile view mapping for a profileName and profileStorageName.
	 *  	* dpName : The configured profile name.
	 * 		* listTemplateId : The configured list template Id.
	 * 		* dpStorageName : The configured profile storage name.
	 * @param isNew : indicates if we need to add a new view or edit an existing one
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void addOrEditProfileViewMapping(boolean isNew) 
		throws DataException, ServiceException 
	{
		String dpName = m_binder.getLocal("dpName");
		String listTemplateId = m_binder.getLocal("listTemplateId");
		String dpStorageName = m_binder.getLocal("dpStorageName");

		// The storage default is applied before validation, so validateProfileData compares
		// against DocumentProfiles when the request omitted it.
		if (dpStorageName == null || dpStorageName.length() == 0)
		{
			dpStorageName = "DocumentProfiles";
		}

		if (dpName == null)
		{
			throw new DataException("!csDpProfileNotDefined");
		}

		if (listTemplateId == null)
		{
			throw new DataException("!csListTemplateIdNotDefined");
		}

		DataResultSet profileSet = DocProfileManager.getListingSet("Document", m_service);
		// Throws unless a listing row has both this dpName and this storage name, so a mapping is
		// never recorded for an unknown profile.
		validateProfileData(dpName, dpStorageName, profileSet);

		DataResultSet customListTemplates = loadCustomUserListTemplates();
		// Validation guarantees the set is non-empty and contains this id, which is why the
		// findRow result below is used without a null check.
		validateListTemplateId(listTemplateId, customListTemplates);

		Vector<String> listTemplateRow = customListTemplates.findRow(0, listTemplateId);
		// Column 1 of CustomListTemplates gives the base template, so callers provide only the
		// custom id and the pair stays consistent with the template table.
		String baseTemplateId = listTemplateRow.get(1); // get baseTemplateId from CustomListTemplates table

		DataResultSet profileViewMap = loadProfileViewMap();
		String profileKey = dpStorageName + ":" + dpName;

		// check if we are trying to add new view for already existing (dpName,dpStorageName) pair, that should not be permitted.
		if (isNew && profileViewMap != null)
		{
			// Only the add path rejects an existing key; the edit path skips this and lets the add
			// edit replace the existing row.
			Vector<String> profileMapData = profileViewMap.findRow(0, profileKey);
			if (profileMapData != null)
			{
				String customTemplateId = profileMapData.get(3);
				String errMsg = LocaleUtils.encodeMessage("csDpNameAlreadyMapped", null, dpName, customTemplateId);
				throw new ServiceException(errMsg);
			}
		}

		// update the data in the ProfileViewMap table
		addProfileViewMappingUsingTopicEdits(profileKey, dpName, dpStorageName, listTemplateId, baseTemplateId);
	}

	/**
	 * Delete existing profile view, if does not exist ignore the operation.
	 * m_currentAction can have 3 params : "documentProfile", "simpleProfile" or "Profile"
	 * Values required in m_binder depend on paramAt(0) :
	 * 	"documentProfile" : requires "dpName" only.
	 * 	"simpleProfile" : requires "dpName" only.
	 * 	"Profile" : requires both "dpName" and "dpStorageName"
	 * 
	 * @throws DataException if required key not found in m_binder.
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void deleteProfileViewMapping()
		throws DataException, ServiceException
	{
		// The first action parameter selects how the key is built; a value other than the three
		// recognised ones makes this action do nothing.
		String deleteParam = m_currentAction.getParamAt(0);

		DataResultSet profileViewMap = loadProfileViewMap();
		// Returning before reading dpName means a missing map never raises an error here, even
		// when dpName was not supplied.
		if (profileViewMap == null) // if table does not exist, not required to delete the map as it does not exists.
		{
			return;
		}

		if (deleteParam.equals("documentProfile") || deleteParam.equals("simpleProfile") || deleteParam.equals("Profile"))
		{
			String dpName = m_binder.getLocal("dpName");

			if (dpName == null)
			{
				throw new DataException("!csDpProfileNotDefined");
			}

			String deleteProfileKey;
			if (deleteParam.equals("documentProfile"))
			{
				// The two fixed prefixes pick the storage for the caller, so only dpName is
				// needed; for example simpleProfile with dpName Memo gives
				// Document_UserSimpleProfiles:Memo.
				deleteProfileKey = "DocumentProfiles" + ":" + dpName;
			}
			else if (deleteParam.equals("simpleProfile"))
			{
				deleteProfileKey = "Document_UserSimpleProfiles" + ":" + dpName;
			}
			else
			{
				String dpStorageName = m_binder.getLocal("dpStorageName");

				if (dpStorageName == null)
				{
					throw new DataException("!csDpStorageNameNotDefined");
				}

				deleteProfileKey = dpStorageName + ":" + dpName;
			}

			// No check is made that the key exists; a delete edit is recorded either way, which
			// matches the ignore-if-absent rule in the method comment.
			deleteProfileViewMappingUsingTopicEdits(deleteProfileKey);
		}
 	}

	/**
	 * Delete existing profile view, throws error if the profile view map or the mapping does not exist.
	 * 
	 * Required values in m_binder:
	 * 	@param dpName 				: The configured profile name.
	 * 	@param dpStorageName 		: The configured profile storage name.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void deleteProfileViewMappingEx()
		throws DataException, ServiceException
	{
		DataResultSet profileViewMap = loadProfileViewMap();

		if (profileViewMap == null)
		{
			throw new ServiceException("!csDpProfileViewMapDoesNotExist");
		}

		String dpName = m_binder.getLocal("dpName");

		if (dpName == null)
		{
			throw new DataException("!csDpProfileNotDefined");
		}

		String dpStorageName = m_binder.getLocal("dpStorageName");

		if (dpStorageName == null)
		{
			throw new DataException("!csDpStorageNameNotDefined");
		}

		String deleteProfileKey = dpStorageName + ":" + dpName;

		// Existence is checked first so a missing mapping reports an error naming both dpName and
		// storage, unlike the lenient deleteProfileViewMapping.
		Vector row = profileViewMap.findRow(0, deleteProfileKey);
		if (row == null)
		{
			String errMsg = LocaleUtils.encodeMessage("csDpProfileDoesNotExist", null, dpName, dpStorageName);
			throw new ServiceException(errMsg);
		}

		deleteProfileViewMappingUsingTopicEdits(deleteProfileKey);
	}

	/**
	 * On customized list template removal, call this service along with listTemplateId to delete all profile view map for that template.
	 * 
	 * Required values in m_binder:
	 * 	@param listTemplateId 		: The configured list template Id.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void deleteProfileViewMappingsForListTemplate()
		throws DataException, ServiceException
	{
		DataResultSet profileViewMap = loadProfileViewMap();

		if (profileViewMap == null) // if table does not exist, not required to delete the map as it does not exist yet.
		{
			return;
		}

		String listTemplateId = m_binder.getLocal("listTemplateId");
		if (listTemplateId == null)
		{
			throw new DataException("!csListTemplateIdNotDefined");
		}

		// All rows whose column 3 matches the template are gathered first; each match then gets
		// its own delete edit keyed by the first element of its returned list.
		List<String>[] deleteMappings = (List<String>[]) profileViewMap.findRows(3, listTemplateId, 0, 2); // index 3 is customListTemplateId
		Report.trace("docprofile", "Attempt to delete all profile view mapping for profiles mapped to " + listTemplateId, null);

		// If no row matches, the loop does nothing and no edits are recorded.
		for (List<String> deleteMapping : deleteMappings)
		{
			String deleteProfileKey = deleteMapping.get(0);

			deleteProfileViewMappingUsingTopicEdits(deleteProfileKey);
		}
	}

	/**
	 * Wrapper to add a new entry in ProfileViewMap using topic edits.
	 */
	public void addProfileViewMappingUsingTopicEdits(String profileKey, String dpName, String dpStorageName, String listTemplateId, String baseTemplateId)
	{
		DataBinder valueBinder = new DataBinder();
		// The columns entry tells the topic edit which binder values form the row and in what
		// order; that order is what the index lookups elsewhere in this class rely on.
		valueBinder.putLocal("ProfileViewMap:columns", "profileKey,dpName,dpStorageName,customListTemplateId,baseTemplateId");
		valueBinder.putLocal("profileKey", profileKey);
		valueBinder.putLocal("dpName", dpName);
		valueBinder.putLocal("dpStorageName", dpStorageName);
		valueBinder.putLocal("customListTemplateId", listTemplateId);
		valueBinder.putLocal("baseTemplateId", baseTemplateId);

		Report.trace("docprofile", "Trying to add profile view mapping for profile " + dpName + " in storage " + dpStorageName + " with " + listTemplateId, null);

		// Add the edits to UserTopicEdits
		ProfileUtils.addTopicEdit("pne_portal", "addMruRowByKeyMap", "ProfileViewMap", valueBinder, m_binder);
		// Re-caching after every edit keeps the service's cached UserTopicEdits in step with the
		// binder's set as edits accumulate within one request.
		m_service.setCachedObject("UserTopicEdits", m_binder.getResultSet("UserTopicEdits"));
	}

	/**
	 * Wrapper to delete the ProfileViewMap entry for the profileKey using topic edits.
	 * To add a new row, call addProfileViewMappingUsingTopicEdits().
	 */
	public void deleteProfileViewMappingUsingTopicEdits(String profileKey)
	{
		DataBinder valueBinder = new DataBinder();
		// Only the key is supplied, under the table name, so deleteRows removes by profileKey
		// whatever template the row held.
		valueBinder.putLocal("ProfileViewMap", profileKey);

		Report.trace("docprofile", "Trying to delete profile view mapping for profileKey " + profileKey, null);
		ProfileUtils.addTopicEdit("pne_portal", "deleteRows", "ProfileViewMap", valueBinder, m_binder);
		// Same re-caching as the add wrapper, so adds and deletes from one request end up in one
		// shared UserTopicEdits set.
		m_service.setCachedObject("UserTopicEdits", m_binder.getResultSet("UserTopicEdits"));
	}

	public DataResultSet loadCustomUserListTemplates()
	{
		Report.trace("docprofile", "Loading CustomUserListTemplates table", null);
		// Returns null when the user topic cannot be obtained; callers such as
		// validateListTemplateId turn that into an error, while validateProfileViewMapForTemplates
		// treats every mapping as stale.
		TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_portal");
		DataResultSet customListTemplates = null;
		if (topicInfo != null)
		{
			ResultSet rset = topicInfo.retrieveResultSet("CustomListTemplates", m_service);
			customListTemplates = (DataResultSet) rset;
		}
		return customListTemplates;
	}

	/**
	 * Null here means the topic is unavailable; callers either skip their work or raise
	 * csDpProfileViewMapDoesNotExist, depending on whether the operation is a read, delete or
	 * cleanup.
	 */
	public DataResultSet loadProfileViewMap()
	{
		Report.trace("docprofile", "Loading ProfileViewMap table", null);
		TopicInfo topicInfo = UserProfileUtils.getTopicInfo(m_service, "pne_portal");

		DataResultSet profileViewMap = null;
		if (topicInfo != null)
		{
			ResultSet rset = topicInfo.retrieveResultSet("ProfileViewMap", m_service);
			profileViewMap = (DataResultSet) rset;
		}
		return profileViewMap;
	}

	public void validateListTemplateId(String listTemplateId, DataResultSet customListTemplates)
		throws ServiceException
	{
		Report.trace("docprofile", "Validating if listTemplateId " + listTemplateId + " exists in CustomListTemplates.", null);
		// A null or empty table raises a general error before any lookup, so an id is never
		// reported missing when no templates exist at all.
		if (customListTemplates == null || customListTemplates.isEmpty())
		{
			String errMsg = LocaleUtils.encodeMessage("csCustomListTemplatesDoNotExist", null);
			throw new ServiceException(errMsg);
		}
		else
		{
			// Column 0 holds the template id, the same column later read by
			// addOrEditProfileViewMapping.
			Vector listTemplateData = customListTemplates.findRow(0, listTemplateId);
			if (listTemplateData == null)
			{
				String errMsg = LocaleUtils.encodeMessage("csListTemplateIdDoesNotExist", null, listTemplateId);
				throw new ServiceException(errMsg);
			}
		}
		Report.trace("docprofile", "Validatated listTemplateId " + listTemplateId + " exists in CustomListTemplates.", null);
	}

	public void validateProfileData(String dpName, String dpStorageName, DataResultSet profileSet)
		throws ServiceException
	{
		Report.trace("docprofile", "Validating if profile " + dpName + " exists in profileSet.", null);

		boolean isProfileDataValid = false;
		if (profileSet == null || profileSet.isEmpty())
		{
			String errMsg = LocaleUtils.encodeMessage("csDpDefMissing_profiles", null);
			throw new ServiceException(errMsg);
		}
		else
		{
			// The null default mirrors the callers' own default, so a direct call without a
			// storage name still checks against DocumentProfiles.
			if (dpStorageName == null)
			{
				dpStorageName = "DocumentProfiles";
			}

			// The set is rewound before scanning, since it may come from a shared listing whose
			// cursor was moved by earlier use.
			profileSet.first();
			while (profileSet.isRowPresent())
			{
				String dpNameCurr = profileSet.getStringValueByName("dpName");
				String dpStorageNameCurr = profileSet.getStringValueByName("dpStorageName");
				// Both name and storage must match on the same row; a profile of that name in
				// another storage does not count.
				if (dpName.equals(dpNameCurr))
				{
					if (dpStorageName.equals(dpStorageNameCurr))
					{
						isProfileDataValid = true;
						// Returning here ends validation on the first match, so the remaining rows
						// are not scanned.
						return;
					}
				}
				profileSet.next(); // if no match found go to next row of profileSet.
			}

			if (!isProfileDataValid)
			{
				String errMsg = LocaleUtils.encodeMessage("csDpProfileDoesNotExist", null, dpName, dpStorageName);
				throw new ServiceException(errMsg);
			}
		}
		Report.trace("docprofile", "Validatated profile " + dpName + " exists in profileSet.", null);
	}

	/**
	 * Deletes profile view mapping for missing or deleted profiles.
	 */
	public void validateProfileViewMapForProfiles()
		throws DataException, ServiceException
	{
		Report.trace("docprofile", "Validating profile values present in profile view map.", null);
		DataResultSet profileSetWithKey = DocProfileManager.getListingSetWithKey("Document", m_service);
		DataResultSet profileViewMap = loadProfileViewMap();
		if (profileViewMap == null)
		{
			return;
		}
		profileViewMap.first();
		while (profileViewMap.isRowPresent())
		{
			Properties rowProps = profileViewMap.getCurrentRowProps();
			String profileKey = rowProps.getProperty("profileKey");
			// A null listing counts as having no profiles, so every mapping row is queued for
			// deletion in that case.
			if (profileSetWithKey != null && profileSetWithKey.findRow(0, profileKey) != null)
			{
				// Rows whose key is still present in the listing are kept.
				;
			}
			else // delete extra entries
			{
				Report.trace("docprofile", "Profile with profileKey " + profileKey + " doesn't exists. Deleting the mapping.", null);
				// The delete goes through topic edits rather than the loaded set, so the iteration
				// below continues over the unchanged rows.
				deleteProfileViewMappingUsingTopicEdits(profileKey);
			}
			profileViewMap.next();
		}
	}

	/**
	 * Deletes profile view mapping for missing or deleted listTemplateId
	 */
	public void validateProfileViewMapForTemplates() 
		throws DataException, ServiceException
	{
		Report.trace("docprofile", "Validating listTemplateId values present in profile view map.", null);
		DataResultSet profileViewMap = loadProfileViewMap();
		DataResultSet customListTemplates = loadCustomUserListTemplates();

		if (profileViewMap == null)
		{
			return;
		}

		profileViewMap.first();
		while (profileViewMap.isRowPresent())
		{
			Properties rowProps = profileViewMap.getCurrentRowProps();
			String profileKey = rowProps.getProperty("profileKey");
			String customListTemplateId = rowProps.getProperty("customListTemplateId");
			// A mapping stays only while its column 3 id is still a row key in
			// CustomListTemplates; a missing template table makes every mapping stale.
			if (customListTemplates != null && customListTemplates.findRow(0, customListTemplateId) != null)
			{
				;
			}
			else // delete extra entries
			{
				Report.trace("docprofile", "CustomListTemplate with customListTemplateId " + customListTemplateId + " doesn't exists. "
							+ "Deleting the mapping for " + profileKey, null);
				// Removal is by profileKey, so the profile loses its mapping and falls back to
				// whatever view applies when no row is found.
				deleteProfileViewMappingUsingTopicEdits(profileKey);
			}
			profileViewMap.next();
		}
	}

	/**
	 * =========================================================
	 * Version Info:
	 * =========================================================
	 */
	public static Object idcVersionInfo(Object obj)
	{
		// The argument is ignored and the same constant string is always returned.
		return "releaseInfo=dev,releaseRevision=$Rev: 174426 $";
	}
}
