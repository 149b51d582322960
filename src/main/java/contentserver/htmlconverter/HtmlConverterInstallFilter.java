/*
 * Filter hook that, when called with the parameter extraAfterConfigInit, makes sure at least two
 * additional renditions are configured and turns on the dynamic conversion cache check. Any other
 * or missing parameter leaves the environment untouched, and filter processing always continues.
 */
package contentserver.htmlconverter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class HtmlConverterInstallFilter implements FilterImplementor
{
	@Override
    public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
	{
		String param = null;
		// The parameter arrives as a cached object, so a non-String value is handled the same as
		// no parameter at all.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if (paramObj != null && paramObj instanceof String)
		{
			param = (String)paramObj;
		}
		if (param == null)
		{
			return FilterImplementor.CONTINUE;
		}
		// filterParameter=extraAfterConfigInit
		if (param.equals("extraAfterConfigInit"))
		{
			int minNumAdditionalRends = 2;
			int numAdditionalRends = SharedObjects.getEnvironmentInt("NumAdditionalRenditions", 0);
			// This only ever raises the setting and never lowers it: a configured 1, or an unset
			// value read as 0, becomes 2, while 3 stays 3.
			if (numAdditionalRends < minNumAdditionalRends)
			{
				SharedObjects.putEnvironmentValue("NumAdditionalRenditions", String.valueOf(minNumAdditionalRends));
			}
			SharedObjects.putEnvironmentValue("DoCheckDynamicConversionCache", "1");
		}
		return FilterImplementor.CONTINUE;
	}

	/**
	 * IDC Version information.
	 *
	 * @return Version string of the form "releaseInfo=[name],releaseRevision=[number]".
	 */
	public static Object idcVersionInfo(Object obj) {
		return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
	}

}
