/*
 * Connects simple profile metadata sets to the configuration migration framework as migratable
 * sections, one instance per set. Export, import and post-action calls each hand off to SPCmuUtils
 * and turn any exception into a task error and a false result, so one failing item does not abort
 * the whole task. retrieveSectionItems lists a section's items according to the action row that
 * SPCmuUtils.initSections registered, which for simple profile sets is always a service call whose
 * result rows are tagged with the set's current trigger field.
 */
package commonutils.simpleprofiles;

import cmu.CmuTaskActionData;
import cmu.sections.DefaultCmuSection;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DocProfileManager;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * This class is for a single simple profile metadata set. It is
 * designed to support both import and export.
 *
 */
public class SPCmuSection extends DefaultCmuSection
{
	/**
	 * This method is used for exporting a simple profile. The 
	 * profile can be retrieved using the section ID and the
	 * profile name. Take a look at SPCmuUtils.exportProfile()
	 * for more information.
	 */
	public boolean doExport(String sectionID, String profileName,
            Workspace ws, CmuTaskActionData taskData, ExecutionContext cxt)
	{
		try
		{
			// The profile binder and its rule binders are placed in taskData under keys built by
			// SPCmuUtils.getProfileOrRuleKey, which doImport later reads back.
			SPCmuUtils.exportProfile(sectionID, profileName, taskData, cxt);
		}
		catch (Exception e)
		{
			taskData.error(e, "csCmuErrorCreatingExport");
			return false;
		}
		return true;
	}
	
	/**
	 * This method is called for importing a simple profile. The item being
	 * imported is a profile or rule. During export, we added a key in the
	 * <code>taskData</code> object that can be used to retrieve the data
	 * binder containing the profile or rule. SPCmuUtils has a method
	 * <code>getProfileOrRuleKey()</code> that can be used to access the
	 * key. 
	 */
	public boolean doImport(String sectionID, String profileName,
            Workspace ws, CmuTaskActionData taskData, ExecutionContext cxt)
	{
		try
		{
			SPCmuUtils.importProfile(sectionID, profileName, taskData, ws, cxt);
		}
		catch (Exception e)
		{
			// The failed item is recorded for the section before the error is logged, so the
			// task's failure list names this profile as well as carrying the message.
			taskData.addFailureForSection(sectionID, profileName);
			String errorMsg = LocaleUtils.encodeMessage("csCmuErrorImportingItem",
				null, profileName);
			taskData.error(e, errorMsg);
			return false;
		}
		return true;
	}
	
	/**
	 * This method is used to do post action processing. In our case, we are
	 * just updating the trigger field.
	 */
	public boolean doPostAction(String type, String section,
            DataResultSet successSet, Workspace ws, CmuTaskActionData taskData,
            ExecutionContext cxt)
	{
		try
		{
			// Any exception thrown by SPCmuUtils.doPostAction is turned into a false result here.
			SPCmuUtils.doPostAction(type, section, successSet, ws, taskData, cxt);
		}
		catch (Exception e)
		{
			taskData.error(e, "csCmuErrorDoPostAction");
			return false;
		}
		return true;		
	}
	
	/**
	 * This method is used to return a result set containing the names of the
	 * simple profiles that are affected by the section.
	 */
	public DataResultSet retrieveSectionItems(String section,
	    Workspace ws, ExecutionContext ctx) throws ServiceException
    {
		// A null result means no action row exists for this section ID, which is treated as a
		// configuration error rather than an empty listing.
		Properties actionProps = getSectionActionDef(section);
		if (actionProps == null)
			throw new ServiceException(LocaleUtils.encodeMessage(
				"csCmuSectionActionsNotDefined", null, section));
		DataResultSet results = null;
		try
		{
			String infoActionType = (String) actionProps.get("infoAction");
			String infoActionName = (String) actionProps.get("infoActionName");
			String infoActionTable = (String) actionProps.get("infoActionTable");
			// An infoAction value other than query, table or service matches no branch and leaves
			// results null, and that null is what gets returned.
			if (infoActionType.equals("query"))
			{
				ResultSet rset = ws.createResultSet(infoActionName, null);
				results = new DataResultSet();
				results.copy(rset);
			}
			else if (infoActionType.equals("table"))
			{
				results = SharedObjects.getTable(infoActionName);
			}
			else if (infoActionType.equals("service"))
			{
				DataBinder binder = new DataBinder();
				// The action name is a '&'-separated parameter string, for example
				// "GET_SIMPLE_PROFILES&dMetadataSet=Set1", which splits into "GET_SIMPLE_PROFILES"
				// and "dMetadataSet=Set1".
				Vector v = StringUtils.parseArray(infoActionName, '&', '^');
				for (int i = 0; i < v.size(); ++i)
				{
					String param = (String) v.elementAt(i);
					Vector v1 = StringUtils.parseArray(param, '=', '^');
					int size = v1.size();
					// Only the first parameter may lack '='; a lone first token is taken as the
					// service name, while a later token without a value makes the definition
					// invalid.
					if((size < 2) && (i != 0))
					{
						throw new ServiceException(
							LocaleUtils.encodeMessage(
								"csCmuSectionActionPoorlyDefined",
								null, section, infoActionName));
					}
					for (int j=0; j < size; ++j)
					{
						String key = (String) v1.elementAt(0);
						String value;
						// In the example, the one-part token "GET_SIMPLE_PROFILES" is stored as
						// IdcService, and "dMetadataSet=Set1" is stored as dMetadataSet with value
						// Set1.
						if(size == 1)
						{
							value = key;
							key = "IdcService";
						}
						else
							value = (String) v1.elementAt(1);
						binder.putLocal(key, value);
					}
				}
				
				String service = binder.getLocal("IdcService");
				CmuTaskActionData.executeService(service, binder, ws, ctx);
				// The returned table is cast to DataResultSet and altered in place; a missing
				// table named by infoActionTable ends up in the catch below.
				results = (DataResultSet) binder.getResultSet(infoActionTable);
				FieldInfo fi = new FieldInfo();
				fi.m_name = "dpTriggerField";
				v = new Vector();
				v.addElement(fi);
				// The appended dpTriggerField column matches the child section's field list, so
				// every listed profile shows which field triggers it.
				results.appendFields(v);
				String metadataSetName = binder.getLocal("dMetadataSet");
				String triggerField = DocProfileManager.getTriggerField(
					metadataSetName, null);
				results.first();
				while (results.isRowPresent())
				{
					try
					{
						results.setCurrentValue(fi.m_index, triggerField);
					} catch(DataException d)
					{
						throw new ServiceException(d);
					}
					results.next();
				}
			}
			return results;
		}
		catch(Exception d)
		{
			// Every failure inside the try, including the ServiceExceptions raised above, is
			// wrapped again under one retrieval error key.
			throw new ServiceException("csCmuErrorRetrievingSectionItems", d);
		}
    }

	/**
	 * Returns the version information of this class.
	 */
	public static Object idcVersionInfo(Object arg)
	{
	  return "releaseInfo=dev,releaseRevision=$Rev: 101934 $";
	}	
}
