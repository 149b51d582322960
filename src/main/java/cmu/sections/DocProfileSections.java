/*
 * Moves content profiles and their rules between systems through the CMU section interface,
 * choosing services by the section names "contentprofiles" and "contentprofilerules". Export runs
 * a GET service and stores the returned binder in taskData under section_item; for profiles it
 * also stores the system's trigger field as a result string. Import reads that binder back and
 * probes the target with the GET service to choose between EDIT and ADD. doPostAction then applies
 * the exported trigger field. calculateDependencies makes each profile depend on the rules in its
 * ProfileRules result set, read from the stored binder on import or from a fresh GET_DOCPROFILE
 * call otherwise.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSection;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DocProfileManager;

import java.util.Vector;

/**
* CMU section handler for document profiles.
*/
public class DocProfileSections implements CmuSectionInterface
{
	/**
	 * Only profiles get dependencies here; for any other section the method ends without adding
	 * any.
	 */
	public void calculateDependencies(String section, String item, Workspace ws, CmuTaskActionData taskData, ExecutionContext cxt)
		throws ServiceException
	{
		boolean isImport = false;
		try
		{
			// A failed option lookup is reported and ends the method, so no dependencies are
			// added.
			isImport = taskData.checkActionOption("isImport");
		}
		catch (DataException d)
		{
			taskData.error(d, "csCmuErrorExecutingAction");
			return;
		}

		CmuSection cmuSection = CmuManager.getCmuSection(section);
		String sectionKey = cmuSection.getSectionItemPrimaryKey();

		if (section.equals("contentprofiles"))
		{
			DataBinder binder = null;
			if (isImport)
			{
				// On import the profile data comes from the binder doExport stored under the same
				// section_item key, so no service call reaches the target.
				binder = taskData.getResultBinder(section+"_"+item);
			}
			else
			{
				binder = new DataBinder();
				binder.putLocal(sectionKey, item);
				try
				{
					taskData.executeService("GET_DOCPROFILE",binder,ws);
				}
				catch (Exception e)
				{
					taskData.error(e, LocaleUtils.encodeMessage("csCmuCouldNotCalculateDependencies", null, item));
				}
			}

			// Each row of ProfileRules names one rule: a profile with rules R1 and R2 gets two
			// dependencies, on contentprofilerules R1 and on contentprofilerules R2.
			DataResultSet ruleSet = (DataResultSet)binder.getResultSet("ProfileRules");
			if (ruleSet == null)
			{
				taskData.error(null, "csCmuCouldNotCalculateDependencies");
			}
			else
			{
				for(ruleSet.first(); ruleSet.isRowPresent(); ruleSet.next())
				{
					String rule = ResultSetUtils.getValue(ruleSet, "dpRuleName");
					taskData.addDependency(item, "contentprofilerules", rule);
				}
			}
		}
	}

	public DataResultSet retrieveSectionItems(String section, Workspace ws, ExecutionContext cxt)
		throws ServiceException
	{
		DataResultSet drset = null;
		String serviceName = "";
		String rsetName = "";

		// Only these two section names select a service; case is ignored here, unlike the exact
		// match in calculateDependencies and doExport.
		if (section.equalsIgnoreCase("contentprofiles"))
		{
			serviceName = "GET_DOCPROFILES";
			rsetName = "DocumentProfiles";
		}
		else if (section.equalsIgnoreCase("contentprofilerules"))
		{
			serviceName = "GET_DOCRULES";
			rsetName = "DocumentRules";
		}

		DataBinder binder = new DataBinder();
		try
		{
			CmuTaskActionData.executeService(serviceName, binder, ws, cxt);
		}
		catch (Exception e)
		{
			throw new ServiceException("csCmuErrorRetrievingSectionItems", e);
		}
		// The list comes from the result set named for the section, DocumentProfiles or
		// DocumentRules.
		drset = (DataResultSet)binder.getResultSet(rsetName);

		// Need to add in dpTriggerField data not returned by GET_DOCPROFILES.
		if (section.equalsIgnoreCase("contentprofiles"))
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = "dpTriggerField";
			Vector v = new Vector();
			v.addElement(fi);
			// Adds a dpTriggerField column to the listed profiles, and fi.m_index is then used as
			// that column's position when the values are set.
			drset.mergeFieldsWithFlags(v, 3);
			String triggerField = DocProfileManager.getTriggerField();
			// Every row gets the same value, because the trigger field is read once for the system
			// and written into each row.
			for(drset.first(); drset.isRowPresent(); drset.next())
			{
				try
				{
					drset.setCurrentValue(fi.m_index, triggerField);
				}
				catch (DataException d)
				{
					throw new ServiceException(d);
				}
			}
		}

