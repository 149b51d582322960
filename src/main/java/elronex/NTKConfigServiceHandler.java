/*
 * Service entry points for the need-to-know admin screens. Each get method copies the cached
 * settings into the request binder and adds the lookup tables its screen needs. Each update method
 * hands the binder to NTKConfigDataUtils.updateConfigData with its section selector.
 * testNTKSecurityConfigInfo runs the real security check for a chosen user, document and access
 * level, then reports the result and the flags the check leaves among the service's cached
 * objects. It swaps the service's user data and access level for the test and puts them back at
 * the end.
 */
package elronex;

import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.WorkspaceUtils;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Vector;

//---------------------------------------------------------------------------
// Need To Know Config Service Handler
//---------------------------------------------------------------------------

public class NTKConfigServiceHandler extends ServiceHandler
{
	//------------------------------------------------------------------------
	// System Data
	//------------------------------------------------------------------------

	/**
     * Get general NTK config info.
     */
	public void getNTKConfigInfo()
		throws DataException, ServiceException
	{
		// Fills all three sections in info-only form.
		NTKConfigDataUtils.loadConfigData(m_binder);
	}

	//------------------------------------------------------------------------
	// Tool System Data
	//------------------------------------------------------------------------

	/**
     * Get NTK security config info.
     */
	public void getNTKSecurityConfigInfo()
		throws ServiceException
	{
		// Uses raw rather than info-only values, so the edit form receives plain script text.
		NTKConfigData configData = NTKConfigDataUtils.getConfigData();
		NTKConfigDataUtils.loadContentSecurityData(m_binder, configData, false);

		// Add "DocMetaDefinition"
		DataResultSet metaSet = SharedObjects.getTable("DocMetaDefinition");
		m_binder.addResultSet("DocMetaDefinition", metaSet);

		// Create special auth groups.
		int numGroups = NTKConfigDataUtils.m_authGroupList.size();

		// Starts with a fixed "All" row, then adds each group from
		// NTKConfigDataUtils.m_authGroupList with its own name as caption.
		DataResultSet groupSet = new DataResultSet(new String[] { "group", "caption" });
		Vector row = new Vector();
		row.setSize(2);
		row.setElementAt("All", 0);
		row.setElementAt("<All Special Auth Groups>", 1);

		groupSet.addRow(row);

		for (int i = 0; i < numGroups; ++i)
		{
			String group = (String)(NTKConfigDataUtils.m_authGroupList.elementAt(i));
			row = new Vector();
			row.setSize(2);
			row.setElementAt(group, 0);
			row.setElementAt(group, 1);
			groupSet.addRow(row);
		}
		m_binder.addResultSet("SpecialAuthGroups", groupSet);
	}

	/**
     * Update the NTK security config info.
     */
	public void updateNTKSecurityConfigInfo()
		throws DataException, ServiceException
	{
		NTKConfigDataUtils.updateConfigData(m_binder, NTKConfigDataUtils.CONTENT_SECURITY, m_service);
	}

