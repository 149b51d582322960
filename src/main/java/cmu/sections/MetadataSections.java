/*
 * Moves document and user metadata field definitions, the "docmetadef" and "usermetadef" sections,
 * between systems through the CMU section interface. Export builds one binder per field and stores
 * it under section_item. For document fields that binder merges the Qmetadef query row with
 * SchemaFieldConfig data; for user fields it comes from the UserMetaDefinition table. Export also
 * stores the field's option list as a newline-joined string under section_item_optlist. Import
 * reads both back, checks the target for the field, adds or edits it, then rewrites its option
 * list. calculateDependencies links document fields to the schema views and relationships their
 * option list settings name, and doPostAction rebuilds the metadata tables after import when
 * metadataUpdateDesign is set.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSection;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaHelper;
import zendatra.shared.schema.SchemaRelationData;
import zendatra.shared.schema.SchemaTableConfig;
import zendatra.shared.schema.SchemaTableData;
import zendatra.shared.schema.SchemaViewData;

import java.util.Properties;
import java.util.Vector;

/**
* CMU section handler for metadata definitions.
*/
public class MetadataSections implements CmuSectionInterface
{
	public void calculateDependencies(String section, String item, Workspace ws, CmuTaskActionData taskData, ExecutionContext cxt)
		throws ServiceException
	{
		// User metadata does not have dependencies.
		if (section.equals("usermetadef"))
		{
			return;
		}

		boolean isImport = false;
		try
		{
			isImport = taskData.checkActionOption("isImport");
		}
		catch (DataException d)
		{
			// On a failed lookup the error is reported and isImport stays false, so the data is
			// read from the local database and schema instead.
			taskData.error(d, "csCmuErrorExecutingAction");
		}

		CmuSection cmuSection = CmuManager.getCmuSection(section);
		String sectionKey = cmuSection.getSectionItemPrimaryKey();

		DataBinder binder = null;
		try
		{
			if (isImport)
			{
				// On import the field data is the binder stored by doExport, which already holds
				// the merged database and SchemaFieldConfig values.
				binder = taskData.getResultBinder(section+"_"+item);
			}
			else
			{
				binder = getDatabaseFieldData(sectionKey, item, ws);
				DataBinder fieldBinder = getSchemaData(item, "SchemaFieldConfig");
				// Schema field settings are merged into the database row's local data, so the
				// option list keys below can be read from one binder.
				if (fieldBinder != null)
				{
					DataBinder.mergeHashTables(binder.getLocalData(), fieldBinder.getLocalData());
				}
			}
		}
		catch (DataException d)
		{
			throw new ServiceException(d);
		}

		boolean isOptionList = StringUtils.convertToBool(binder.getAllowMissing("dIsOptionList"), false);
		String viewDep = binder.getAllowMissing("dOptionListKey");
		boolean addedViewDep = false;
		// Only option-list fields with a non-empty dOptionListKey can depend on schema objects.
		if (isOptionList && (viewDep != null) && (viewDep.length() > 0))
		{
			SchemaHelper schHelper = new SchemaHelper();
			int index = viewDep.indexOf(SchemaHelper.VIEW_PREFIX);
			if (index >= 0)
			{
				// The view name is whatever follows the prefix: a key of VIEW_PREFIX followed by
				// Regions yields a dependency on the schemaview Regions.
				String viewName = viewDep.substring(index+SchemaHelper.VIEW_PREFIX.length());
				addedViewDep = addSchemaView(viewName, item, taskData);
			}
			else
			{
				index = viewDep.indexOf(SchemaHelper.TREE_PREFIX);
				if (index >= 0)
				{
					// A tree key names no single view, so the tree definition is expanded and each
					// view and relationship in it becomes a dependency.
					String treeDef = binder.getAllowMissing("TreeDefinition");
					try
					{
						Object[] def = schHelper.expandTreeDefinition(treeDef);
						for(int i=0; i<def.length; i++)
						{
							Object obj = def[i];
							if (obj instanceof SchemaViewData)
							{
								String viewName = ((SchemaViewData)obj).get("schViewName");
								// addedViewDep holds the result for the last view in the tree,
								// since each call replaces it.
								addedViewDep = addSchemaView(viewName, item, taskData);
							}
							else if (obj instanceof SchemaRelationData)
							{
								String relName = ((SchemaRelationData)obj).get("schRelationName");
								taskData.addDependency(item, "schemarelations", relName);
							}
						}
					}
					catch (DataException d)
					{
						CmuManager.trace("cmu", "Failed calculating dependencies for tree definition "+treeDef);
						taskData.error(d, "csCmuErrorExecutingAction");
					}
				}
			}

		}

		String relDep = binder.getAllowMissing("DependentRelationship");
		// The dependent relationship is added only when a view dependency was also added, so a
		// field whose view was skipped as a system object gets no relationship dependency either.
		if (isOptionList && addedViewDep &&
			(relDep != null) && (relDep.length() > 0))
		{
			taskData.addDependency(item, "schemarelations", relDep);
		}
	}