		return drset;
	}

	public boolean doPreAction(String type, String section,
		DataResultSet items, Workspace ws, CmuTaskActionData taskData,
		ExecutionContext cxt)
	{
		return true;
	}

	public boolean doPostAction(String type, String section,
		DataResultSet successSet, Workspace ws, CmuTaskActionData taskData,
		ExecutionContext cxt)
	{
		if (section.equalsIgnoreCase("contentprofiles"))
		{
			// Set the trigger field for internal profile restriction if necessary.
			String curTriggerField = DocProfileManager.getTriggerField();
			// doExport sets this for profiles; null means the export carried no trigger field, so
			// there is nothing to apply.
			String newTriggerField = taskData.getResultString("dpTriggerField");
			if (newTriggerField == null)
			{
				return true;
			}

			boolean forceTriggerField = false;
			try
			{
				forceTriggerField = taskData.checkActionOption("forceTriggerField");
			}
			catch (DataException d)
			{
				// A failed lookup is reported and forceTriggerField stays false, so the update
				// below still runs when the target has no trigger field yet.
				taskData.error(d, "csCmuActionOptionNotFound");
			}

			try
			{
				// An existing trigger field is kept unless forced: with current "A" and imported
				// "B" nothing changes, but with an empty current value or forceTriggerField set,
				// "B" is written.
				if ((curTriggerField == null) ||
					(curTriggerField.length() == 0) ||
					forceTriggerField)
				{
					DocProfileManager.updateTrigger(newTriggerField);
				}
			}
			catch (Exception e)
			{
				taskData.error(e, "csCmuErrorDuringPostAction");
			}
		}
		return true;
	}

	public boolean doImport(String section, String item, Workspace ws,
		CmuTaskActionData taskData, ExecutionContext cxt)
	{
		boolean isSuccess = true;
		boolean isOverwrite = false;
		try
		{
			// A missing option is reported and the item is not imported.
			isOverwrite = taskData.checkActionOption("isOverwrite");
		}
		catch (DataException d)
		{
			taskData.error(d, "csCmuActionOptionNotFound");
			return false;
		}

		CmuSection cmuSection = CmuManager.getCmuSection(section);
		String sectionKey = cmuSection.getSectionItemPrimaryKey();
		String infoService = "";
		String editService = "";
		String addService = "";
		DataBinder serviceBinder = new DataBinder();

		if (section.equalsIgnoreCase("contentprofiles"))
		{
			infoService = "GET_DOCPROFILE";
			editService = "EDIT_DOCPROFILE";
			addService = "ADD_DOCPROFILE";
		}
		else if (section.equalsIgnoreCase("contentprofilerules"))
		{
			infoService = "GET_DOCRULE";
			editService = "EDIT_DOCRULE";
			addService = "ADD_DOCRULE";
		}

		// Determine whether object already exists on target system.
		boolean itemExists = true;

		// This is the binder doExport stored under section_item, and its primary key value is what
		// the target is probed with.
		serviceBinder = taskData.getResultBinder(section+"_"+item);
		try
		{
			DataBinder infoBinder = new DataBinder();
			infoBinder.putLocal(sectionKey, serviceBinder.get(sectionKey));
			// A ServiceException from the GET service is taken to mean the item is absent on the
			// target, so ADD is used; a DataException instead stops the import of this item.
			taskData.executeService(infoService, infoBinder, ws);
		}
		catch (ServiceException s)
		{
			itemExists = false;
		}
		catch (DataException d)
		{
			taskData.error(d, "csCmuErrorExecutingService");
			isSuccess = false;
			return false;
		}

		// If exists and overwrite is disabled, skip this item.
		if (itemExists && !isOverwrite)
		{
			taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, item));
			return false;
		}

		// Modify/add the item.
		String service =itemExists ? editService : addService;
		String infoStr = itemExists ? "csCmuSectionUpdatingItem" : "csCmuSectionAddingItem";
		try
		{
			taskData.info(LocaleUtils.encodeMessage(infoStr, null, item));
			taskData.executeService(service, serviceBinder, ws);
		}
		catch (Exception e)
		{
			taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorImportingItem", null, item));
			isSuccess = false;
		}

		return isSuccess;
	}

	public boolean doExport(String section, String item, Workspace ws, CmuTaskActionData taskData, ExecutionContext cxt)
	{
		boolean isSuccess = true;

		CmuSection cmuSection = CmuManager.getCmuSection(section);
		String sectionKey = cmuSection.getSectionItemPrimaryKey();
		String serviceName = "";

		if (section.equals("contentprofiles"))
		{
			serviceName = "GET_DOCPROFILE";
			// Record the trigger field of the exporting system.
			String triggerField = DocProfileManager.getTriggerField();
			// doPostAction reads this back on import from the same result string.
			taskData.addResultString("dpTriggerField", triggerField);
		}
		else if (section.equals("contentprofilerules"))
		{
			serviceName = "GET_DOCRULE";
		}

		DataBinder serviceBinder = new DataBinder();
		serviceBinder.putLocal(sectionKey, item);

		try
		{
			taskData.executeService(serviceName, serviceBinder, ws);
			// The binder is stored only after a successful GET, so a failed export leaves no
			// binder for doImport.
			taskData.addResultBinder(section+"_"+item, serviceBinder);
		}
		catch (Exception s)
		{
			isSuccess = false;
			taskData.error(s, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
		}

		return isSuccess;
	}

	/**
	* The source control system supplies the revision number.
	*/
	static public Object idcVersionInfo(Object argument)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 90867 $";
	}
}
