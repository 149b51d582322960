/*
 * Install filter whose work depends on the filterParameter string cached in the execution context.
 * Before the cache loads, it adds the xDiscussionCount and xDiscussionType fields to
 * DocMetaDefinition, with an option list for the type, and adds their columns to DocMeta; each
 * field definition is also queued as a binder copy in the SchemaUpdates list in the context. After
 * services load, synchronizeSchema reads that list and creates any missing schema fields, so the
 * two phases must run in that order on the same context.
 */
package seltario;

import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.SchemaStorage;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * Install filter that adds the discussion metadata fields and keeps the
 * schema in step with them.
 */
public class SeltaRioInstallFilter implements FilterImplementor
{
	/** The doFilter function call */
	public int doFilter(Workspace ws, DataBinder binder,
		ExecutionContext cxt) throws DataException, ServiceException
	{
		String param = null;
		Object paramObj = cxt.getCachedObject("filterParameter");
		// Without a String filterParameter there is no phase to run, so the filter returns
		// CONTINUE at once.
		if (paramObj != null && paramObj instanceof String) {
			param = (String)paramObj;
		}
		else 
			return CONTINUE;
		
		IdcExtendedLoader loader = null;
		// Called by the loader, the loader's workspace fills in a null ws; called from a service,
		// a loader is created to reach its config and field helpers.
		if (cxt instanceof IdcExtendedLoader)
		{
			loader = (IdcExtendedLoader)cxt;
			if (ws == null)
			{
				ws = loader.getLoaderWorkspace();
			}
		}
		else if (cxt instanceof Service)
		{
			loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance(
				"IdcExtendedLoader", "zendatra.server.IdcExtendedLoader",
				"!csCustomInitializerConstructionError");
		}
		
		if (param.equals( "extraAfterConfigInit" ))
		{
		}
		else if (param.equals( "extraBeforeCacheLoadInit" ))
		{
			/* add new metadata columns into DocMeta */
			if (binder == null)
			{
				binder = new DataBinder(SharedObjects.getSafeEnvironment());
			}
			// The next display order is one past the largest existing dOrder; e.g. a maximum of 12
			// gives 13 to xDiscussionCount and 14 to xDiscussionType.
			String maxOrderQuery = "select MAX(dOrder) as dOrder from DocMetaDefinition";
			try
			{
				String val = loader.getDBConfigValue("SeltaRio", "DiscussionFields", null);
				//try to retrieve field in qMetaDef
				binder.putLocal("dName","xDiscussionCount");
				ResultSet tempRs = ws.createResultSet("Qmetadef", binder);
				// The install runs if the config value is missing or xDiscussionCount is absent
				// from DocMetaDefinition, so it repeats when the definition is gone even though
				// the value is still stored.
				if (val == null || tempRs.isEmpty())
				{
					ResultSet rset = ws.createResultSetSQL(maxOrderQuery);
					String orderStr = ResultSetUtils.getValue(rset, "dOrder");
					// A null or non-numeric maximum, as on an empty table, falls back to 0, so the
					// first field gets order 1.
					int order = NumberUtils.parseInteger(orderStr, 0);
					//add new fields to DocMetaDefinition table
					setNewFieldParams(binder, "Int", "apDiscussCount", "0");
					addNewMetadataField("xDiscussionCount", binder,
						++order, null, null, ws, cxt);
					setNewFieldParams(binder, "Text", "apDiscussType", "N/A");
					addNewMetadataField("xDiscussionType", binder,
						++order, "strict", new String[]{"N/A", "Single Content"}, ws, cxt);
					// add new fields to DocMeta table
					rset = ws.createResultSetSQL("select * from DocMeta where dID=0");
					// Columns are added only when neither one exists, and both are added together
					// in a single alterTable call.
					if (!(testResultSetFieldExists(rset, "xDiscussionType")) &&
							!(testResultSetFieldExists(rset, "xDiscussionCount")))
					{
						FieldInfo[] fi = loader.createFieldInfo(new String[] {
								"xDiscussionCount", "xDiscussionType"}, 
								30);
						//set xDiscussionCount field type to INT (instead of default TEXT)
						fi[0].m_type = 3;
						// alter the table
						ws.alterTable("DocMeta", fi, null, new String[] {"dID"});
					}
					loader.setDBConfigValue("SeltaRio", "DiscussionFields",
						"7.0", "1");
				}
			}
			catch(Exception e)
			{
				// Any failure is logged and swallowed so startup continues; because the config
				// value is written last, it stays unset and the install is tried again on the next
				// start.
				SystemUtils.dumpException(null, e);
			}
			String versionInfo = VersionInfo.getProductVersionInfo();
			// On 7.2 or newer, the late-localization flag defaults to 1 unless it is already set
			// to a non-empty value.
			if(!SystemUtils.isOlderVersion(versionInfo, "7.2")) {
				String val = SharedObjects.getEnvironmentValue("SeltaRioUseLateLocalizedValues");
				if(val == null || val.length()==0)
					SharedObjects.putEnvironmentValue("SeltaRioUseLateLocalizedValues", "1");
			}
		}
		else if (param.equals( "extraAfterServicesLoadInit" ))
		{
			try {
				// Schema work happens only in this later phase and uses the updates queued
				// earlier; failures are logged rather than thrown.
				synchronizeSchema(cxt, ws);
			} catch (Exception e) {
				SystemUtils.dumpException(null, e);
			}
		}
		else if (param.equals("initSubjects"))
		{
		}
		else if (param.equals("<MyComponentName>ComponentUninstallFilter"))
		{
		}
		
		return CONTINUE;
	}
	/*
	 * Set up parameters for a new field (Note values change each time this method
	 * is called; remember to clear old map keys or make copies for storing).
	 */
	protected void setNewFieldParams(DataBinder binder, String type, String caption,
			String defaultValue)
	{
		// The option-list keys are reset here so that an earlier field's list settings do not
		// carry into a field without one.
		binder.putLocal("dType", type);
		binder.putLocal("dIsRequired", "0");
		binder.putLocal("dIsEnabled", "1");
		binder.putLocal("dIsSearchable", "1");
		// A null default leaves any earlier dDefaultValue in the binder.
		if(defaultValue != null)
			binder.putLocal("dDefaultValue", defaultValue);
		binder.putLocal("dCaption", caption);
		binder.putLocal("dIsOptionList", "0");
		binder.putLocal("dOptionListKey", "");
		binder.putLocal("dOptionListType", "");
	}
	/*
	 * Add new metadata fileds into DocMetaDefinition. Then for those fields
	 * that needs Option List create their corresponding values as well. 
	 * A copy of the field parameters is also added to the list of schema
	 * updates kept in the execution context.
	 */
	protected void addNewMetadataField(String name, DataBinder binder,
			int order, String optListType, String[] optListValues,
			Workspace ws, ExecutionContext cxt) throws DataException,
			ServiceException
	{
		binder.putLocal("dName", name);
		binder.putLocal("dOrder", "" + order);
		String optionListKey = null;
		if (optListType != null)
		{
			binder.putLocal("dIsOptionList", "1");
			// The key drops the name's first character and appends List, e.g. xDiscussionType
			// gives DiscussionTypeList.
			optionListKey = name.substring(1) + "List";
			binder.putLocal("dOptionListKey", optionListKey);
			binder.putLocal("dOptionListType", "strict");
		}
		binder.putLocal("dIsPlaceholderField", "0");
		binder.putLocal("dDecimalScale", "");
		// First check to see if the field already exists in DocMetaDefinition.
		ResultSet rset = ws.createResultSet("Qmetadef", binder);
		if (rset.isEmpty())
		{
			ws.execute("Imetadef", binder);
		}
		//save into schemaupdates list
		Object o = cxt.getCachedObject("SchemaUpdates");
		Vector v = null;
		if ((o != null) && (o instanceof Vector))
		{
			v = (Vector)o;
		} else 
		{
			v = new Vector();
			cxt.setCachedObject("SchemaUpdates", v);
		}
		DataBinder tempBinder = binder.createShallowCopy();
		// The local properties are cloned because the same binder is reused for the next field;
		// without the copy, every queued entry would hold the last field's values.
		tempBinder.setLocalData((Properties)tempBinder.getLocalData().clone());
		v.addElement(tempBinder);				
		if (optListType != null && optListValues != null)
		{
			binder.putLocal("dKey", optionListKey);
			// Now set up the values for the option list for this field.
			rset = ws.createResultSet("QoptionList", binder);
			// Options are inserted only when the list is empty, numbered from 1 in array order;
			// this reuses dOrder in the binder and overwrites the field order written earlier.
			if (rset.isEmpty())
			{
				for(int i=0;i<optListValues.length;i++)
				{
					binder.putLocal("dOption", optListValues[i]);
					binder.putLocal("dOrder", ""+(i+1));
					ws.execute("Ioption", binder);
				}
			}
		}
	}

