/*
 * Registers four metadata-set script functions with the script engine and evaluates them. The
 * constructor fills the inherited name and definition tables. The engine passes each call to
 * evaluateFunction, with the matching definition row in info.m_entry. That method checks the
 * argument count, converts up to two arguments by the row's type codes, runs the case picked by
 * the row's function index, and writes the result into the last slot of args. evaluateValue
 * handles script variables, of which this class registers none.
 */
package metadataset;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Vector;

/**
 * This is used for adding script functions or evaluators to handle Meta data
 * calculations.
 */

public class MetadataSetScriptExtensions extends ScriptExtensionsAdaptor
{
	public boolean[] m_requiresUserData;

	public MetadataSetScriptExtensions()
	{
		// Empty variable tables mean this class adds no script variables.
		m_variableTable = new String[0];
		m_variableDefinitionTable = new int[0][];

		// Each name's definition row carries its index in the first column, which evaluateFunction
		// switches on; for example, mergeAuxMetadataFields needs at least one argument, takes both
		// arguments as strings and has return type 0.
		m_functionTable = new String[] {
				// Functions
				"metadataSetExists",
				"mergeAuxMetadataFields",
				"metaDataSetAddDescription",
				"metaDataSetGetEngineName",
				};

		/*
		 * Each entry: the function index, the minimum number of arguments,
		 * the type of the first argument (0 = string, -1 = none), the type of
		 * the second argument (0 = string, 1 = long, -1 = none) and the return
		 * type passed to computeReturnObject.
		 */
		m_functionDefinitionTable = new int[][] {
				{ 0, 1, 0, -1, 1 }, { 1, 1, 0, 0, 0 },
				{ 2, 1, 0, -1, -1 }, { 3, 0, -1, -1, 0 }

		};
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] args,
			ExecutionContext context) throws ServiceException
	{
		// indices for the above tables of data
		int[] config = (int[]) info.m_entry;

		String function = info.m_key;
		DataBinder binder = ScriptExtensionUtils.getBinder(context);
		PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(context);
		Workspace ws = ScriptExtensionUtils.getService(context).getWorkspace();
		// Returns false, leaving the call unhandled, when the definition entry, binder or page
		// merger is missing.
		if (config == null || binder == null || pageMerger == null)
			return false;
		// The engine passes one extra slot at the end of args for the return value, so the real
		// argument count is one less; metadataSetExists("x") arrives as two elements, giving nargs
		// 1.
		int nargs = args.length - 1;
		int minParams = config[1];
		// A negative minimum turns the count check off.
		if (minParams >= 0 && nargs < minParams)
		{
			String msg = LocaleUtils.encodeMessage(
					"csScriptEvalNotEnoughArgs", null, function, ""
							+ minParams);
			throw new IllegalArgumentException(msg);
		}

		// GET PARAMES:
		// get up to two params
		String sArg1 = null;
		String sArg2 = null;
		long lArg2 = 0;
		// Arguments whose type code is none stay null or zero; sArg2, for example, stays null for
		// metadataSetExists.
		if (nargs > 0 && config[2] == 0)
		{
			sArg1 = ScriptUtils.getDisplayString(args[0], context);
		}
		if (nargs > 1)
		{
			if (config[3] == 0)
				sArg2 = ScriptUtils.getDisplayString(args[1], context);
			else if (config[3] == 1)
				lArg2 = ScriptUtils.getLongVal(args[1], context);
		}

		// RESULTS
		boolean bResult = false;
		int iResult = 0;
		double dResult = 0;
		Object oResult = null;

		/*
		 * command parameter(s) isQuery
		 * 
		 * Determines whether service call is a search query used to determine
		 * results of a search or used by the search engine to gather the
		 * indexing data.
		 */

		switch (config[0])
		{
		case 0: // metadataSetExists
			try
			{
				// Looks sArg1 up in the MetadataSets table; a lookup failure is rethrown as
				// ServiceException so the script reports an error.
				bResult = MetadataSetUtils.doesExist(sArg1, "MetadataSets");
			} catch (DataException de)
			{
				throw new ServiceException(de);
			}
			break;
		case 1:	// mergeAuxMetadataFields
			// During a search query the merge runs only when the active engine is
			// ORACLETEXTSEARCH, compared case-insensitively; otherwise the case ends with the
			// default results. When isQuery is absent or false the merge always runs.
			boolean isQuery = StringUtils.convertToBool(binder.getLocal("isQuery"), false);
			if (isQuery)
			{
				CommonSearchConfig csc = SearchIndexerUtils.retrieveSearchConfig(context);
				String engineName = csc.getCurrentEngineName();
				boolean isOTS = engineName.equalsIgnoreCase("ORACLETEXTSEARCH");
				if (!isOTS)
				{
					break;
				}
			}
			// The set named by sArg1 is taken from the binder first, then copied from the shared tables;
			// the merged set is then added to the binder under the same name.
			DataResultSet drs = (DataResultSet) binder.getResultSet(sArg1);
			if (drs == null)
			{
				drs = MetadataSetUtils.copyTable(SharedObjects.getTable(sArg1));
			}
			if (drs != null)
			{
				// An empty second argument falls back to xExternalDataSet from the binder's active
				// data, which may itself be missing.
				if (sArg2 == null || sArg2.length() == 0) {
					sArg2 = binder.getActiveAllowMissing("xExternalDataSet");
				}
				MetadataSetUtils.mergeAuxiliaryFields(drs, sArg2);
				binder.addResultSet(sArg1, drs);
			}
			break;
		case 2: // metaDataSetAddDescription
			DataResultSet drset = (DataResultSet) binder.getResultSet(sArg1);
			if (drset == null)
				break;

			// Adds a dDescription column if the set lacks one, using the type and flag values as
			// given; the index check after it covers the case where no column was added.
			Vector finfo = new Vector();
			FieldInfo fi = new FieldInfo();
			fi.m_name = "dDescription";
			fi.m_type = 6;
			finfo.add(fi);
			drset.mergeFieldsWithFlags(finfo, 2);

			int index = drset.getFieldInfoIndex("dDescription");
			if (index == -1)
				break;
			drset.first();
			while (drset.isRowPresent())
			{
				try
				{
					// Each row's metadata set name is looked up with QAuxiliaryMetadataSet, and
					// the first returned description is written into that row; rows without a
					// match keep their current value.
					String metaSet = drset.getStringValueByName("dMetadataSet");
					DataBinder db = new DataBinder();
					db.putLocal("dMetadataSet", metaSet);
					ResultSet rset = ws.createResultSet(
							"MetadataSet.QAuxiliaryMetadataSet", db);
					if (rset.first())
					{
						String description = rset
								.getStringValueByName("dDescription");
						drset.setCurrentValue(index, description);
					}
				}
				catch (DataException e)
				{
					break; // stop filling descriptions when the lookup fails
				}
				drset.next();
			}

			binder.addResultSet(sArg1, drset);
			// Besides filling the descriptions, this case sets oResult to the current search
			// engine name.
			oResult = SearchIndexerUtils.retrieveSearchConfig(context).getCurrentEngineName();
			break;
		case 3: // metaDataSetGetEngineName
			CommonSearchConfig csc = SearchIndexerUtils.retrieveSearchConfig(context);
			String engineName = csc.getCurrentEngineName();
			oResult = engineName;
			break;

		default:
			return false;
		}

		// The result goes into the extra last slot of args, built by computeReturnObject from the
		// result variables according to the row's last column.
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4],
				bResult, iResult, dResult, oResult);

		return true;

	}

	public boolean evaluateValue(ScriptInfo info, boolean[] bVal,
			String[] sVal, ExecutionContext context, boolean isConditional)
			throws ServiceException
	{
		int[] config = (int[]) info.m_entry;
		String key = info.m_key;
		// Outside a service, entries whose second column is 1 evaluate to false and an empty
		// string instead of failing; all others throw.
		if (!(context instanceof Service))
		{
			if (config[1] == 1)
			{
				bVal[0] = false;
				sVal[0] = "";
				return true;
			}
			String msg = LocaleUtils.encodeMessage(
					"csScriptVarMustBeInService", null, key, "Service");
			throw new ServiceException(msg);
		}
		// User data must be in the context cache; when it is, the method reports the value as
		// handled without setting bVal or sVal.
		UserData userData = (UserData) context.getCachedObject("UserData");
		if (userData == null)
		{
			String msg = LocaleUtils.encodeMessage(
					"csUserDataNotAvailableForVar", null, key);
			throw new ServiceException(msg);
		}

		return true;

	}

	/**
	 * Is called by rollup scripts to determine your product name, and version.
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
