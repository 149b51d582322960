/*
 * For search services only, turns configured extra request parameters into query-string fragments
 * stored back in the binder. doFilter screens the context and calls doTouchup, which reads the
 * comma-separated name lists extraSiebelDocParams and extraSiebelScanParams from the environment.
 * Each name whose binder value under "extra" plus the name is non-empty is appended to
 * AddExtraParams or ScanExtraParams and to PageExtraParams.
 */
package QuaroTia;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.SearchService;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class binderTouchUp implements FilterImplementor
{

	public int doFilter(Workspace l_workspace, DataBinder l_binder,
			ExecutionContext l_context) throws DataException, ServiceException
	{
		if(l_context == null)
			return CONTINUE;

		Service svc = (Service)l_context;
		// Only SearchService contexts get their binder touched up, and every other service passes
		// through unchanged.
		if (svc instanceof SearchService)
		{
			doTouchup(l_workspace, l_binder, l_context);
		}
		return CONTINUE;
	}

	private void doTouchup(Workspace l_workspace, DataBinder l_binder,
			ExecutionContext l_context)
	{
		String extraSiebelParameters = SharedObjects
				.getEnvironmentValue("extraSiebelDocParams");
		Vector params = StringUtils.parseArray(extraSiebelParameters, ',', '^');
		StringBuffer extraParams = new StringBuffer();
		StringBuffer pageExtra = new StringBuffer();
		for (int i = 0; i < params.size(); i++)
		{
			String param = (String) params.elementAt(i);
			// For the name Region with extraRegion=EMEA in the binder, AddExtraParams gains
			// "&Region=EMEA" and PageExtraParams gains "&extraRegion=EMEA", while an empty or
			// missing value adds nothing.
			String paramVal = l_binder.getAllowMissing("extra" + param);
			if ((paramVal != null) && (paramVal.length() > 0))
			{
				paramVal = StringUtils.urlEncode(paramVal);
				extraParams.append("&" + param + "=" + paramVal);
				pageExtra.append("&extra" + param + "=" + paramVal);
			}
		}
		// Always set, as an empty string when no listed parameter had a value.
		l_binder.putLocal("AddExtraParams", extraParams.toString());

		extraSiebelParameters = SharedObjects
				.getEnvironmentValue("extraSiebelScanParams");
		params = StringUtils.parseArray(extraSiebelParameters, ',', '^');
		// The scan list starts a fresh buffer while pageExtra keeps growing, so PageExtraParams
		// ends up holding the doc parameters followed by the scan parameters.
		extraParams = new StringBuffer();
		for (int i = 0; i < params.size(); i++)
		{
			String param = (String) params.elementAt(i);
			String paramVal = l_binder.getAllowMissing("extra" + param);
			if ((paramVal != null) && (paramVal.length() > 0))
			{
				paramVal = StringUtils.urlEncode(paramVal);
				extraParams.append("&" + param + "=" + paramVal);
				pageExtra.append("&extra" + param + "=" + paramVal);
			}
		}
		l_binder.putLocal("ScanExtraParams", extraParams.toString());
		l_binder.putLocal("PageExtraParams", pageExtra.toString());
	}

	/**
	 * Returns the version information of this component.
	 * 
	 * @return The version information string
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev," + "releaseRevision=$Rev: 98263 $";
	}

}