	/*
	 * This method checks if a specific field exists in a result set
	 * by trying to retrieve field info for the name as given, in lower
	 * case and in upper case.
	 * @param rset The result set to check for the field
	 * @param field The field to check for
	 * @return boolean true if the field exists otherwise false
	 */
	protected boolean testResultSetFieldExists(ResultSet rset, String field)
	{
		FieldInfo fi = new FieldInfo();
		// Three spellings are tried because a database may report column names in folded case,
		// e.g. XDISCUSSIONTYPE.
		if(rset.getFieldInfo(field, fi))
			return true;
		else if(rset.getFieldInfo(field.toLowerCase(), fi))
			return true;
		else if(rset.getFieldInfo(field.toUpperCase(), fi))
			return true;
		else
			return false;
	}

	/*
	 * This method actually performs the necessary schema update(s) for any
	 * newly added metadata field(s). 
	 * @param cxt The Execution context in which to find the list of schema 
	 *            updates
	 * @param ws The workspace used to get the schema manager
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected void synchronizeSchema(ExecutionContext cxt, Workspace ws) 
		throws DataException, ServiceException 
	{
		Object o = cxt.getCachedObject("SchemaUpdates");
		// Nothing queued means nothing to sync, as on a start where the fields already existed.
		if ((o == null) || (o instanceof Vector == false))
		{
			return;
		}
		try {
			Vector v = (Vector)o;
			
			SchemaStorage fields = SchemaManager.getManager(ws)
					.getStorageImplementor("SchemaFieldConfig");
			if (fields != null)
			{
				for (int i = 0; i < v.size(); i++)
				{
					DataBinder binder = (DataBinder)v.elementAt(i);
					// Each queued binder is marked as a DocMeta field and given schFieldName
					// before createOrUpdate, and fields already in the schema are skipped.
					binder.putLocal("IsDocMetaField", "true");
					String name = binder.getLocal("dName");
					binder.putLocal("schFieldName", name);
					if(fields.getSchemaData(name) == null)
						fields.createOrUpdate(name, binder, false);
				}
			}
		} catch (Throwable t) {
			SystemUtils.dumpException(null, t);
		}
	}
	/**
	 * Returns a fixed release-info string and ignores its argument.
	 */
	static public Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 93927 $";
	}
}