	/**
	 * Returns whether a dependency was added. Views flagged schIsSystemObject are skipped with a
	 * warning and give false. A view with no schema data, where getSchemaData returns null, counts
	 * as not a system object and is added.
	 */
	public boolean addSchemaView(String viewName, String item, CmuTaskActionData taskData)
		throws ServiceException
	{
		DataBinder viewBinder = getSchemaData(viewName, "SchemaViewConfig");
		boolean isSysObject = false;
		if (viewBinder != null)
		{
			isSysObject = StringUtils.convertToBool(viewBinder.getAllowMissing("schIsSystemObject"), false);
		}

		if (isSysObject)
		{
			taskData.warning(null, LocaleUtils.encodeMessage("csCmuSkippingSystemObjectViewDependency", null, viewName));
			return false;
		}

		taskData.addDependency(item, "schemaview", viewName);
		return true;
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
		try
		{
			// Updating the design must be enabled.
			if (!taskData.checkActionOption("metadataUpdateDesign"))
			{
				return true;
			}

			if (taskData.checkActionOption("isImport"))
			{
				// Update the design and synchronize the DocMeta table definition.
				if (section.equals("docmetadef"))
				{
					// UPDATE_META_TABLE runs first, and the DocMeta definition is synchronized
					// only when SchemaTableConfig has a DocMeta entry.
					taskData.executeService("UPDATE_META_TABLE", new DataBinder(), ws);
					SchemaTableConfig tables = (SchemaTableConfig)SharedObjects.getTable("SchemaTableConfig");
					SchemaTableData data = (SchemaTableData)tables.getData("DocMeta");
					if (data != null)
					{
						DataBinder binder = new DataBinder();
						binder.putLocal("schTableName", "DocMeta");
						taskData.executeService("SYNCHRONIZE_TABLE_DEFINITION", binder, ws);
					}
				}
				else if (section.equals("usermetadef"))
				{
					taskData.executeService("UPDATE_USER_META_TABLE", new DataBinder(), ws);
				}
			}
			return true;
		}
		catch (Exception s)
		{
			// Any failure, including a missing option, is reported and makes the post action
			// return false.
			taskData.error(s, "csCmuErrorExecutingPostAction");
		}
		return false;
	}

	public DataResultSet retrieveSectionItems(String section, Workspace ws, ExecutionContext cxt)
		throws ServiceException
	{
		DataResultSet results = null;
		if (section.equals("usermetadef"))
		{
			// User fields come straight from the shared UserMetaDefinition table; sections other
			// than these two give null.
			results = SharedObjects.getTable("UserMetaDefinition");
		}
		else if (section.equals("docmetadef"))
		{
			try
			{
				ResultSet rset = ws.createResultSet("Qmetadefs", null);
				results = new DataResultSet();
				// The Qmetadefs rows are copied into a DataResultSet so they can be returned in
				// the interface's type.
				results.copy(rset);
			}
			catch (DataException d)
			{
				throw new ServiceException(d);
			}
		}
		return results;
	}

