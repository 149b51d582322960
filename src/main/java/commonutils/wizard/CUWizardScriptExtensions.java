package commonutils.wizard;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;

public class CUWizardScriptExtensions extends ScriptExtensionsAdaptor {
	public CUWizardScriptExtensions() {
		m_functionTable = (new String[] { "cuLoadWizardPages" });

		m_functionDefinitionTable = (new int[][] {
				new int[] { 0, 0, -1, -1, -1 } });
	}

	/**
	 * Execute the custom function. This callback will be called only after
	 * determining that the function was successfully registered. Methods like
	 * getBinder() are part of ScriptExtensionUtils.
	 */
	@Override
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt) throws ServiceException {
		int[] config = (int[])info.m_entry;
		String function = info.m_key;
		DataBinder binder = ScriptExtensionUtils.getBinder(cxt);
		PageMerger pageMerger = ScriptExtensionUtils.getPageMerger(cxt);
		if (config == null || binder == null || pageMerger == null) {
			return false;
		}
		Service service = null;
		Workspace ws = null;
		if (cxt instanceof Service) {
			service = (Service)cxt;
			ws = service.getWorkspace();
		}

		int nargs = args.length - 1;
		int minParams = config[1];
		// check to make sure we have the expected number of
		// non-null arguments for this function
		if (minParams >= 0 && nargs < minParams) {
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + minParams);
			throw new IllegalArgumentException(msg);
		}
		boolean bResult = false;
		int iResult = 0;
		double dResult = 0.0D;
		Object oResult = null;

		// CALL THE CUSTOM FUNCTION!
		switch (config[0]) {
		case 0:
			try {
				// Load the wizard info into the binder only once per request
				if(cxt.getCachedObject("IsWizardPagedCached")==null){
					String wizardName = binder.getLocal("wdWizard");					
					CUWizardUtils.getWizardInfo(wizardName, binder, service);
					cxt.setCachedObject("IsWizardPagedCached", "1");
				}
			}catch(DataException e){
				throw new ServiceException(e);
			}
			break;
		default:
			return false;
		}
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4],
				bResult, iResult, dResult, oResult);
		return true;
	}

	/**
	 * Get the definition properties of a particular wizard, such as
	 * wdExitService and wdPageDefinition.
	 *                            			 
	 * @param wizardName the wizard name
	 */
	public static Properties getWizardInfo(String wizardName) throws DataException, ServiceException {
		DataResultSet drset = SharedObjects.getTable("WizardDefinitions");
		int nameIndex = ResultSetUtils.getIndexMustExist(drset, "wdName");
		if(drset.findRow(nameIndex, wizardName)==null)
		{
			// TODO: localize
			throw new ServiceException("The wizard '"+wizardName+"' does not exist.");
		}
		
		return drset.getCurrentRowProps();
	}
	
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
