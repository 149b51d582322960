/*
 * Static helpers for zip renditions. They read rendition limits from the environment once, hand
 * out one BranoLioHelper per execution context, and evaluate resource includes with an
 * optional error-stack message. createZipHelper calls checkInit first, so the static settings are
 * loaded before any helper exists.
 */
package branolio;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.IOException;

public class ZipRenditionUtils {
	/**
	 * This flag is never assigned in this class.
	 */
	public static boolean m_supportExtractionJobs;
	public static boolean m_treatRenditionsAsWebviewables;
	public static String m_forceNewRenditionCreateType;
	public static int m_maxSizeMegabytesForInteractiveDownload = 500;
	public static int m_maxFileEntriesForInteractiveDownload = 500;
	/**
	 * Multiplier for the megabyte limit. For example, 500 * 1048576 = 524288000 bytes.
	 */
	public static final int m_megabyteSize = 1024 * 1024;

	public static boolean m_isInit = false;

	public static void checkInit() {

		// The values are read only once per class load, and later changes to the environment are
		// not picked up. RenditionForceNewCreateType stays null when it is not set.
		if (!m_isInit) {
			m_maxSizeMegabytesForInteractiveDownload = SharedObjects
					.getEnvironmentInt("MaxRenditionBundleInMegabytes",
							m_maxSizeMegabytesForInteractiveDownload);
			m_maxFileEntriesForInteractiveDownload = SharedObjects
					.getEnvironmentInt("MaxRenditionFileEntries",
							m_maxFileEntriesForInteractiveDownload);
			m_treatRenditionsAsWebviewables = SharedObjects
					.getEnvValueAsBoolean("GetRenditionAccess", true);
			m_forceNewRenditionCreateType = SharedObjects
					.getEnvironmentValue("RenditionForceNewCreateType");
			m_isInit = true;
		}
	}

	public static BranoLioHelper createZipHelper(DataBinder binder,
			Workspace ws, ExecutionContext cxt) throws ServiceException {

		checkInit();
		if (cxt != null) {
			Object o = cxt.getCachedObject("BranoLioHelper");
			// A cached helper is returned as-is, and the "initBranoLioHelper" filter is not
			// run again for it.
			if (o != null && o instanceof BranoLioHelper) {
				if (Report.m_verbose)
					Report.debug("renditions", "using cached BranoLioHelper", new StackTrace());
				return (BranoLioHelper) o;
			}
		}

		// The class can be replaced through the component class factory. The third argument is the
		// message used if the class can't be created.
		BranoLioHelper helper = (BranoLioHelper) ComponentClassFactory
				.createClassInstance("BranoLioHelper",
						"branolio.BranoLioHelper",
						"!csZipRenditionHelperClassNotFound");
		if (ws != null)
			helper.m_workspace = ws;
		if (cxt != null) {
			// The helper is cached before the filter runs, so a filter that calls createZipHelper
			// with the same context gets this instance instead of building another. A
			// DataException from the filter is wrapped in a ServiceException.
			cxt.setCachedObject("BranoLioHelper", helper);
			helper.m_cxt = cxt;
			try {
				PluginFilters.filter("initBranoLioHelper", ws, binder, cxt);
			} catch (DataException e) {
				throw new ServiceException(e);
			}
		}
		return helper;
	}
	

	public static String evaluateResourceInclude(PageMerger pageMerger, String includeName, String stackMsg) throws IOException
	{
		String ret = null;
		// Stack messages are pushed only when error-stack reporting is on and a message is given.
		// The pop in finally keeps the stack balanced even if the evaluation throws.
		boolean doPushPop = (pageMerger.m_isReportErrorStack && stackMsg != null);
		try
		{
			if(doPushPop)
				pageMerger.pushStackMessage(stackMsg);
			ret = pageMerger.evaluateResourceInclude(includeName);
		}
		finally
		{
			if(doPushPop)
				pageMerger.popStack();
		}
		return ret;
	}
	

	/**
	 * Version Info
	 */
	public static Object idcVersionInfo(Object obj) {
		final String VERSION = 
				"releaseInfo=dev,releaseRevision=$Rev: 130387 $";

		return VERSION;
	}

}