	public boolean doImport(String section, String item, Workspace ws,
		CmuTaskActionData taskData, ExecutionContext cxt)
	{
		String addService = "";
		String editService = "";
		String optListService = "";
		String optionKey = "";

		// Determine type of metadata field and set variables accordingly.
		// User metadata
		if (section.equals("usermetadef"))
		{
			// User fields use one service for both add and edit; the action value put into the
			// binder below tells it which.
			editService = "UPDATE_USER_META";
			addService = "UPDATE_USER_META";
			optListService = "UPDATE_USEROPTION_LIST";
			optionKey = "umdOptionListKey";
		}
		// Document metadata
		else if (section.equals("docmetadef"))
		{
			editService = "EDIT_METADEF";
			addService = "ADD_METADEF";
			optListService = "UPDATE_OPTION_LIST";
			optionKey = "dOptionListKey";
		}
		// Invalid metadata type
		else
		{
			taskData.warning(null, LocaleUtils.encodeMessage("csCmuSectionNotSupported", null, section));
			return false;
		}

		CmuSection cmuSection = CmuManager.getCmuSection(section);
		String sectionKey = cmuSection.getSectionItemPrimaryKey();
		boolean isSuccess = true;
		boolean isOverwrite = false;

		try
		{
			isOverwrite = taskData.checkActionOption("isOverwrite");
		}
		catch (DataException d)
		{
			taskData.error(d, "csCmuActionOptionNotFound");
			return false;
		}

		// doExport stores this binder; without it there is nothing to import, so the item fails
		// before the target is touched.
		DataBinder itemBinder = taskData.getResultBinder(section+"_"+item);
		if (itemBinder == null)
		{
			taskData.error(null, LocaleUtils.encodeMessage("csCmuSectionItemExportDataNotFound", null, item));
			return false;
		}

		DataBinder serviceBinder = new DataBinder();
		serviceBinder.putLocal(sectionKey, itemBinder.getLocal(sectionKey));

		try
		{
			boolean itemExists = false;
			DataResultSet curItemSet = null;

			// Check the target system for existence of this metadata definition.
			if (section.equals("docmetadef"))
			{
				// For document fields, existence is checked with the Qmetadef query on the primary
				// key; user fields are looked up in the shared UserMetaDefinition table.
				ResultSet rset = ws.createResultSet("Qmetadef", serviceBinder);
				if (rset.isRowPresent())
				{
					itemExists = true;
					curItemSet = new DataResultSet();
					curItemSet.copy(rset);
				}
			}
			else
			{
				DataResultSet table = SharedObjects.getTable("UserMetaDefinition");
				String val = ResultSetUtils.findValue(table, sectionKey, item, sectionKey);
				if (val != null)
				{
					itemExists = true;
					curItemSet = table;
				}
			}

			String msg = "csCmuSectionAddingItem";
			String action = addService;
			if (itemExists)
			{
				msg = "csCmuSectionUpdatingItem";
				action = editService;
				// If the metadata definition already exists on the target, an error will be
				// generated unless the isOverwrite option is enabled.
				if (!isOverwrite)
				{
					taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, item));
					return false;
				}

				// Preserve type of BigText if Text was changed to BigText on the target system.
				String key = "dType";
				if (section.equals("usermetadef"))
				{
					key = "umdType";
				}

				// Keeps a wider type already chosen on the target: exported Text against current
				// BigText is imported as BigText, while any other pair takes the exported type.
				String curType = ResultSetUtils.findValue(curItemSet, sectionKey, item, key);
				String newType = itemBinder.get(key);
				if (newType.equals("Text") && curType.equals("BigText"))
				{
					itemBinder.putLocal(key, "BigText");
				}
			}

			// Propagate property set to service binder.
			serviceBinder.setLocalData((Properties)itemBinder.getLocalData().clone());

			// Set action to add or edit for UPDATE_USER_META service.
			if (section.equals("usermetadef"))
			{
				serviceBinder.putLocal("action", itemExists ? "EDIT" : "ADD");
			}

			// Add or edit metadata field.
			taskData.info(LocaleUtils.encodeMessage(msg, null, item));
			taskData.executeService(action, serviceBinder, ws);

