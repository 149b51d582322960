/*
 * Adds Idoc script functions for simple profiles: a feature check, loading metadata field
 * definitions, a filtered list of user profiles, a document profile, and two passes that rewrite
 * "AssociatedFields:" result sets. The constructor pairs each function name with a config row, and
 * evaluateFunction switches on that row's first value. Results go into the request binder as
 * result sets or locals, and only the script return slot gets bResult. spLoadUserProfiles caches
 * its filtered set in the execution context, so later calls with the same metadata set and
 * privilege skip the script runs.
 */
package commonutils.simpleprofiles;

import zendatra.common.DynamicHtmlMerger;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocProfileManager;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SPScriptExtensions extends ScriptExtensionsAdaptor
{
	public SPScriptExtensions()
	{
		m_functionTable = new String[]{ "spIsFeatureEnabled",
				                        "spLoadMetadataSetFieldDefs",
										"spLoadUserProfiles",
										"spLoadDocumentProfile",
										"spFixAuxiliaryGroupFields",
										"spFixMetadataSetGroupFields" };
 		// Row i belongs to the function name at index i. config[0] picks the switch case, and
 		// config[4] is passed to computeReturnObject to shape the value put in the return slot.
 		m_functionDefinitionTable = new int[][] { {0, -1, -1, -1, 1},
												  {1, 1, 1, -1, -1},
												  {2, 1, 0, -1, -1},
												  {3, 1, 0, -1, 1},
												  {4, 0, -1, -1, -1},
												  {5, 0, -1, -1, -1} };
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt) throws ServiceException
	{
		int[] config = (int[]) info.m_entry;
		// The last element of args is the return slot, written at the end of the method.
		int nargs = args.length - 1;
		DataBinder binder = ScriptExtensionUtils.getBinder(cxt);

		boolean bResult = false;
		int iResult = 0;
		double dResult = 0;
		Object oResult = null;

		switch (config[0])
		{
		case 0:
			bResult = SPUtils.isFeatureEnabled();
			break;

		case 1:
			try
			{
				String arg1 = (String) args[0];
				boolean isAuxiliaryFields = StringUtils.convertToBool(arg1, false);
				String auxiliaryListStr = binder.getLocal("dpAuxiliaryList");
				String metaDefinitions = binder.getLocal("spmMetaDefinitions");

				DataResultSet drset = SPUtils.getFieldDefinitions(metaDefinitions, isAuxiliaryFields, auxiliaryListStr);

				binder.addResultSet("SPMetaFieldDefinition", drset);

				// If a field is defined in BelteNia_CreateDocMetaDefinition, then remove it from drset.
				int nameIndex = ResultSetUtils.getIndexMustExist(drset, "dName");
				DataResultSet reportMetaSet = SharedObjects.getTable("BelteNia_CreateDocMetaDefinition");
				if (reportMetaSet != null)
				{
					reportMetaSet.first();
					while (reportMetaSet.isRowPresent())
					{
						String fieldName = ResultSetUtils.getValue(reportMetaSet, "dName");
						if (drset.findRow(nameIndex, fieldName) != null)
						{
							drset.deleteCurrentRow();
						}
						reportMetaSet.next();
					}
					// The cursor is reset because findRow and deleteCurrentRow left it on an
					// arbitrary row.
					drset.first();
				}

				boolean isSPRemoveNotNeededFields = StringUtils.convertToBool(binder.getAllowMissing("spIsRemoveNotNeededFields"), false);
				if (isSPRemoveNotNeededFields)
				{
					String fields = SharedObjects.getEnvironmentValue("SimpleProfileMetadataFieldsToRemoveForConfig");
					// A comma list of column names, dropped from every row of
					// SPMetaFieldDefinition.
					if (fields != null)
					{
						String[] fieldsList = fields.split(",");

						drset.removeFields(fieldsList);
					}
				}
			}
			catch (DataException e)
			{
				throw new ServiceException(e);
			}
			break;

		case 2:
			try
			{
				String scriptKey = null;
				String privilege = null;
				// Any privilege other than "R" selects the check-in script and any other value the
				// search-link script. Because args also holds the return slot, args[1] is the
				// return slot when only the metadata set name is given.
				if(args.length<2) {
					privilege = "R";
				} else {
					privilege = (String)args[1];
				}
				if (privilege != null && !privilege.equals("R"))	// Checkin
				{
					scriptKey = "dpCheckinLinkCustomScript";
				}
				else	// Web navigation
				{
					scriptKey = "dpSearchLinkCustomScript";
				}

				String metadataSetName = (String) args[0];
				// Caching per metadata set and privilege keeps the check-in and search lists
				// apart, for example "SPUserProfiles_Project_R" versus "SPUserProfiles_Project_W".
				String cachedKey = "SPUserProfiles_" + metadataSetName + "_" + privilege;
				DataResultSet drset = (DataResultSet) cxt.getCachedObject(cachedKey);
				if (drset == null)
				{
					drset = DocProfileManager.getListingSet(metadataSetName, cxt);

					String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, info.m_key, "Service");
					DynamicHtmlMerger merger = ScriptExtensionUtils.getDynamicHtmlMerger(cxt, msg);

					DataResultSet filteredSet = new DataResultSet();
					// Copies the columns only, so the filtered set starts empty and gets rows that
					// pass the script.
					filteredSet.copyFieldInfo(drset);

					drset.first();
					while (drset.isRowPresent())
					{
						String storageName = ResultSetUtils.getValue(drset, "dpStorageName");
						String profileName = ResultSetUtils.getValue(drset, "dpName");
						DocProfileData profileData = DocProfileManager.getProfile(storageName, profileName, cxt);
						if (profileData != null)
						{
							DataBinder profileBinder = profileData.getData();

							boolean isAddProfile = true;
							String script = profileBinder.getLocal(scriptKey);
							// A profile with no script is always listed. With a script, it is
							// listed only if the script leaves isLinkActive true in the request
							// binder.
							if (script != null && script.length() > 0)
							{
								isAddProfile = false;
								try
								{
									// Clears the flag from any earlier profile, so a script that
									// never sets it counts as false.
									binder.removeLocal("isLinkActive");
									merger.evaluateScript(script);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// Reached even when the script threw, so a value set before the
								// failure still counts.
								isAddProfile = DataBinderUtils.getLocalBoolean(binder, "isLinkActive", false);
							}
							if (isAddProfile)
							{
								Vector profileRow = drset.getCurrentRowValues();
								filteredSet.addRow(profileRow);
							}
						}
						drset.next();
					}
					drset = filteredSet;

					cxt.setCachedObject(cachedKey, drset);
				}
				binder.addResultSet("SPUserProfiles", drset);
			}
			catch (DataException e)
			{
				//nop
			}
			break;

		case 3:
			bResult = false;
			try
			{
				String metadataSetName = (String) args[0];
				// Set before loading so the load sees the metadata set in the binder. Any load
				// failure is traced and the result stays false.
				binder.putLocal("dMetadataSet", metadataSetName);
				DocProfileManager.loadDocumentProfile(metadataSetName, binder, cxt, false);

				bResult = true;
			}
			catch (DataException e)
			{
				Report.trace(null, "Unable to loadDocumentProfile", e);
			}
			catch (ServiceException e)
			{
				Report.trace(null, "Unable to loadDocumentProfile", e);
			}
			break;

		case 4:
			try
			{
				spFixAuxiliaryGroupFields(binder);
			}
			catch (DataException e)
			{
				throw new ServiceException(e);
			}

			break;

		case 5:
			try
			{
				String metadataSetName = (String) args[0];
				spFixMetadataSetGroupFields(binder, metadataSetName);
			}
			catch (DataException e)
			{
				throw new ServiceException(e);
			}

			break;

		default:
			// Unknown ids return without writing the return slot.
			return true;
		}

		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult,
				iResult, dResult, oResult);

		return true;
	}

	/**
	 * Builds a map from field name to definition row for each external data set in
	 * xExternalDataSet. It then overwrites matching rows in every "AssociatedFields:" result set
	 * with those definitions. Does nothing when xExternalDataSet is absent.
	 */
	public void spFixAuxiliaryGroupFields(DataBinder binder) throws DataException
	{
		String auxListStr = binder.getLocal("xExternalDataSet");
		if (auxListStr == null)
			return;

		Hashtable auxFieldMap = new Hashtable();
		Vector auxList = StringUtils.parseArrayEx(auxListStr, ',', '^', true);
		int numAux = auxList.size();
		for (int i = 0; i < numAux; i++)
		{
			String curAux = (String) auxList.elementAt(i);
			// For example, "Ext1,Ext2" looks up the tables Ext1Definition and Ext2Definition.
			// Names with no such table are skipped.
			String curAuxSetName = curAux + "Definition";
			DataResultSet curAuxSet = SharedObjects.getTable(curAuxSetName);
			if (curAuxSet != null)
			{
				curAuxSet.first();
				while (curAuxSet.isRowPresent())
				{
					String auxField = ResultSetUtils.getValue(curAuxSet, "dName");
					Properties rowProps = curAuxSet.getCurrentRowProps();
					// If a field appears in several sets, the later set's row replaces the earlier
					// one.
					auxFieldMap.put(auxField, rowProps);

					curAuxSet.next();
				}
			}
		}

		Enumeration en = binder.getResultSetList();
		while (en.hasMoreElements())
		{
			String rsetName = (String) en.nextElement();
			if (!rsetName.startsWith("AssociatedFields:"))
				continue;

			DataResultSet buddySet = (DataResultSet) binder.getResultSet(rsetName);
			int numColumns = buddySet.getNumFields();
			buddySet.first();
			while (buddySet.isRowPresent())
			{
				String buddyField = ResultSetUtils.getValue(buddySet, "dpFieldName");
				Properties buddyFieldProps = (Properties) auxFieldMap.get(buddyField);
				if (buddyFieldProps != null)
				{
					for (int i = 0; i < numColumns; i++)
					{
						String curColumn = buddySet.getFieldName(i);
						// displayScript is always forced to the standard display. Other columns
						// take the definition's value only when the definition has that column,
						// and otherwise keep their own.
						if (curColumn.equals("displayScript"))
						{
							buddySet.setCurrentValue(i, "std_meta_field_display");
						}
						else
						{
							String curValue = buddyFieldProps.getProperty(curColumn);
							if (curValue != null)
								buddySet.setCurrentValue(i, curValue);
						}
					}
				}
				buddySet.next();
			}
		}
	}

	/**
	 * Works like spFixAuxiliaryGroupFields, but takes the definitions from the tables in the
	 * metadata set's spmMetaDefinitions. It only rewrites rows whose display script is
	 * non-standard or already rma. Returns with no change when the metadata set is not in
	 * SPMetadataSets.
	 */
	public void spFixMetadataSetGroupFields(DataBinder binder, String metadataSetName) throws DataException
	{
		DataResultSet metaSet = SharedObjects.getTable("SPMetadataSets");
		int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "spmName");
		if (metaSet.findRow(nameIndex, metadataSetName) == null)
			return;

		// Reads from the row that findRow just made current.
		String metaSetListStr = ResultSetUtils.getValue(metaSet, "spmMetaDefinitions");
		Vector metaSetList = StringUtils.parseArrayEx(metaSetListStr, ',', '^', true);

		Hashtable fieldMap = new Hashtable();
		int numSets = metaSetList.size();
		for (int i = 0; i < numSets; i++)
		{
			String setName = (String) metaSetList.elementAt(i);
			DataResultSet metaDefSet = SharedObjects.getTable(setName);
			if (metaDefSet != null)
			{
				metaDefSet.first();
				while (metaDefSet.isRowPresent())
				{
					String fieldName = ResultSetUtils.getValue(metaDefSet, "dName");
					Properties rowProps = metaDefSet.getCurrentRowProps();
					fieldMap.put(fieldName, rowProps);

					metaDefSet.next();
				}
			}
		}

		Enumeration en = binder.getResultSetList();
		while (en.hasMoreElements())
		{
			String rsetName = (String) en.nextElement();
			if (!rsetName.startsWith("AssociatedFields:"))
				continue;

			DataResultSet buddySet = (DataResultSet) binder.getResultSet(rsetName);
			int numColumns = buddySet.getNumFields();
			buddySet.first();
			while (buddySet.isRowPresent())
			{
				String buddyField = ResultSetUtils.getValue(buddySet, "dpFieldName");
				Properties buddyFieldProps = (Properties) fieldMap.get(buddyField);
				if (buddyFieldProps != null)
				{
					String displayScript = ResultSetUtils.getValue(buddySet, "displayScript");
					// Rows with any other display script keep their values even when the field is
					// defined.
					if (displayScript.equals("non_std_meta_field_display") || displayScript.equals("rma_meta_field_display"))
					{
						for (int i = 0; i < numColumns; i++)
						{
							String curColumn = buddySet.getFieldName(i);
							if (curColumn.equals("displayScript"))
							{
								buddySet.setCurrentValue(i, "rma_meta_field_display");
							}
							else
							{
								String curValue = buddyFieldProps.getProperty(curColumn);
								if (curValue != null)
									buddySet.setCurrentValue(i, curValue);
							}
						}
					}
				}
				buddySet.next();
			}
		}
	}

	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release string and ignores arg.
		return "releaseInfo=dev,releaseRevision=$Rev: 102984 $";
	}
}
