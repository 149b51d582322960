/*
 * Registers six script functions for page merging. Five of them put a shared table into the binder
 * under that table's own name. rpLoadReportTemplates loads the templates for a report type given
 * as its argument and then runs the rpLoadReportTemplates plugin filters. Names and definition
 * rows are matched by position, and evaluateFunction dispatches on the first value of the matched
 * row.
 */
package beltenia;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

/**
 * Defines Java script extensions (functions) for this component. Each function defined here can
 * then be used within script statements as part of dynamic page merging.
 * 
 */

public class RPScriptExtensions extends ScriptExtensionsAdaptor
{

	public RPScriptExtensions()
	{
		m_functionTable = new String[]
		{ "rpLoadReportTypes", // get a list of report types
				"rpLoadReportFormats",
				"rpLoadDocumentProfiles",
				"rpLoadReportTemplateMetaDefinition",
				"rpLoadReportMetaDefinition",
				"rpLoadReportTemplates", 
		};

		// Each row belongs to the name at the same position. The first value selects the case in
		// evaluateFunction, the second is the minimum argument count checked there, and the last
		// is passed to computeReturnObject. Only rpLoadReportTemplates requires an argument.
		m_functionDefinitionTable = new int[][]
		{
		{ 0, 0, -1, -1, -1 }, 
		{ 1, 0, -1, -1, -1 },
		{ 2, 0, -1, -1, -1 },
		{ 3, 0, -1, -1, -1 },
		{ 4, 0, -1, -1, -1 },
		{ 5, 1, 0, -1, -1 }, 			
		};
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
			throws ServiceException
	{
		int[] config = (int[]) info.m_entry;
		String function = info.m_key;
		// Binder and page merger may be unavailable; the function is not handled then.
		DataBinder binder = ScriptExtensionUtils.getBinder(context);
		PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(context);

		if (config == null || binder == null || pageMerger == null)
		{
			return false;
		}
		
		Service service = null;
		Workspace ws = null;
		// The workspace and service are available only when the context is a Service; otherwise
		// both stay null and are passed as null to the template lookup and the filters.
		if (context instanceof Service)
		{
			service = (Service) context;
			ws = service.getWorkspace();
		}

		// Check that at least the minimum number of arguments is supplied.
		// The last argument slot holds the returned value, so there is one
		// more argument than listed in the function definition.
		int nargs = args.length - 1;
		// For a call rpLoadReportTemplates("X"), args has two slots, so nargs is 1 and the
		// required count of 1 is met. A call with no argument throws.
		int param = config[1];
		if (param >= 0 && nargs < param)
		{
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, ""
					+ param);
			throw new IllegalArgumentException(msg);
		}

		boolean bResult = false;
		int iResult = 0;
		double dResult = 0.0;
		Object oResult = null;

		switch (config[0])
		{
		case 0: // rpLoadReportTypes
		{
			// load all report types
			DataResultSet drset = SharedObjects.getTable("RPReportTypes");
			binder.addResultSet("RPReportTypes", drset);
			break;
		}
		case 1: // rpLoadReportFormats
		{
			// load report formats 
			DataResultSet drset = SharedObjects.getTable("RPReportFormats");
			binder.addResultSet("RPReportFormats", drset);
			break;
		}
		case 2: // rpLoadDocumentProfiles
		{
			// load document profiles 
			DataResultSet drset = SharedObjects.getTable("DocumentProfiles");
			binder.addResultSet("DocumentProfiles", drset);
			break;
		}
		case 3: // rpLoadReportTemplateMetaDefinition
		{
			// load meta data table for report template mapping 
			DataResultSet drset = SharedObjects.getTable("RPReportTemplateMetaDefinition");
			binder.addResultSet("RPReportTemplateMetaDefinition", drset);
			break;
		}
		case 4: // rpLoadReportMetaDefinition
		{
			// load meta data table for report mapping 
			DataResultSet drset = SharedObjects.getTable("RPReportMetaDefinition");
			binder.addResultSet("RPReportMetaDefinition", drset);
			break;
		}
		case 5: // rpLoadReportTemplates
		{
			// load report templates of the given type, then let plugin filters adjust them
			try
			{
				// The first argument is cast directly to String, and the report type is also put
				// in the binder as RPReportType for the filters and pages to read.
				String reportType = (String)args[0];
				DataResultSet drset = RPUtils.getReportTemplates(ws, reportType);
				binder.addResultSet("RPReportTemplates", drset);
				binder.putLocal("RPReportType", reportType);
				PluginFilters.filter("rpLoadReportTemplates", ws, binder, service);
			} catch(DataException e)
			{
				// Data errors are rethrown wrapped, because this method may only throw
				// ServiceException.
				throw new ServiceException(e); 
			}
			break;
		}

		default:
			return false;
		}
		// Every function leaves the result values at their defaults; the useful output is what was
		// put into the binder.
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult,
				oResult);
		return true;
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$"; //$NON-NLS-1$
	}
}