			// Update option list based on imported information.
			String key = serviceBinder.get(optionKey);
			// Keys containing "://" are skipped, matching doExport, which stores no option list
			// for them.
			if (key != null && key.length() > 0 && key.indexOf("://") < 0)
			{
				String list = taskData.getResultString(section+"_"+item+"_optlist");
				if (list == null)
				{
					// A missing stored list becomes an empty string, so the option list service
					// still runs, with an empty list.
					list = "";
				}
				serviceBinder.putLocal("OptionListString", list);
				serviceBinder.putLocal("dKey", key);
				taskData.executeService(optListService, serviceBinder, ws);
			}
		}
		catch (Exception e)
		{
			// The item is recorded as failed for its section as well as reported.
			taskData.addFailureForSection(section, item);
			taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorImportingItem", null, item));
			isSuccess = false;
		}
		return isSuccess;
	}

	public boolean doExport(String section, String item, Workspace ws, CmuTaskActionData taskData, ExecutionContext cxt)
	{
		boolean isSuccess = true;
		String optionKey = "";

		if (section.equals("docmetadef"))
		{
			optionKey = "dOptionListKey";
		}
		else if (section.equals("usermetadef"))
		{
			optionKey = "umdOptionListKey";
		}
		else
		{
			taskData.warning(null, LocaleUtils.encodeMessage("csCmuSectionNotSupported", null, section));
			return false;
		}

		CmuSection cmuSection = CmuManager.getCmuSection(section);
		String sectionKey = cmuSection.getSectionItemPrimaryKey();

		try
		{
			boolean itemMissing = false;
			DataBinder resultBinder = new DataBinder();

			// Document metadata export, using the database definition and SchemaFieldConfig table.
			if (section.equals("docmetadef"))
			{
				resultBinder = getDatabaseFieldData(sectionKey, item, ws);
				DataBinder binder = getSchemaData(item, "SchemaFieldConfig");
				if (binder != null)
				{
					DataBinder.mergeHashTables(resultBinder.getLocalData(), binder.getLocalData());
				}
			}
			// User metadata export based on UserMetaDefinition table.
			else
			{
				DataResultSet table = SharedObjects.getTable("UserMetaDefinition");
				int index = ResultSetUtils.getIndexMustExist(table, sectionKey);
				// A null row means the field is not defined, which is reported as missing instead
				// of being exported empty.
				Vector row = table.findRow(index, item);
				if (row != null)
				{
					resultBinder.setLocalData(table.getCurrentRowProps());
				}
				else
				{
					itemMissing = true;
				}
			}

			if (itemMissing)
			{
				taskData.error(null, LocaleUtils.encodeMessage("csCmuErrorExportItemMissing", null, item));
				return false;
			}

			// Stored under section_item, the key that doImport and calculateDependencies read on
			// import.
			taskData.addResultBinder(section+"_"+item, resultBinder);

			// Get option list for this field, if there is one.
			// Also check to make sure option list is not from a filter.
			String key = resultBinder.getAllowMissing(optionKey);
			if (key != null && key.length() > 0 && key.indexOf("://") < 0)
			{
				Vector v = SharedObjects.getOptList(key);
				if (v != null)
				{
					// The option values are joined with newline characters into one string, which
					// doImport later passes as OptionListString.
					String optListKey = StringUtils.createString(v,'\n','\n');
					taskData.addResultString(section+"_"+item+"_optlist", optListKey);
				}
			}
		}
		catch (Exception d)
		{
			taskData.error(d, "csCmuErrorCreatingExport");
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Returns the Qmetadef row for the field as local data and throws when no row matches; each
	 * row replaces the local data, so if several rows match, the last one's values remain.
	 */
	public static DataBinder getDatabaseFieldData(String field, String item, Workspace ws)
		throws ServiceException, DataException
	{
		DataBinder resultBinder = new DataBinder();
		Properties props = new Properties();
		props.put(field, item);
		ResultSet rset = ws.createResultSet("Qmetadef", new PropParameters(props));
		if (rset.isEmpty())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCmuErrorExportItemMissing", null, item));
		}

		for(rset.first(); rset.isRowPresent(); rset.next())
		{
			Properties rowProps = new Properties();
			int len = rset.getNumFields();
			for(int i=0; i<len; i++)
			{
				String key = rset.getFieldName(i);
				String val = rset.getStringValue(i);
				// Properties rejects null keys and values, so such columns are left out instead of
				// failing the put.
				if (key != null && val != null)
				{
					rowProps.put(key, val);
				}
			}
			resultBinder.setLocalData(rowProps);
		}

		return resultBinder;
	}

	public static DataBinder getSchemaData(String item, String configType)
		throws ServiceException
	{
		String viewConfigClass = "zendatra.shared.schema.SchemaResultSet";
		String viewDataClass = "zendatra.shared.schema.SchemaData";

		// The class names depend on the running version: major version 6 gets an empty binder, 7.0
		// uses the zendatra.shared classes, and later versions use the zendatra.shared.schema
		// ones.
		String version = CmuManager.getProductVersionInfo();
		int[] vInfo = SystemUtils.parseVersion(version);

		// 6.x does not support this.
		if (vInfo[0] == 6)
		{
			return new DataBinder();
		}

		// 7.0 uses general shared classes.
		if ((vInfo[0] == 7) && (vInfo[1] < 1))
		{
			viewConfigClass = "zendatra.shared.SchemaResultSet";
			viewDataClass = "zendatra.shared.SchemaData";
		}

		// Use reflection to get the schema definition.
		ClassHelper viewConfigHelper = new ClassHelper();
		// Reflection lets one code path call getData and populateBinder on whichever classes the
		// version selects.
		viewConfigHelper.initWithoutInstatiate(viewConfigClass);
		viewConfigHelper.setObject(SharedObjects.getTable(configType));
		ClassHelper viewDataHelper = new ClassHelper();
		viewDataHelper.initWithoutInstatiate(viewDataClass);
		viewDataHelper.setObject(viewConfigHelper.invoke("getData", new Object[] {item}));

		// A name with no schema entry yields null rather than an empty binder.
		if (viewDataHelper.m_obj == null)
		{
			return null;
		}

		DataBinder binder = new DataBinder();
		viewDataHelper.invoke("populateBinder", new Object[] { binder });
		return binder;
	}

	/**
	* The source control system supplies the revision number.
	*/
	static public Object idcVersionInfo(Object argument)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 96191 $";
	}
}
