/*
 * Runs as a plugin filter and acts only on the "extraAfterServicesLoadInit" parameter. At that
 * point it adds the folder-size timer through QuotaUtils when the UpdateFolderSizes setting is on.
 * Every path returns 0.
 */
package zendatra.folders.quota;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

/**
 * Implements filters called within Folders framework for Quota module in webcenter
 * content
 *
 */
public class QuotaFilters implements FilterImplementor
{
	
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
			{
				// Without a context there is no filter parameter to read.
				if (cxt == null)
				{
					return 0;
				}
				Object paramObj = cxt.getCachedObject("filterParameter");
								
				if(paramObj != null && paramObj instanceof String)
				{
					String param = (String) paramObj;
					
					
					// The timer needs a workspace, and UpdateFolderSizes defaults to false when
					// unset.
					if (param.equals("extraAfterServicesLoadInit") && ws != null)
					{
						if (SharedObjects.getEnvValueAsBoolean("UpdateFolderSizes", false))
						{	
							QuotaUtils.addTimer(ws, binder, cxt);
						}
					}
					return 0;
				}
				return 0;
			}
	
	 /**
     * Tells where this component came from.
     * 
     * @return this component's version info.
     */
    public static Object idcVersionInfo(Object m)
    {
    	return "releaseInfo=dev,releaseRevision=$Rev: 174960 $";
    }
}