	/**
     * Test the NTK security config info.
     */
	public void testNTKSecurityConfigInfo()
		throws DataException, ServiceException
	{
		String accessLevelStr = m_binder.getLocal("accessLevel");
      // A missing or unparsable accessLevel defaults to 1.
      int accessLevel = NumberUtils.parseInteger(accessLevelStr, 1);

		// Load the user data
		UserData userData = NTKUtils.loadUserData(m_binder, WorkspaceUtils.getWorkspace("user"));

		// Get doc info
		String docName = m_binder.getLocal("dDocName");
		if (docName == null)
		{
			throw new DataException("The paramter 'dDocName' is missing.");
		}

		// The first column of this query is taken as dID and put into the binder, where QdocInfo
		// then finds it.
		ResultSet rset = m_workspace.createResultSet("QlatestReleasedIDByName", m_binder);
		if (rset.isEmpty())
		{
			throw new DataException("The content ID '" + docName + "' does not exist.");
		}
		String docID = rset.getStringValue(0);
      m_binder.putLocal("dID", docID);

		rset = m_workspace.createResultSet("QdocInfo", m_binder);
		if (rset.isEmpty())
		{
			throw new DataException("The content ID '" + docName + "' does not exist.");
		}

		// checkSecurity is given this copied document row.
		DataResultSet drset = new DataResultSet();
   	drset.copy(rset);

		// Process an access check.
		UserData oldUserData = m_service.getUserData();
		m_service.setUserData(userData);
		ServiceData serviceData = m_service.getServiceData();
		int oldAccessLevel = serviceData.m_accessLevel;
		serviceData.m_accessLevel = accessLevel;
		try
		{
			// The cached flag marks this request as a test. isAccess is preset to "1" and stays so
			// only if checkSecurity returns without throwing.
			m_service.setCachedObject("isNTKSecurityTest", new Boolean(true));
			m_binder.putLocal("isAccess", "1");
			m_service.checkSecurity(drset);
		}
		catch (Exception e)
		{
			// Any exception counts as denied, and a script error cached by the check is passed
			// back to the page.
			m_binder.putLocal("isAccess", "0");

			String scriptError = (String)(m_service.getCachedObject("scriptError"));
			if (scriptError != null)
			{
				m_binder.putLocal("scriptError", scriptError);
			}
		}

		// Get disclosure field info if it exists.
		DataBinder disclosureData = (DataBinder)(m_service.getCachedObject("DisclosureData"));
		if (disclosureData != null)
		{
			// Disclosure values cached by the check are merged into the response locals.
			DataBinder.mergeHashTables(m_binder.getLocalData(), disclosureData.getLocalData());
		}

		// Get explicit NTK security flag.
		Object tempObj = m_service.getCachedObject("isUseNTKSecurity");
		// Reports "1" whenever a Boolean was cached, whatever its value; otherwise reports "0"
		// plus any cached reason.
		if ((tempObj != null) && (tempObj instanceof Boolean))
		{
			m_binder.putLocal("isUseNTKSecurity", "1");
		}
		else
		{
			m_binder.putLocal("isUseNTKSecurity", "0");
			String reason = (String)(m_service.getCachedObject("notNTKSecurityReason"));
			if (reason != null)
			{
				m_binder.putLocal("notNTKSecurityReason", reason);
			}
		}
		m_service.setUserData(oldUserData);
		serviceData.m_accessLevel = oldAccessLevel;
	}

	/**
     * Clear the security logs.
     */
	public void clearNTKSecurityLogs()
		throws ServiceException
	{
		// Passes true, unlike the false used when settings are loaded with debug on.
		NTKSecurityDebugUtils.initLogFile(true);
	}

	/**
     * Get search results screen config info.
     */
	public void getNTKSearchResultsConfigInfo()
		throws DataException, ServiceException
	{
		NTKConfigData configData = NTKConfigDataUtils.getConfigData();
		// Non-info mode builds the HiddenFields table of names with captions and puts the
		// unencoded script.
		NTKConfigDataUtils.loadSearchResultsData(m_binder, configData, false);
	}

	/**
     * Update the search results screen config info.
     */
	public void updateNTKSearchResultsConfigInfo()
		throws DataException, ServiceException
	{
		NTKConfigDataUtils.updateConfigData(m_binder, NTKConfigDataUtils.SEARCH_RESULTS, m_service);
	}

	//------------------------------------------------------------------------
	// Hit List Roles Data
	//------------------------------------------------------------------------

	/**
     * Get NTK hit list roles config info.
     */
	public void getNTKHitListRolesConfigInfo()
		throws ServiceException
	{
		NTKConfigData configData = NTKConfigDataUtils.getConfigData();
		NTKConfigDataUtils.loadHitListRolesData(m_binder, configData);

		// Create Roles.
		DataResultSet roleSet = new DataResultSet(new String[] { "role"});
		m_binder.addResultSet("Roles", roleSet);

		Vector roleList = SharedObjects.getOptList("roles");
		int numRoles = roleList.size();
		for (int i = 0; i < numRoles; ++i)
		{
			String role = (String)(roleList.elementAt(i));
			Vector row = roleSet.createEmptyRow();
			row.setElementAt(role, 0);
			roleSet.addRow(row);
		}
	}

	/**
     * Update the NTK hit list roles config info.
     */
	public void updateNTKHitListRolesConfigInfo()
		throws DataException, ServiceException
	{
		// Stores queryHitListRole, updateHitListRole and allowHitListAnonymous from the request.
		NTKConfigDataUtils.updateConfigData(m_binder, NTKConfigDataUtils.HIT_LIST_ROLES, m_service);
	}

    static public Object idcVersionInfo(Object obj)
    {
        return "releaseInfo=dev," + "releaseRevision=$Rev: 98095 $";
    }
}
